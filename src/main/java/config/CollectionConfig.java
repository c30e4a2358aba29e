package config;

/**
 * Handed in by the caller of AnalyticsManager.getInstance: whether data collection can be
 * switched at run time, and where it starts.
 */
public interface CollectionConfig {
    boolean isDataCollectionConfigurable();

    boolean isDataCollectionDefaultEnabled();
}
