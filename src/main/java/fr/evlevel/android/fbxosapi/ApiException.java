package fr.evlevel.android.fbxosapi;

/**
 * A failed call: the box's error code, or for a transport failure the exception's class name, with
 * a message that can be shown to the user.
 */
public class ApiException extends Exception {
    public ErrorCode errorCode;

    public ApiException(String errorCode, String message) {
        super(message != null ? message : errorCode);
        for (ErrorCode code : ErrorCode.values()) {
            if (code.name().equals(errorCode)) {
                this.errorCode = code;
            }
        }
    }

    public ApiException(ErrorCode errorCode, String message) {
        super(message != null ? message : String.valueOf(errorCode));
        this.errorCode = errorCode;
    }
}
