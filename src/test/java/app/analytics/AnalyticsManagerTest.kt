/*
 * Checks that AnalyticsManager.getInstance keeps one instance and subscribes once to
 * data-collection default changes, then that a published change reaches measurement. A fake
 * Subscriber records the handler passed with an executor, and the config makes collection
 * configurable and off by default. The "Measurement" log tag should show the starting false state,
 * then true after the event.
 */
package app.analytics

import com.google.firebase.DataCollectionDefaultChange
import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import com.google.firebase.events.Subscriber
import config.CollectionConfig
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job 9: one analytics instance, and collection switched by the published events. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    @Test
    fun oneInstanceWhoseCollectionFollowsTheEvents() {
        val handlers = ArrayList<EventHandler<DataCollectionDefaultChange>>()
        val publisher = object : Subscriber {
            @Suppress("UNCHECKED_CAST")
            override fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventHandler<in T>) {
                assertEquals(DataCollectionDefaultChange::class.java, type)
                handlers.add(handler as EventHandler<DataCollectionDefaultChange>)
            }

            // The overload without an executor and unsubscribe do nothing, so only an
            // executor-based subscription is recorded.
            override fun <T> subscribe(type: Class<T>, handler: EventHandler<in T>) {}

            override fun <T> unsubscribe(type: Class<T>, handler: EventHandler<in T>) {}
        }
        val config = object : CollectionConfig {
            override fun isDataCollectionConfigurable() = true
            override fun isDataCollectionDefaultEnabled() = false
        }
        val app = RuntimeEnvironment.getApplication()
        val analytics = AnalyticsManager.getInstance(config, app, publisher)
        // A second call with the same arguments must return the same object and must not subscribe
        // again.
        assertSame(analytics, AnalyticsManager.getInstance(config, app, publisher))
        assertEquals(1, handlers.size)

        // The handler is called directly rather than through the executor, so its effect is logged
        // before the assertion.
        handlers[0].handle(Event(DataCollectionDefaultChange::class.java, DataCollectionDefaultChange(true)))
        assertEquals(listOf("data collection enabled: false", "data collection enabled: true"),
            ShadowLog.getLogsForTag("Measurement").map { it.msg })
    }
}
