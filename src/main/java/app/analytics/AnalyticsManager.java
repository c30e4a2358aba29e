/*
 * Lazily creates one process-wide Analytics object that wraps a MeasurementService, using
 * double-checked locking on the class monitor. When the config allows data collection to be
 * configured, it subscribes to DataCollectionDefaultChange events and puts the config's default
 * flag in a Bundle passed to the service factory.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.v2_2;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Subscriber;

import measurement.MeasurementService;

import config.CollectionConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsManager implements Analytics {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed object.
     */
    private static volatile Analytics instance;
    final MeasurementService service;
    final Map listeners;

    AnalyticsManager(MeasurementService measurementService) {
        Preconditions.checkNotNull(measurementService);
        this.service = measurementService;
        this.listeners = new ConcurrentHashMap();
    }


    /**
     * 返回一个实例
     */
    public static Analytics getInstance(CollectionConfig config, Context context, Subscriber eventPublisher) {
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventPublisher);
        Preconditions.checkNotNull(context.getApplicationContext());

        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                // Rechecked under the lock so two threads passing the first check create only one
                // object.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (config.isDataCollectionConfigurable()) {
                        // Forward later changes of the data collection setting to the service
                        eventPublisher.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            // The handler takes the same class lock, so a change published during
                            // creation waits until instance is assigned.
                            boolean isEnable = event.getPayload().enabled;
                            synchronized (AnalyticsManager.class) {
                                ((AnalyticsManager) Preconditions.checkNotNull(
                                        AnalyticsManager
                                                .instance))
                                        .service.setDataCollectionEnabled(isEnable);
                            }
                        });

                        bundle.putBoolean("dataCollectionDefaultEnabled", config.isDataCollectionDefaultEnabled());
                    }
                    // The bundle stays empty when collection is not configurable.
                    instance = new AnalyticsManager(v2_2.t(context, null
                            , null, null, bundle).q());
                }
            }
        }
        // After the first call, later arguments are only null-checked and otherwise ignored.
        return instance;
    }
}
