/*
 * Creates a Wi-Fi custom key on the box from the parameters typed in
 * CustomKeyConfigurationFragment. savePreferences sends the fragment's data, and only the success
 * callback finishes the activity, handing the created key back to the caller.
 */
package fr.evlevel.android.compagnon.settings.wifi;

import android.app.Activity;
import android.content.Intent;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.settings.AbstractEvlevelSettingActivity;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;

/**
 * Creates a Wi-Fi custom key with every parameter chosen. The key created is returned with
 * RESULT_OK under EXTRA_CUSTOM_KEY.
 */
public class CustomKeyConfigurationActivity extends AbstractEvlevelSettingActivity {
    /**
     * Key of the extra that holds the created WifiCustomKey in the result intent.
     */
    public static final String EXTRA_CUSTOM_KEY = "customKey";

    @Override
    public void startConfigurationRequest() {
        // The fragment gets no arguments and starts from its own defaults.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new CustomKeyConfigurationFragment())
                .commit();
    }

    @Override
    public boolean savePreferences() {
        CustomKeyConfigurationFragment fragment = (CustomKeyConfigurationFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            showProgress();
            // The request data is built from the preferences as they are when saving.
            EvlevelOsService.Factory.getInstance().createWifiCustomKey(fragment.getSettingsEditObject())
                    .enqueue(this, new FbxCallback<WifiCustomKey>() {
                        @Override
                        public void onSuccess(WifiCustomKey result) {
                            dismissProgress();
                            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_CUSTOM_KEY, result));
                            finish();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            // On failure progress is hidden and the screen stays open, so the
                            // values can be changed and saved again.
                            dismissProgress();
                            displayError(e);
                        }
                    });
        }
        // True is returned once the request is enqueued, before its outcome is known.
        return true;
    }
}
