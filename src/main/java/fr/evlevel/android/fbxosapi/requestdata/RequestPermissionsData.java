package fr.evlevel.android.fbxosapi.requestdata;

import java.util.Map;

/**
 * Asks for app permissions, granted by the admin password (sent salted only).
 */
public class RequestPermissionsData {
    public Map<String, Boolean> permissions;
    public String password;

    public RequestPermissionsData(Map<String, Boolean> permissions, String saltedPassword) {
        this.permissions = permissions;
        this.password = saltedPassword;
    }
}
