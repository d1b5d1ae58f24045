/*
 * Holds whether the DMZ is enabled and the address it points to.
 */
package fr.evlevel.android.fbxosapi.entity;

public class DMZConfiguration {
    public boolean enabled;
    public String ip;

    public DMZConfiguration(boolean enabled, String ip) {
        this.enabled = enabled;
        this.ip = ip;
    }
}
