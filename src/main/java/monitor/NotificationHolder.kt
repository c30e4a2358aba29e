package monitor

import android.app.NotificationManager

/**
 * Holds the service's NotificationManager, so that the service's companion can cancel its
 * notifications without a context. Null until the service has started.
 */
object NotificationHolder {
    private var manager: NotificationManager? = null

    fun getManager(): NotificationManager? {
        return this.manager
    }

    fun setManager(manager: NotificationManager?) {
        this.manager = manager
    }
}
