/*
 * Wraps a Retrofit call whose body is always requested raw, and turns the box's JSON envelope into
 * a typed result or an ApiException before handing it to an FbxCallback. AdapterFactory lets
 * Retrofit build these: it asks Retrofit for a ResponseBody and records the declared type argument
 * as the result type. On enqueue, onResponse runs parse, and every outcome, transport failures
 * included, goes through deliver, which runs the callback on the network thread or posts it to a
 * main-looper handler shared by all instances. Delivery is dropped when the call was cancelled or
 * the context is a finishing Activity.
 */
package fr.evlevel.android.fbxosapi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One request to the box. The reply's envelope {success, result, error_code, msg} is unwrapped:
 * the callback gets the result, or an ApiException. A ResponseBody result is handed over as it
 * comes, without an envelope.
 */
public class FbxCall<T> {
    /**
     * Created lazily by mainHandler and shared by every FbxCall.
     */
    private static Handler sMainHandler;

    private final Call<ResponseBody> mCall;
    /**
     * The type argument of the service method's FbxCall return type; parse deserializes the
     * envelope's result into it, while ResponseBody and Void select the special cases in parse.
     */
    private final Type mResultType;

    FbxCall(Call<ResponseBody> call, Type resultType) {
        mCall = call;
        mResultType = resultType;
    }

    /**
     * The callback runs on the main thread, unless the context is an Activity that is finishing by
     * then.
     */
    public void enqueue(Context context, FbxCallback<T> callback) {
        enqueue(context, callback, false);
    }

    /**
     * Returns the underlying call, which may be cancelled.
     */
    public Call<ResponseBody> enqueue(FbxCallback<T> callback) {
        enqueue(null, callback, false);
        return mCall;
    }

    /**
     * With inBackground the callback runs on the network thread, for callers that have no main
     * thread work to do, such as a messaging service.
     */
    public void enqueue(Context context, final FbxCallback<T> callback, final boolean inBackground) {
        // Weak so a pending request does not keep an Activity alive; once the context is
        // collected, get returns null, which is not an Activity, so the callback still runs.
        final WeakReference<Context> contextReference = new WeakReference<>(context);
        mCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // IOException from reading the body and RuntimeException from Gson are turned into
                // an ApiException named after the exception class, so the caller sees them through
                // onFailure instead of an exception on the network thread.
                try {
                    deliver(parse(response), null);
                } catch (ApiException e) {
                    deliver(null, e);
                } catch (IOException | RuntimeException e) {
                    deliver(null, new ApiException(e.getClass().getSimpleName(), e.getLocalizedMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                deliver(null, new ApiException(t.getClass().getSimpleName(), t.getLocalizedMessage()));
            }

            private void deliver(final T result, final ApiException error) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Context context = contextReference.get();
                        // Checked when the runnable runs rather than when it is posted, so a
                        // cancel or an Activity finish that happens while it waits in the main
                        // queue still drops the delivery.
                        if (callback == null || mCall.isCanceled()
                                || (context instanceof Activity && ((Activity) context).isFinishing())) {
                            return;
                        }
                        if (error == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(error);
                        }
                    }
                };
                if (inBackground) {
                    runnable.run();
                } else {
                    mainHandler().post(runnable);
                }
            }
        });
    }

    public void cancel() {
        mCall.cancel();
    }

    /**
     * Synchronized because the first call can come from any network thread.
     */
    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    @SuppressWarnings("unchecked")
    private T parse(Response<ResponseBody> response) throws IOException, ApiException {
        // A raw body is handed back unread only on a 2xx status; an error status is still parsed
        // as an envelope below.
        if (response.isSuccessful() && mResultType == ResponseBody.class) {
            return (T) response.body();
        }
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        JsonObject envelope = null;
        try {
            // A missing body is parsed as an empty string; an empty or non-object body leaves
            // envelope null.
            JsonElement element = JsonParser.parseString(body != null ? body.string() : "");
            if (element.isJsonObject()) {
                envelope = element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // Not JSON: reported below with the HTTP status.
        }
        if (envelope == null) {
            throw new ApiException("http_" + response.code(), response.message());
        }
        // A missing or false success counts as a failure.
        if (envelope.has("success") && envelope.get("success").getAsBoolean()) {
            JsonElement result = envelope.get("result");
            // Void return types and replies without a result give null to onSuccess.
            if (mResultType == Void.class || result == null) {
                return null;
            }
            return EvlevelOsService.Factory.gson.fromJson(result, mResultType);
        }
        // Example: a 403 with {"success":false,"error_code":"auth_required","msg":"..."} throws
        // with auth_required and the box's msg; an envelope without error_code falls back to
        // "http_403" and the HTTP reason phrase.
        throw new ApiException(envelope.has("error_code") ? envelope.get("error_code").getAsString() : "http_" + response.code(),
                envelope.has("msg") ? envelope.get("msg").getAsString() : response.message());
    }

    /**
     * Lets the service interface declare FbxCall return types.
     */
    static class AdapterFactory extends CallAdapter.Factory {
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Null tells Retrofit to try its other adapter factories.
            if (getRawType(returnType) != FbxCall.class) {
                return null;
            }
            // For a method returning FbxCall<List<Camera>> this is List<Camera>.
            final Type resultType = getParameterUpperBound(0, (ParameterizedType) returnType);
            return new CallAdapter<ResponseBody, FbxCall<?>>() {
                @Override
                public Type responseType() {
                    // Retrofit therefore hands the body over unconverted, leaving all JSON
                    // handling to parse.
                    return ResponseBody.class;
                }

                @Override
                public FbxCall<?> adapt(Call<ResponseBody> call) {
                    return new FbxCall<>(call, resultType);
                }
            };
        }
    }
}
