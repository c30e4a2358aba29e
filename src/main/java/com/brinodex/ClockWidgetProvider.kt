package com.brinodex

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.widget.RemoteViews

class ClockWidgetProvider : AppWidgetProvider() {

    companion object ClockState {
        /**
         * Off until the clock's own font has arrived (TypefaceLoadCallback), so refreshes before
         * that leave the widget as it is.
         */
        private var updating = false

        fun pendingFlags(): Int {
            // FLAG_IMMUTABLE exists from API 23 and is required from API 31.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        }

        fun activityPendingFlags(): Int {
            return pendingFlags()
        }

        fun setUpdating(updating: Boolean) {
            this.updating = updating
        }

        fun refreshClock(context: Context) {
            if (updating) updateClock(context)
        }

        fun updateClock(context: Context) {
            // One picture for every widget of this provider that is placed.
            val views = RemoteViews(context.packageName, R.layout.clock_widget)
            views.setImageViewBitmap(R.id.clock_image, brinodex.clockBitmap(480, 160))
            val manager = AppWidgetManager.getInstance(context)
            manager.updateAppWidget(
                manager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java)), views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateClock(context)
    }
}
