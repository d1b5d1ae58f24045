/*
 * Test helpers that run the Robolectric main looper until a condition holds, plus a callback that
 * records the result or error of one box call. call enqueues a call with a Reply, then waits on
 * the reply's done flag, which both callback methods set.
 */
package fr.evlevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCall;
import fr.evlevel.android.fbxosapi.FbxCallback;

/**
 * Runs the main looper, where the app gets its replies, until a condition holds.
 */
public final class Wait {
    public static void until(BooleanSupplier condition) {
        // Gives up after 20 seconds; a condition that already holds returns at once without
        // running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Runs whatever is queued, then sleeps 20 ms so background threads can post more work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The outcome of one call to the box.
     */
    public static class Reply<T> implements FbxCallback<T> {
        public T result;
        public ApiException error;
        public boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(ApiException e) {
            error = e;
            done = true;
        }
    }

    /**
     * Blocks until the call succeeds or fails; the caller then checks result or error.
     */
    public static <T> Reply<T> call(FbxCall<T> call) {
        Reply<T> reply = new Reply<>();
        call.enqueue(null, reply);
        until(() -> reply.done);
        return reply;
    }
}
