package app.analytics;

/**
 * The analytics entry point that callers hold; AnalyticsManager is its implementation.
 */
public interface Analytics {
}
