package monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brinodex.brinodex

/**
 * Registered by OnLock_Service: brings the clock up to date when the screen turns on, so it is
 * current when the user looks.
 */
class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_ON) {
            brinodex.refresh(context)
        }
    }
}
