package fr.evlevel.android.fbxosapi;

/**
 * The box's error_code values, by name. A code that is not listed here reaches the app as an
 * ApiException with a null errorCode and the box's message.
 */
public enum ErrorCode {
    auth_required, insufficient_rights, denied, invalid_request, noent, destination_conflict, ERR_031
}
