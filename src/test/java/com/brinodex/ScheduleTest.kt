/*
 * Runs the app's start, scheduled firings, folder rotation and the home-key actions under
 * Robolectric against the "brinodex" preferences. save writes schedules as a JSON array together
 * with the enabled flag and wallpaper path, fire broadcasts an action with a request code and
 * drains the main looper, and wallpaperPath reads back which file the system wallpaper was decoded
 * from. Assertions then inspect preferences, armed alarms and started activities or services.
 */
package com.brinodex

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: the app's start, scheduled wallpaper changes, folder rotation and the home key. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("brinodex", 0)
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!

    /**
     * Joins the schedule objects into one JSON array; commit writes synchronously, so the code
     * under test reads the new values.
     */
    private fun save(vararg alarms: String, enabled: Boolean = true, wallpaperPath: String = "") {
        prefs.edit().putString("alarms", alarms.joinToString(",", "[", "]"))
            .putBoolean("enabled", enabled).putString("wallpaperPath", wallpaperPath).commit()
    }

    private fun fire(action: String, requestCode: Int) {
        app.sendBroadcast(Intent(action).putExtra("requestCode", requestCode))
        // Runs the receiver and anything it posts before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun image(name: String, modified: Long): File {
        val file = File(folder.root, name)
        // A 2 by 2 PNG, so the file decodes and counts as an image.
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", file)
        file.setLastModified(modified)
        return file
    }

    private fun wallpaperPath(): String? {
        val wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        // Robolectric records the file path a bitmap was decoded from, and that identifies the
        // image that was set.
        return shadowOf(wallpaper).createdFromPath
    }

    @Test
    fun launchArmsEverySchedulesNextStartAndStartsTheService() {
        save("""{"requestCode":3,"hour":7,"minute":30}""", """{"requestCode":5,"hour":22,"minute":0}""",
            enabled = false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(brinodex::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(brinodex::class.java, launch).setup()

        assertTrue(prefs.getBoolean("enabled", false))
        val now = System.currentTimeMillis()
        val starts = shadowOf(alarmManager).scheduledAlarms.map {
            // Each alarm must lie within the next 24 hours, since nextStart moves a passed time to
            // tomorrow.
            assertTrue(it.triggerAtMs > now && it.triggerAtMs <= now + 24 * 3600 * 1000L)
            val start = Calendar.getInstance()
            start.timeInMillis = it.triggerAtMs
            start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)
        }
        assertEquals(setOf(7 * 60 + 30, 22 * 60), starts.toSet())

        val service = shadowOf(app).nextStartedService
        assertEquals(OnLock_Service::class.java.name, service.component!!.className)
        assertTrue(service.getBooleanExtra("bPermission", false))
        // Neither permission is granted here, so both flags and the overlay settings screen are
        // expected.
        assertTrue(service.getBooleanExtra("bPermission1", false))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun firingSetsTheAppWallpaperCountsAndRearms() {
        val picture = image("a.png", 1000)
        // Mode 3 with no source is expected to use the saved wallpaperPath.
        save("""{"requestCode":4,"hour":6,"minute":0,"mode":3}""", wallpaperPath = picture.path)
        fire("com.brinodex.gogogo", 4)
        assertEquals(picture.path, wallpaperPath())
        assertEquals(1, prefs.getInt("triggerCount", 0))
        // The firing is expected to rearm its own schedule, leaving one alarm.
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)

        // Out of range, or another action: nothing changes.
        fire("com.brinodex.gogogo", 400)
        fire("com.brinodex.gogogohomekey2", 4)
        assertEquals(1, prefs.getInt("triggerCount", 0))
    }

    @Test
    fun aCodeNoLongerScheduledRearmsEverySchedule() {
        save("""{"requestCode":1,"hour":6,"minute":0}""", """{"requestCode":2,"hour":8,"minute":0}""")
        // Code 9 is no schedule; the firing is still counted and both schedules are rearmed.
        fire("com.brinodex.gogogo", 9)
        assertEquals(2, shadowOf(alarmManager).scheduledAlarms.size)
        assertEquals(1, prefs.getInt("triggerCount", 0))
    }

    @Test
    fun aFolderShowsItsNextImageEachFiring() {
        val old = image("old.png", 1000_000)
        val middle = image("middle.jpg", 2000_000)
        // Times are spread so that the order by modification date is certain.
        val newest = image("newest.png", 3000_000)
        File(folder.root, "notes.txt").writeText("not an image")
        save("""{"requestCode":0,"hour":6,"minute":0,"mode":2,"source":"${folder.root.path}"}""")

        val shown = (1..4).map {
            fire("com.brinodex.gogogo", 0)
            wallpaperPath()
        }
        // Three images, shown newest first, and the fourth firing wraps back to the start.
        assertEquals(listOf(newest, middle, old, newest).map { it.path }, shown)

        val files = arrayOf(middle, newest, old)
        // FileModifiedOrder on its own sorts oldest first.
        files.sortWith(FileModifiedOrder)
        assertEquals(listOf(old, middle, newest), files.toList())
    }

    @Test
    fun homeKeyMinusFourStopsSchedulingOthersOpenTheMainScreen() {
        save("""{"requestCode":2,"hour":6,"minute":0}""")
        brinodex.loadData(app)
        brinodex.rescheduleAll(app)
        val safe = Intent("com.brinodex.safealarm").setClass(app, AlarmReceiver::class.java)
        // An extra alarm with another action and code, to show that code -4 cancels that one as
        // well.
        alarmManager.set(AlarmManager.RTC_WAKEUP, 0,
            PendingIntent.getBroadcast(app, -583, safe, ClockWidgetProvider.pendingFlags()))
        assertEquals(2, shadowOf(alarmManager).scheduledAlarms.size)

        // Code -4 is expected to disable schedules, cancel every alarm and open nothing.
        fire("com.brinodex.gogogohomekey", -4)
        assertFalse(prefs.getBoolean("enabled", true))
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)

        // Each of these codes opens the main screen with the "Uniqid" extra paired with it, or
        // none for 7.
        for ((code, uniqid) in listOf(-3 to "gogogohomekey1", -2 to "gogogohomekey", 7 to null)) {
            fire("com.brinodex.gogogohomekey", code)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(brinodex::class.java.name, opened.component!!.className)
            assertEquals(uniqid, opened.getStringExtra("Uniqid"))
        }
    }
}
