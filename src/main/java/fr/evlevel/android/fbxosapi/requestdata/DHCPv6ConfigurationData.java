/*
 * Request body for the DHCPv6 settings, with a two-entry DNS list.
 */
package fr.evlevel.android.fbxosapi.requestdata;

import java.util.Arrays;
import java.util.List;

public class DHCPv6ConfigurationData {
    public boolean enabled;
    public boolean useCustomDns;
    /**
     * Primary server first, then secondary, as in DHCPv6Configuration.dns.
     */
    public List<String> dns;

    public DHCPv6ConfigurationData(boolean enabled, boolean useCustomDns, String dns1, String dns2) {
        this.enabled = enabled;
        this.useCustomDns = useCustomDns;
        // Arrays.asList gives a fixed-size list of exactly two entries, which may be null.
        this.dns = Arrays.asList(dns1, dns2);
    }
}
