package fr.evlevel.android.fbxosapi.entity;

public class ParentalControlConfiguration {
    /**
     * Access mode of a filter or profile. Constants travel by name, in JSON and in parcels.
     */
    public enum Mode {
        allowed, denied
    }
}
