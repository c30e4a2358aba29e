/*
 * Stand-in for the measurement SDK, which no registry reachable here serves. It is not that SDK:
 * it only keeps whether data collection is on, and logs each state, so that a run can see it.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import measurement.MeasurementService;

public final class v2_2 implements MeasurementService {
    private boolean dataCollectionEnabled;

    private v2_2(boolean dataCollectionEnabled) {
        setDataCollectionEnabled(dataCollectionEnabled);
    }

    /** A measurement service whose collection starts at the bundle's setting, on when absent. */
    public static v2_2 t(Context context, String origin, String name, String value, Bundle bundle) {
        return new v2_2(bundle == null || bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }

    public MeasurementService q() {
        return this;
    }

    @Override
    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
        Log.i("Measurement", "data collection enabled: " + dataCollectionEnabled);
    }
}
