/*
 * Receives one FbxCall outcome: the parsed result or an ApiException.
 */
package fr.evlevel.android.fbxosapi;

public interface FbxCallback<T> {
    void onSuccess(T result);

    void onFailure(ApiException e);
}
