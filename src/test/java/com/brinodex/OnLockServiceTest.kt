/*
 * Drives OnLock_Service and the font callbacks under Robolectric. The first test stores one
 * schedule and checks the foreground notification's title, text, date subtext, ongoing flag, icon
 * and target screen, then that an "isend" start stops the service. The second checks that the
 * image-permission wait reopens the main screen only after the grant. The third places a clock
 * widget and checks which font arrivals and screen-on broadcasts replace its picture.
 */
package com.brinodex

import android.Manifest
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import java.text.DateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 5 to 8: the ongoing notification, the permission wait, the clock widget and the fonts. */
@RunWith(RobolectricTestRunner::class)
class OnLockServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationShowsTheFirstScheduleAndIsendStops() {
        app.getSharedPreferences("brinodex", 0).edit().putString("alarms",
            """[{"requestCode":1,"hour":7,"minute":30,"title":"Good+morning%2C+sunshine+world"}]""").commit()
        val controller = Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        val extras = notification.extras
        assertEquals("brinodex", extras.getString(Notification.EXTRA_TITLE))
        val text = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Expects the decoded title with non-breaking spaces, cut off after "sunshi", at the end
        // of a text that contains the time.
        assertTrue(text, text.contains("7:30") && text.endsWith(" Good\u00a0morning,\u00a0sunshi"))
        val start = Calendar.getInstance()
        // Mirrors nextStart: a 07:30 schedule whose time has been reached counts as tomorrow.
        if (start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE) >= 7 * 60 + 30)
            start.add(Calendar.DAY_OF_YEAR, 1)
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(start.time),
            extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.drawable.ic_stat_name, notification.smallIcon.resId)
        assertEquals(brinodex::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // A start command carrying "isend" is expected to stop the service.
        controller.get().onStartCommand(Intent().putExtra("isend", true), 0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun grantedImagePermissionReopensTheMainScreen() {
        Robolectric.buildService(OnLock_Service::class.java, Intent().putExtra("bPermission1", true))
            .create().startCommand(0, 1)
        // With the permission still missing, a 200 ms tick starts nothing.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(brinodex::class.java.name, reopened.component!!.className)
        // The reopened screen must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(reopened.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun primaryFontAndScreenOnRedrawThePlacedClock() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.clock_widget)
        fun clock() = (widgets.getViewFor(id).findViewById<ImageView>(R.id.clock_image)!!.drawable
                as BitmapDrawable).bitmap
        val placed = clock()
        Robolectric.buildService(OnLock_Service::class.java).create()

        // The fallback font alone redraws nothing; the primary one does.
        FallbackTypefaceCallback().onTypefaceRetrieved(Typeface.SERIF)
        // The flag is forced off so that the screen-on broadcast below is expected to leave the
        // placed picture as it is.
        ClockWidgetProvider.setUpdating(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
        assertSame(placed, clock())
        // The primary font is expected to redraw at once, and to leave refreshes on, since the
        // later screen-on broadcast redraws again.
        TypefaceLoadCallback(app).onTypefaceRetrieved(Typeface.MONOSPACE)
        val redrawn = clock()
        assertNotSame(placed, redrawn)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
        assertNotSame(redrawn, clock())
    }
}
