/*
 * Request body for one pause rule of a profile: a name, an enabled flag, start and end times, the
 * mode applied while the rule holds, and a weekday list, all public and set together.
 */
package fr.evlevel.android.fbxosapi.requestdata;

import java.util.List;

import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;

/**
 * A pause rule of a profile, as sent. Times as in NetworkControlRule.
 */
public class NetworkControlRuleData {
    public String name;
    public boolean enabled;
    public int startTime;
    public int endTime;
    public ParentalControlConfiguration.Mode mode;
    public List<Boolean> weekdays;

    /**
     * Stores each argument as given, with no checks; the weekdays list is kept by reference.
     */
    public NetworkControlRuleData(String name, boolean enabled, int startTime, int endTime,
                                  ParentalControlConfiguration.Mode mode, List<Boolean> weekdays) {
        this.name = name;
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mode = mode;
        this.weekdays = weekdays;
    }
}
