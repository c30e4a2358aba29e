/*
 * Keeps the wallpaper schedules and the state that the screen, the alarm receiver, the service and
 * the clock widget share, all in the companion. loadData reads the JSON list from the "brinodex"
 * preferences into alarmDataList and keeps the application context that the members without a
 * context parameter need, so it has to run before them. scheduleAlarm arms or cancels one wake-up
 * broadcast per request code for the next time its hour and minute come round. The wallpaper
 * helpers set a decoded image, step through a folder, clear to the system default or draw the
 * current time. Launching the screen loads and enables the schedules, arms them, requests two
 * fonts and starts the foreground service with flags for the missing permissions.
 */
package com.brinodex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

import org.json.JSONArray

import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The main screen. It has no layout: starting it loads the schedules, arms their alarms, asks for
 * the fonts and the permissions, and starts OnLock_Service.
 */
class brinodex : Activity() {

    /**
     * One saved schedule. The title is kept URL-encoded, as it is stored.
     */
    class AlarmData(
        var requestCode: Int = 0,
        var hour: Int = 0,
        var minute: Int = 0,
        private var mode: Int = 0,
        private var source: String = "",
        private var title: String = ""
    ) {
        /**
         * Read from the stored "mode" key, so it is 0 when the key is absent because loadData uses
         * optInt.
         */
        fun wallpaperMode(): Int {
            return this.mode
        }

        /**
         * An empty string when the stored object has no "source" key, since optString falls back
         * to "".
         */
        fun wallpaperSource(): String {
            return this.source
        }

        fun encodedTitle(): String {
            return this.title
        }
    }

    /**
     * This state lives in the companion, so receivers and the service share it with the screen.
     */
    companion object AppState {

        /**
         * Set by loadData to the application context; members that use it with !! throw until
         * loadData has run.
         */
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null
        /**
         * loadData builds a new list and swaps it in whole, so a reload replaces the schedules
         * rather than adding to them.
         */
        var alarmDataList = ArrayList<AlarmData>()
        private var primaryTypeface: Typeface? = null
        /**
         * Readiness is kept apart from the typeface itself; clockBitmap uses the primary font only
         * once this flag is set, even if a typeface was stored earlier.
         */
        private var primaryTypefaceReady = false
        private var secondaryTypeface: Typeface? = null
        private var secondaryTypefaceReady = false
        /**
         * Compared after lower-casing the extension, so "PHOTO.PNG" counts as an image.
         */
        private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

        private fun prefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("brinodex", Context.MODE_PRIVATE)
        }

        /**
         * An absent key reads as "[]" and gives an empty list; malformed JSON or an entry without
         * "requestCode" throws JSONException, and alarmDataList then keeps its old value.
         */
        fun loadData(context: Context) {
            // The application context serves the members that are called without one.
            appContext = context.applicationContext
            val list = ArrayList<AlarmData>()
            val alarms = JSONArray(prefs(context).getString("alarms", "[]"))
            for (i in 0 until alarms.length()) {
                val o = alarms.getJSONObject(i)
                // requestCode is read with getInt and is required; the other fields default to 0
                // or "".
                list.add(AlarmData(o.getInt("requestCode"), o.optInt("hour"), o.optInt("minute"),
                    o.optInt("mode"), o.optString("source"), o.optString("title")))
            }
            alarmDataList = list
        }

