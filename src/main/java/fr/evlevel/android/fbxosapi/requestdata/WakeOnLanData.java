/*
 * Request body holding the MAC address of the host to wake.
 */
package fr.evlevel.android.fbxosapi.requestdata;

public class WakeOnLanData {
    public String mac;

    public WakeOnLanData(String mac) {
        this.mac = mac;
    }
}
