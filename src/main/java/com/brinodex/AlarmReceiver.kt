/*
 * Applies scheduled wallpapers and handles home-key alarm actions. A "com.brinodex.gogogo"
 * broadcast carries a request code; codes 0 to 399 select a stored alarm, apply the wallpaper its
 * mode picks, refresh, count the trigger and schedule that code again. A
 * "com.brinodex.gogogohomekey" broadcast instead opens the brinodex activity, or with code -4
 * turns scheduling off and cancels the alarm. The companion rebuilds the broadcast PendingIntent
 * with action, class and request code -583, so AlarmManager can match it when cancelling.
 */
package com.brinodex

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import java.io.IOException

class AlarmReceiver : BroadcastReceiver() {

    companion object AlarmCanceller {

        /**
         * PendingIntents match on action, component and request code but not on extras, so the
         * intent built here matches one registered with the same action, class and code -583.
         */
        private fun createCancelIntent(context: Context): PendingIntent {
            // 建立取消用 PendingIntent：
            val intent =
                Intent("com.brinodex.safealarm")
            intent.setClass(context, AlarmReceiver::class.java)
            intent.putExtra("requestCode", -583)
            return PendingIntent.getBroadcast(
                context,
                -583,
                intent,
                ClockWidgetProvider.pendingFlags()
            )
        }

        /**
         * AlarmManager.cancel removes any pending alarm whose PendingIntent matches the one
         * rebuilt here; if none matches, nothing happens.
         */
        fun cancelAlarm(context: Context, alarmManager: AlarmManager) {
            val pendingIntent = createCancelIntent(context)

            // 取消已設定的鬧鐘
            alarmManager.cancel(pendingIntent)
        }
    }

    private fun handleInvalidAction(context: Context?) {
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // Any action other than the two known ones yields -1. The home-key branch always returns
        // early, so only "gogogo" can reach the try block with a usable code.
        val requestCode: Int = if (action != null && action == "com.brinodex.gogogo") {
            intent.getIntExtra("requestCode", -1)
        } else {
            if (action != null && action == "com.brinodex.gogogohomekey") {
                val c = intent.getIntExtra("requestCode", -1)
                val i = Intent()
                i.setClass(context, brinodex::class.java)
                // Code -4 loads data, disables and cancels the schedules and the -583 alarm, then
                // returns without starting the activity.
                if (c == -4) {
                    brinodex.loadData(context)
                    brinodex.setScheduleEnabled(context, false)
                    brinodex.cancelSchedules(context)
                    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    cancelAlarm(context, am)
                    return
                }
                // Codes -3 and -2 tag the launch with different Uniqid extras; any other code
                // starts the activity with no Uniqid extra.
                when (c) {
                    -3 -> {
                        i.putExtra("Uniqid", "gogogohomekey1")
                    }

                    -2 -> {
                        i.putExtra("Uniqid", "gogogohomekey")
                    }
                }
                // NEW_TASK is required because a receiver's context is not an Activity; CLEAR_TOP
                // with SINGLE_TOP reuses a running instance instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(i)
                return
            } else {
                handleInvalidAction(context)
                -1
            }
        }

        // Any exception ends the handling silently, so a failure before scheduleAlarm means this
        // code is not scheduled again.
        try {
            brinodex.loadData(context)
            // Codes outside 0..399, such as the -1 from an unknown action, stop after loading
            // data, so nothing is applied or rescheduled.
            if (requestCode < 0 || requestCode >= 400) {
                return
            }

            var alarm = brinodex.findAlarm(requestCode)
            // A code with no stored alarm falls back to a fresh AlarmData, so refreshing and
            // rescheduling still happen.
            if (alarm == null) alarm = brinodex.AlarmData()

            // 壁纸排程
            if (action != null && action == "com.brinodex.gogogo") {
                // Modes 0 to 3 choose the wallpaper source; any other mode skips this step but
                // still refreshes and reschedules.
                when (alarm.wallpaperMode()) {
                    0 -> brinodex.applyDefaultWallpaper(context)
                    1 -> brinodex.applyClockWallpaper(context)
                    2 -> brinodex.applyWallpaperSource(context, alarm.wallpaperSource(), true)
                    3 -> {
                        val wpm = WallpaperManager.getInstance(context)
                        val path = brinodex.wallpaperPath()
                        // A single image file is decoded and set directly, and a folder goes to
                        // applyFolderWallpaper; any other path does nothing.
                        if (brinodex.isImageFile(path)) {
                            val bitmap = BitmapFactory.decodeFile(path)
                            // 使用 BitmapFactory 解码传入的 path 对应的文件为一个 Bitmap 对象。
                            if (bitmap != null) {
                                try {
                                    wpm.setBitmap(bitmap)
                                } catch (_: IOException) {
                                }
                            }
                            // 使用 WallpaperManager 将 Bitmap 对象设置为壁纸。
                        } else if (brinodex.isImageFolder(path)) {
                            brinodex.applyFolderWallpaper(context, path, true)
                        }
                    }
                }
            }

            // Runs for every valid code, whether or not a wallpaper was set.
            brinodex.refresh(context)
            brinodex.setTriggerCount(brinodex.getTriggerCount() + 1)
            if (brinodex.shouldReschedule(context, requestCode))
                brinodex.rescheduleAll(context)
            // The same code is scheduled after the count is bumped; shouldReschedule may first
            // trigger rescheduleAll.
            brinodex.scheduleAlarm(context, requestCode, false)
        } catch (_: Exception) {
        }
    }
}