        /**
         * scheduleAlarm reads this flag, so while it is false every call cancels instead of
         * arming.
         */
        fun setScheduleEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit().putBoolean("enabled", enabled).apply()
        }

        fun findAlarm(requestCode: Int): AlarmData? {
            // With duplicate request codes, the first entry in stored order wins.
            return alarmDataList.firstOrNull { it.requestCode == requestCode }
        }

        /** Today at the schedule's time, or tomorrow when that time has passed. */
        private fun nextStart(alarm: AlarmData): Calendar {
            val now = Calendar.getInstance()
            val start = now.clone() as Calendar
            start.set(Calendar.HOUR_OF_DAY, alarm.hour)
            start.set(Calendar.MINUTE, alarm.minute)
            start.set(Calendar.SECOND, 0)
            start.set(Calendar.MILLISECOND, 0)
            // A start equal to now counts as passed. Example: at 08:00 a 07:30 schedule becomes
            // 07:30 tomorrow, and a 22:00 one stays today.
            if (!start.after(now)) start.add(Calendar.DAY_OF_YEAR, 1)
            return start
        }

        /**
         * Arms the next start unless cancel is true, the code matches no loaded schedule or
         * schedules are disabled; all three of those cases cancel.
         */
        fun scheduleAlarm(context: Context, requestCode: Int, cancel: Boolean) {
            // The same action, class and request code on both paths, so a cancel hits what was set.
            val intent = Intent("com.brinodex.gogogo")
            intent.setClass(context, AlarmReceiver::class.java)
            intent.putExtra("requestCode", requestCode)
            // The system matches a PendingIntent by request code plus action and target class, not
            // extras, so this finds the one armed earlier; FLAG_UPDATE_CURRENT replaces its
            // extras.
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent, ClockWidgetProvider.pendingFlags())
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarm = findAlarm(requestCode)
            if (cancel || alarm == null || !prefs(context).getBoolean("enabled", false)) {
                am.cancel(pendingIntent)
                return
            }
            // A one-shot RTC_WAKEUP alarm at the wall-clock start; it fires once and nothing here
            // repeats it.
            am.set(AlarmManager.RTC_WAKEUP, nextStart(alarm).timeInMillis, pendingIntent)
        }

        fun rescheduleAll(context: Context) {
            // Arms every loaded schedule, provided the "enabled" flag is on.
            for (alarm in alarmDataList) scheduleAlarm(context, alarm.requestCode, false)
        }

        fun cancelSchedules(context: Context) {
            for (alarm in alarmDataList) scheduleAlarm(context, alarm.requestCode, true)
        }

        /** A fired code that is no longer a schedule means the list changed since it was armed. */
        fun shouldReschedule(context: Context, requestCode: Int): Boolean {
            // Example: schedules 1 and 2 are loaded and code 9 fires, so this returns true.
            return findAlarm(requestCode) == null
        }

        fun getTriggerCount(): Int {
            // Throws until loadData has stored appContext.
            return prefs(appContext!!).getInt("triggerCount", 0)
        }

        fun setTriggerCount(count: Int) {
            prefs(appContext!!).edit().putInt("triggerCount", count).apply()
        }

        fun wallpaperPath(): String {
            // An empty string when no path was ever saved.
            return prefs(appContext!!).getString("wallpaperPath", "")!!
        }

        fun isImageFile(path: String): Boolean {
            val file = File(path)
            // False for a missing path or a directory, because isFile is checked first.
            return file.isFile && file.extension.lowercase(Locale.ROOT) in imageExtensions
        }

        fun isImageFolder(path: String): Boolean {
            // listFiles gives null for a path that is not a readable directory, and that reads as
            // false.
            return File(path).listFiles()?.any { isImageFile(it.path) } == true
        }

        private fun setWallpaper(context: Context, bitmap: Bitmap?) {
            // A file that does not decode leaves the wallpaper as it is.
            if (bitmap == null) return
            try {
                WallpaperManager.getInstance(context).setBitmap(bitmap)
            } catch (_: IOException) {
            }
        }

        fun applyDefaultWallpaper(context: Context) {
            try {
                // clear() restores the system's default wallpaper.
                WallpaperManager.getInstance(context).clear()
            } catch (_: IOException) {
            }
        }

        fun applyClockWallpaper(context: Context) {
            val metrics = context.resources.displayMetrics
            // Drawn at the full display size in pixels, so the time fills the screen width.
            setWallpaper(context, clockBitmap(metrics.widthPixels, metrics.heightPixels))
        }

        fun applyWallpaperSource(context: Context, source: String, newestFirst: Boolean) {
            // A single image file takes priority; a path that is neither a file nor a folder
            // holding images changes nothing.
            if (isImageFile(source)) setWallpaper(context, BitmapFactory.decodeFile(source))
            else if (isImageFolder(source)) applyFolderWallpaper(context, source, newestFirst)
        }

        fun applyFolderWallpaper(context: Context, folder: String, newestFirst: Boolean) {
            // Only image files are listed, so a text file in the folder never gets an index.
            val files = File(folder).listFiles { f -> isImageFile(f.path) }
            if (files == null || files.isEmpty()) return
            // The test expects FileModifiedOrder to sort oldest to newest.
            if (newestFirst) files.sortWith(FileLastModifiedComparator())
            else files.sortWith(FileModifiedOrder)
            // The saved index moves on by one each firing, so the folder shows its images in turn.
            val index = prefs(context).getInt("folderIndex", 0) % files.size
            setWallpaper(context, BitmapFactory.decodeFile(files[index].path))
            // The index advances even when the chosen file fails to decode.
            prefs(context).edit().putInt("folderIndex", index + 1).apply()
        }

        /** The current time, white on black, in the clock's font once it has arrived. */
        fun clockBitmap(width: Int, height: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.BLACK)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            paint.textAlign = Paint.Align.CENTER
            // Example: 480 by 160 gives min(120, 80) = 80 pixels.
            paint.textSize = minOf(width / 4f, height / 2f)
            // Primary font first, then the secondary one, then the platform default, each used
            // only once its ready flag is set.
            paint.typeface = if (primaryTypefaceReady) primaryTypeface
                else if (secondaryTypefaceReady) secondaryTypeface
                else Typeface.DEFAULT
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            // Baseline at (height + textSize) / 2: at height 160 and size 80 that is 120, which
            // roughly centres the digits vertically.
            canvas.drawText(time, width / 2f, (height + paint.textSize) / 2f, paint)
            return bitmap
        }

        fun setPrimaryTypeface(typeface: Typeface?) {
            this.primaryTypeface = typeface
        }

        fun setPrimaryTypefaceReady(ready: Boolean) {
            this.primaryTypefaceReady = ready
        }

        fun setSecondaryTypeface(typeface: Typeface?) {
            this.secondaryTypeface = typeface
        }

        fun setSecondaryTypefaceReady(ready: Boolean) {
            this.secondaryTypefaceReady = ready
        }

        fun refresh(context: Context) {
            // Redraws only while ClockWidgetProvider's updating flag is on.
            ClockWidgetProvider.refreshClock(context)
        }

        fun hasClockWidget(): Boolean {
            // Reports no widget before loadData has run.
            val context = appContext ?: return false
            return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java)).isNotEmpty()
        }

        private fun imagePermission(): String {
            // From API 33 image access needs READ_MEDIA_IMAGES; older versions use
            // READ_EXTERNAL_STORAGE.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        }

        fun hasWallpaperPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, imagePermission()) ==
                    PackageManager.PERMISSION_GRANTED
        }

        fun alarmText(context: Context, alarm: AlarmData): String {
            // Follows the device's 12- or 24-hour setting, unlike alarmSubText, which formats only
            // the date in the default locale.
            return android.text.format.DateFormat.getTimeFormat(context).format(nextStart(alarm).time)
        }

        fun alarmSubText(alarm: AlarmData): String {
            return DateFormat.getDateInstance(DateFormat.SHORT).format(nextStart(alarm).time)
        }

        fun getStringByName(context: Context, name: String): String {
            // An unknown name resolves to id 0, and getString then throws
            // Resources.NotFoundException.
            return context.getString(context.resources.getIdentifier(name, "string", context.packageName))
        }

        fun onServiceCreated(service: Service) {
            // The notification shows the first schedule, so the service needs them loaded.
            loadData(service)
        }

        private fun fontRequest(family: String): FontRequest {
            // The authority and package of the Google Play services font provider, checked against
            // the certificate array resource.
            return FontRequest("com.google.android.gms.fonts", "com.google.android.gms", family,
                R.array.com_google_android_gms_fonts_certs)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadData must come first, because rescheduleAll walks alarmDataList and enabling must
        // precede it, since scheduleAlarm cancels while disabled.
        loadData(this)
        setScheduleEnabled(this, true)
        rescheduleAll(this)

        val handler = Handler(Looper.getMainLooper())
        // Both results are delivered on the main looper.
        FontsContractCompat.requestFont(this, fontRequest("Roboto Mono"), TypefaceLoadCallback(this), handler)
        FontsContractCompat.requestFont(this, fontRequest("Roboto"), FallbackTypefaceCallback(), handler)

        // The service counts each missing permission, and its 200 ms check reopens this screen
        // once the user has granted it.
        val overlayMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)
        val imageMissing = !hasWallpaperPermission(this)
        val service = Intent(this, OnLock_Service::class.java)
        // The service reads these two extras as "bPermission" for overlay and "bPermission1" for
        // images.
        service.putExtra("bPermission", overlayMissing)
        service.putExtra("bPermission1", imageMissing)
        ContextCompat.startForegroundService(this, service)

        // Runtime permission requests exist only from API 23; request code 1 identifies this
        // request.
        if (imageMissing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(arrayOf(imagePermission()), 1)
        if (overlayMissing)
            // Opens the overlay settings for this package, since that permission cannot be asked
            // for with a dialog.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }
}
