/*
 * Switches whether measurement data collection is on.
 */
package measurement;

public interface MeasurementService {
    void setDataCollectionEnabled(boolean enabled);
}
