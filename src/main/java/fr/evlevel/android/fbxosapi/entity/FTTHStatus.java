package fr.evlevel.android.fbxosapi.entity;

/**
 * Fibre line status.
 */
public class FTTHStatus {
    public boolean link;
    public boolean sfpPresent;
    public boolean sfpHasSignal;
    /**
     * Optical powers in hundredths of dBm.
     */
    public int sfpPwrRx;
    public int sfpPwrTx;
    public String sfpVendor;
    public String sfpModel;
}
