package fr.evlevel.android.fbxosapi.entity;

/**
 * Sets the box's admin password when it has none.
 */
public class InitPasswordData {
    public String password;

    public InitPasswordData(String password) {
        this.password = password;
    }
}
