/*
 * Builds one OkHttpClient per box uid whose SessionInterceptor keeps requests authenticated. For
 * requests outside /login/, the interceptor looks up the box's configuration, adds the session
 * token header, logs in first when no session is stored, and retries once with a fresh session
 * when a 403 body mentions auth_required. Logging in fetches a challenge, signs it with
 * HMAC-SHA256 keyed by the app token and posts it; the session is stored through the
 * configuration, keyed by box uid. A POST to login/authorize/ is instead held open and polled
 * until the user answers on the box.
 */
package fr.evlevel.android.fbxosapi;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;

import fr.evlevel.android.fbxosapi.entity.OpenSessionResponse;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.ByteString;

/**
 * Builds the HTTP client of one box. Its requests carry the box session, which is opened when
 * there is none and opened again when the box answers auth_required. An authorization request is
 * tracked until the user grants or denies it on the box.
 */
public class OkHttpClientFactory {
    public static final String SESSION_HEADER = "X-Session-Token";
    /**
     * Pause between two polls of a pending authorization.
     */
    private static final long TRACK_INTERVAL_MS = 1000;

    public static OkHttpClient createClient(Context context, String evlevelUid, HttpLoggingInterceptor.Level level) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                EvlevelOsService.Factory.sLogger.d("OkHttp", message);
            }
        });
        logging.setLevel(level);
        // Logging comes after SessionInterceptor, so it records each request the interceptor
        // proceeds with, including login, session and tracking requests, with the session header
        // already set.
        return new OkHttpClient.Builder()
                .addInterceptor(new SessionInterceptor(context.getPackageName(), evlevelUid))
                .addInterceptor(logging)
                .build();
    }

    static class SessionInterceptor implements Interceptor {
        private final String mAppId;
        private final String mUid;

        SessionInterceptor(String appId, String uid) {
            mAppId = appId;
            mUid = uid;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Looked up by uid on each request rather than captured when the client is built.
            FbxConfiguration configuration = EvlevelOsService.Factory.getConfiguration(mUid);
            String path = request.url().encodedPath();
            // Login endpoints are how a session is obtained, so they go through without one; with
            // no configuration there is no app token to sign with either.
            if (configuration == null || path.contains("/login/")) {
                if ("POST".equals(request.method()) && path.endsWith("/login/authorize/")) {
                    return trackAuthorization(chain, configuration);
                }
                return chain.proceed(request);
            }
            Response response = chain.proceed(withSession(request, session(chain, configuration, false)));
            // peekBody reads at most 4096 bytes without consuming the response, so the caller can
            // still read it when there is no retry; the retry happens once only.
            if (response.code() == 403 && response.peekBody(4096).string().contains(ErrorCode.auth_required.name())) {
                // The first response is closed before proceeding again so its connection is
                // released.
                response.close();
                response = chain.proceed(withSession(request, session(chain, configuration, true)));
            }
            return response;
        }

        private Request withSession(Request request, OpenSessionResponse.Result session) {
            if (session == null) {
                return request;
            }
            return request.newBuilder().header(SESSION_HEADER, session.sessionToken).build();
        }

        /**
         * Logs in with the app token, answering the box's challenge. Null when the box refuses:
         * the request then goes without a session and the box's own error reaches the caller.
         */
        private OpenSessionResponse.Result session(Chain chain, FbxConfiguration configuration, boolean renew) throws IOException {
            // Locking on the configuration keeps concurrent requests sharing it from logging in at
            // the same time; the second one then finds the stored session.
            synchronized (configuration) {
                OpenSessionResponse.Result session = configuration.getSession();
                // Without an app token nothing can be signed, so the stored session, if any, is
                // returned even when renew is asked.
                if ((session != null && !renew) || configuration.getAppToken() == null) {
                    return session;
                }
                // Cleared before logging in, so after a failed login later requests try a new
                // login rather than reuse the session the box rejected.
                configuration.setSession(null);
                // For a base URL ending in /api/ this gives .../api/login/, and the session
                // request below goes to .../api/login/session/.
                HttpUrl login = HttpUrl.get(configuration.getApiUrl()).resolve("login/");
                Response response = chain.proceed(new Request.Builder().url(login).build());
                JsonObject challenge = result(response);
                response.close();
                if (challenge == null) {
                    return null;
                }
                JsonObject body = new JsonObject();
                body.addProperty("app_id", mAppId);
                // The password is the hex HMAC-SHA256 of the box's challenge, keyed by the app
                // token.
                body.addProperty("password", sign(configuration.getAppToken(), challenge.get("challenge").getAsString()));
                response = chain.proceed(new Request.Builder().url(login.resolve("session/"))
                        .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build());
                OpenSessionResponse reply = EvlevelOsService.Factory.gson.fromJson(response.body().string(), OpenSessionResponse.class);
                if (reply == null || !reply.success || reply.result == null) {
                    return null;
                }
                configuration.setSession(reply.result);
                return reply.result;
            }
        }

        /**
         * Asks for an authorization, then asks for its state every second while it is pending.
         * The last answer is the reply; once granted, the configuration holds the app token.
         */
        private Response trackAuthorization(Chain chain, FbxConfiguration configuration) throws IOException {
            // The original POST is sent first; its reply carries the app token and the track id.
            Response response = chain.proceed(chain.request());
            JsonObject result = result(response);
            if (result == null) {
                return response;
            }
            // Kept aside and stored only once the box reports the request granted.
            String appToken = result.get("app_token").getAsString();
            // The request URL with the track id as last segment, e.g. .../login/authorize/ with
            // track id 12 gives .../login/authorize/12.
            HttpUrl track = chain.request().url().newBuilder().addPathSegment(result.get("track_id").getAsString()).build();
            // Each previous reply is closed before the next poll; only the last one is returned,
            // unclosed, to the caller.
            do {
                response.close();
                try {
                    Thread.sleep(TRACK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                // Checked every round, since the loop otherwise ends only when the box stops
                // reporting pending.
                if (chain.call().isCanceled()) {
                    throw new IOException("Canceled");
                }
                response = chain.proceed(new Request.Builder().url(track).build());
                result = result(response);
            } while (result != null && "pending".equals(result.get("status").getAsString()));
            // Any other final status, such as a denial or timeout, leaves the configuration
            // without a token.
            if (result != null && "granted".equals(result.get("status").getAsString()) && configuration != null) {
                configuration.setAppToken(appToken);
            }
            return response;
        }

        /**
         * The result of a successful reply, read without consuming the reply; null otherwise.
         */
        private static JsonObject result(Response response) throws IOException {
            try {
                // peekBody(Long.MAX_VALUE) buffers the whole body but leaves it readable for the
                // caller.
                JsonElement envelope = JsonParser.parseString(response.peekBody(Long.MAX_VALUE).string());
                // A missing success field makes get return null and throw, which the catch turns
                // into null.
                if (envelope.isJsonObject() && envelope.getAsJsonObject().get("success").getAsBoolean()) {
                    return envelope.getAsJsonObject().getAsJsonObject("result");
                }
            } catch (RuntimeException e) {
                // Not an envelope.
            }
            return null;
        }

        /**
         * Hex-encoded HMAC-SHA256 of the challenge, keyed by the app token, both taken as UTF-8.
         */
        static String sign(String key, String challenge) {
            return ByteString.encodeUtf8(challenge).hmacSha256(ByteString.encodeUtf8(key)).hex();
        }
    }
}
