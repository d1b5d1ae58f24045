package fr.evlevel.android.fbxosapi.requestdata;

import java.util.List;

import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;

/**
 * Parental control state of a profile, as sent. A null overrideMode is not sent.
 */
public class NetworkControlData {
    public List<String> macs;
    public boolean override;
    public ParentalControlConfiguration.Mode overrideMode;
    /**
     * Seconds since the epoch; 0 when none.
     */
    public long nextChange;
    public List<String> cdayranges;

    public NetworkControlData(List<String> macs, boolean override,
                              ParentalControlConfiguration.Mode overrideMode, long nextChange,
                              List<String> cdayranges) {
        this.macs = macs;
        this.override = override;
        this.overrideMode = overrideMode;
        this.nextChange = nextChange;
        this.cdayranges = cdayranges;
    }
}
