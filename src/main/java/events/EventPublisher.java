package events;

import java.util.concurrent.Executor;

/**
 * Handed in by the caller of AnalyticsManager.getInstance: delivers each published event of a
 * type to the handlers subscribed to it, on the executor given with each.
 */
public interface EventPublisher {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
