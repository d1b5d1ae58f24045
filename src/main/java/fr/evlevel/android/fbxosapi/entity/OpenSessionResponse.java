package fr.evlevel.android.fbxosapi.entity;

import java.util.Map;

/**
 * The box's reply to a session opening.
 */
public class OpenSessionResponse extends CommonResponse {
    public Result result;

    public static class Result {
        public String sessionToken;
        public Map<String, Boolean> permissions;
        public boolean passwordSet;
    }
}
