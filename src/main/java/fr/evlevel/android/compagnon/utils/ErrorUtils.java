package fr.evlevel.android.compagnon.utils;

import android.content.Context;

public class ErrorUtils {
    /**
     * Text to show for an error: the message of the exception (for an ApiException, the box's
     * readable message). Null or empty when there is none; callers then show their default text.
     */
    public static String getMessage(Context ctx, Exception e) {
        if (e == null) {
            return null;
        }
        return e.getLocalizedMessage();
    }
}
