package fr.evlevel.android.fbxosapi.entity;

/**
 * The envelope of every box reply: success, or an error code with its message.
 */
public class CommonResponse {
    public boolean success;
    public String errorCode;
    public String msg;
}
