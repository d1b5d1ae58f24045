/*
 * Holds the edit state of a profile for ConfigureParentalFilterFragment.
 * ConfigureParentalFilterActivity reads it on save to build the NetworkControlData sent to the
 * box. It starts from a profile's MACs, its temporary mode, its next change as the override end,
 * and its day ranges. Setters change the temporary mode and its end, while the MAC list is changed
 * through the list that getMacs returns.
 */
package fr.evlevel.android.compagnon.parental;

import java.util.ArrayList;
import java.util.List;

import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;

/**
 * A profile being edited in ConfigureParentalFilterFragment: its devices and its temporary mode.
 */
public class ParentalProfileData {
    private String profileName;
    private final ArrayList<String> macs;
    private boolean override;
    private ParentalControlConfiguration.Mode overrideMode;
    /**
     * Boxed so that "no duration chosen yet" can be told apart from index 0.
     */
    private Integer overrideModeSelectedIndex;
    /**
     * Seconds since the epoch; 0 when the override has no end.
     */
    private long overrideUntil;
    /**
     * Kept as the list passed in, not copied, unlike the MACs.
     */
    private List<String> cdayranges;

    /**
     * The MAC list is copied, so the caller's list is never changed.
     */
    public ParentalProfileData(String profileName, List<String> macs, boolean override,
                               ParentalControlConfiguration.Mode overrideMode, Long nextChange,
                               List<String> cdayranges) {
        this.profileName = profileName;
        this.macs = macs != null ? new ArrayList<>(macs) : new ArrayList<String>();
        this.override = override;
        this.overrideMode = overrideMode;
        // A null next change becomes 0, the no-end value, so this field never holds null.
        this.overrideUntil = nextChange != null ? nextChange : 0L;
        this.cdayranges = cdayranges;
    }

    public List<String> getMacs() {
        // Returns the internal list itself, so adding or removing through it edits this profile.
        return macs;
    }

    public boolean getOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public ParentalControlConfiguration.Mode getOverrideMode() {
        return overrideMode;
    }

    public void setOverrideMode(ParentalControlConfiguration.Mode overrideMode) {
        this.overrideMode = overrideMode;
    }

    /**
     * Index of the chosen duration; null until one is chosen.
     */
    public Integer getOverrideModeSelectedIndex() {
        return overrideModeSelectedIndex;
    }

    public void setOverrideModeSelectedIndex(int index) {
        this.overrideModeSelectedIndex = index;
    }

    public long getOverrideUntil() {
        return overrideUntil;
    }

    public void setOverrideUntil(long overrideUntil) {
        this.overrideUntil = overrideUntil;
    }

    public List<String> getCdayranges() {
        return cdayranges;
    }

    public void setCdayranges(List<String> cdayranges) {
        this.cdayranges = cdayranges;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
