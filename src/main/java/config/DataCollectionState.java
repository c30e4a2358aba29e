package config;

/**
 * The payload of the event that switches data collection on or off.
 */
public class DataCollectionState {
    public final boolean enabled;

    public DataCollectionState(boolean enabled) {
        this.enabled = enabled;
    }
}
