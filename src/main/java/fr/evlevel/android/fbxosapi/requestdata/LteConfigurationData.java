/*
 * Request body with one enabled flag, fixed in the constructor and read through getEnabled.
 */
package fr.evlevel.android.fbxosapi.requestdata;

public class LteConfigurationData {
    private final boolean enabled;

    public LteConfigurationData(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
