/*
 * Runs as a foreground service that shows an ongoing notification built from the first alarm and
 * listens for screen-on through ScreenReceiver. Start intents with bPermission or bPermission1
 * raise a miss counter when the overlay or wallpaper permission is still absent. A single Runnable
 * on the handler compares each miss counter with its handled counter every 200 ms. Once the
 * permission is granted, it reopens the brinodex activity and marks that miss handled. State lives
 * in the companion so it outlives a service instance, and onCreate must set appContext and handler
 * before the check can act or repeat.
 */
package com.brinodex

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat

import java.net.URLDecoder

import monitor.NotificationHolder
import monitor.ScreenReceiver

@SuppressLint("Registered")
class OnLock_Service : Service() {
	companion object ServiceState {

        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null
        /**
         * Each miss counter pairs with a handled counter (lastHandledOverlayCount,
         * lastHandledPermissionCount). A pair that differs means a permission request is still
         * waiting for the user.
         */
        private var serviceRunning = false
        /**
         * Created once and reused; registered in onCreate and unregistered in onDestroy.
         */
        private var screenReceiver:BroadcastReceiver? = null
        /**
         * Created in onCreate on that thread's Looper. While it is null, the check runs only once
         * and is not reposted, and cancelling removes nothing.
         */
        private var handler: Handler? = null
        /**
         * Built lazily by createPendingTask and kept afterwards, so removeCallbacks always targets
         * the same instance that was posted.
         */
        private var pendingTask: Runnable? = null
        private var lastUpdateCount=0
        private var activeRequestCode = -1
	private var activeNotificationId=0
	private var lastHandledOverlayCount=0
	private var lastHandledPermissionCount=0
	/**
	 * Raised in onStartCommand each time a bPermission start finds overlay permission still
	 * missing; lastHandledOverlayCount catches up when the grant is seen.
	 */
	private var overlayPermissionMisses=0 //申请权限次数
        private var wallpaperPermissionMisses=0 //申请权限次数
	private var notificationBuilder: NotificationCompat.Builder? = null
        private var displayText=""
        private var maxRetries = 5
        fun getPendingTask(): Runnable? {
            return this.pendingTask
        }

        fun setPendingTask(task: Runnable?) {
            this.pendingTask = task
        }

        fun setServiceRunning(running: Boolean) {
            this.serviceRunning = running
        }

        fun getActiveRequestCode(): Int {
            return this.activeRequestCode
        }

        fun setActiveRequestCode(request: Int) {
            this.activeRequestCode = request
        }

		fun getActiveNotificationId(): Int {
			return this.activeNotificationId
		}

		fun setActiveNotificationId(Id: Int) {
			this.activeNotificationId = Id
		}

        fun setLastUpdateCount(count: Int) {
            this.lastUpdateCount = count
        }

		fun getLastHandledOverlayCount(): Int {
			return this.lastHandledOverlayCount
		}

		fun setLastHandledOverlayCount(count: Int) {
			this.lastHandledOverlayCount = count
		}

		fun getLastHandledPermissionCount(): Int {
			return this.lastHandledPermissionCount
		}

		fun setLastHandledPermissionCount(count: Int) {
			this.lastHandledPermissionCount = count
		}

		fun getOverlayPermissionMisses(): Int {
			return this.overlayPermissionMisses
		}

        fun getWallpaperPermissionMisses(): Int {
            return this.wallpaperPermissionMisses
        }

        fun getAppContext(): Context? {
            return this.appContext
        }

        fun getDisplayText(): String {
            return this.displayText
        }

        fun setDisplayText(text: String) {
            this.displayText = text
        }

        @SuppressLint("StaticFieldLeak")
        fun runPendingTask(context: Context) {
            // 如果有暫存的任務，先執行它
            createPendingTask()
            cancelPendingTask(context)
            if (pendingTask != null) {
                pendingTask!!.run()
            }
        }

        /**
         * The early return keeps one Runnable instance, which both posting and removal depend on.
         */
        private fun createPendingTask() {
            if (getPendingTask() != null) return
            // 建立定時檢查權限狀態的任務
            setPendingTask(object : Runnable {
                    @SuppressLint("NewApi")
                    override fun run() {
						try {
							if (getAppContext() == null) return
							// On M and later the check waits until canDrawOverlays is true, then
							// opens the activity and copies the count. For example, misses 2 and
							// handled 1 become handled 2 after the grant. Below M there is no
							// runtime overlay permission, so the miss is marked handled at once.
							if (getLastHandledOverlayCount() != getOverlayPermissionMisses()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (Settings.canDrawOverlays(getAppContext()!!)) {
										val i = Intent()
										i.setClass(
                                            getAppContext()!!,
                                            brinodex::class.java
                                        )
										i.addFlags(
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
													Intent.FLAG_ACTIVITY_NEW_TASK or
													Intent.FLAG_ACTIVITY_CLEAR_TOP
										)
										getAppContext()!!.startActivity(i)
										setLastHandledOverlayCount(getOverlayPermissionMisses())
									}
								} else {
									setLastHandledOverlayCount(getOverlayPermissionMisses())
								}
							}
							// Handles wallpaper the same way; once handled, it also tries to stop
							// the polling and redraws the clock, with updateClock when brinodex
							// reports a widget and refreshClock otherwise.
							if (getLastHandledPermissionCount() != getWallpaperPermissionMisses()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if ((brinodex.hasWallpaperPermission(getAppContext()!!))) {
										val i = Intent()
										i.setClass(
                                            getAppContext()!!,
                                            brinodex::class.java
                                        )
										i.addFlags(
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
													Intent.FLAG_ACTIVITY_NEW_TASK or
													Intent.FLAG_ACTIVITY_CLEAR_TOP
										)
										getAppContext()!!.startActivity(i)
										setLastHandledPermissionCount(getWallpaperPermissionMisses())
										cancelPendingTask(getAppContext()!!)
										if(brinodex.hasClockWidget())
                                            ClockWidgetProvider.updateClock(
                                                getAppContext()!!
                                            )
										else
                                            ClockWidgetProvider.refreshClock(
                                                getAppContext()!!
                                            )
									}
								} else {
									setLastHandledPermissionCount(getWallpaperPermissionMisses())
									cancelPendingTask(getAppContext()!!)
									if(brinodex.hasClockWidget())
                                        ClockWidgetProvider.updateClock(
                                            getAppContext()!!
                                        )
									else
										ClockWidgetProvider.refreshClock(getAppContext()!!)
								}
							}
						} finally {
                            // 在指定的時間間隔後再次執行此Runnable
                            if (handler != null)
                                handler!!.postDelayed(
                                    this,
                                    200
                                ) // 每 200 毫秒檢查一次
						}
                    }
                })
        }

        /**
         * Clears every notification held by the shared manager; does nothing before a manager has
         * been stored.
         */
        private fun cancelNotifications(context: Context?) {
            if (NotificationHolder.getManager() == null) return
            NotificationHolder.getManager()!!.cancelAll()
        }

        fun cancelPendingTask(context: Context) {
            // Stops only when both counter pairs match, that is, when no permission request is
            // waiting; otherwise polling and notifications continue.
            if(getLastHandledOverlayCount() != getOverlayPermissionMisses() ||
					getLastHandledPermissionCount() != getWallpaperPermissionMisses())
                return
            //取消正在執行的任務
            createPendingTask()
            if(handler!=null && getPendingTask()!=null)
                handler!!.removeCallbacks(getPendingTask()!!)
            cancelNotifications(context)
        }
    }

	private fun createForegroundNotification() {
		// From Android O a channel must exist before posting, so channel "01" is created silently
		// with low importance, and its manager is shared through NotificationHolder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel("01", "Channel Name", NotificationManager.IMPORTANCE_LOW)
			channel.setSound(null, null)
            val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            NotificationHolder.setManager(notifyManager)
			NotificationHolder.getManager()!!.createNotificationChannel(channel)
		}

		val notificationIntent = Intent(this, brinodex::class.java)
		notificationIntent.putExtra("addNotification", true)
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		val pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, ClockWidgetProvider.activityPendingFlags())

		var s = ""
		if (brinodex.alarmDataList.size > 0) {
            // Alarm titles are stored URL-encoded and are decoded as UTF-8 here.
            s = URLDecoder.decode((brinodex.alarmDataList[0]).encodedTitle(), "UTF-8")
        }
		s = s.replace("[\\s]+".toRegex(), "\u00a0")
		if (s.length > 20) {
			s = s.substring(0, 20)
		}
        var start = (if(brinodex.alarmDataList.size>0)brinodex.alarmSubText(brinodex.alarmDataList[0]) else "")

		// 创建通知构建器
		notificationBuilder =
			NotificationCompat.Builder(this, "01")

		notificationBuilder!!
            .setContentTitle(brinodex.getStringByName(appContext!!, "app_name"))
		if (brinodex.alarmDataList.size>0)
			notificationBuilder!!
				.setContentText(brinodex.alarmText(appContext!!, brinodex.alarmDataList[0]) + " " + s)
		notificationBuilder!!
            .setSubText(start)
            .setTicker(brinodex.getStringByName(this, "app_name"))
            .setSmallIcon(R.drawable.ic_stat_name)
            .setAutoCancel(true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pendingIntent)
        val notification=notificationBuilder!!.build()
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from dismissing it, and
        // startForeground with id 1 ties it to this service.
        notification.flags=
            notification.flags or
					Notification.FLAG_NO_CLEAR or
					Notification.FLAG_ONGOING_EVENT
		//setForeground
		startForeground(1, notification)
	}

	override fun onCreate() {
		super.onCreate()
        // appContext must be set before the polling task can act, since run returns early while it
        // is null.
        appContext = this
		if (screenReceiver==null)
			screenReceiver = ScreenReceiver()
		// Screen-on broadcasts reach only receivers registered at runtime, so registration happens
		// here rather than in the manifest.
		registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        handler = Handler() // 初始化 Handler
		brinodex.onServiceCreated(this)
	}

	override fun onBind(intent: Intent?): IBinder ? {
        return null
    }
	override fun onDestroy() {
		super.onDestroy()
		unregisterReceiver(screenReceiver)
        // Notifications are only cleared when no permission request is pending; the queued check
        // always stops here, and the next start runs it again.
        cancelPendingTask(this)
        // Removes the task even when a permission request is waiting; clearing appContext makes
        // any stray run return early.
        if (pendingTask != null) handler?.removeCallbacks(pendingTask!!)
        appContext = null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// The foreground notification comes first, so startForeground is called promptly on every
		// start.
		createForegroundNotification()

		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationHolder.setManager(notificationManager)

		runPendingTask(this) //execute pendingTask (if any)
		if (intent!=null && intent.extras!=null) {
			// isend stops the service, but the permission flags in the same intent are still
			// checked below.
			if (intent.extras!!.getBoolean("isend")) {
				stopForeground(true)
				stopSelf()
			}
			// A miss counts only if the permission is still absent when the start arrives; the
			// polling task notices the grant later.
			if (intent.extras!!.getBoolean("bPermission") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if( !Settings.canDrawOverlays(appContext!!) )
					overlayPermissionMisses++
			}
			if (intent.extras!!.getBoolean("bPermission1")
				&& !brinodex.hasWallpaperPermission(this)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					wallpaperPermissionMisses++
			}
		}
		// START_STICKY lets the system recreate the service with a null intent, which the null
		// check above allows for.
		return START_STICKY
	}
}
