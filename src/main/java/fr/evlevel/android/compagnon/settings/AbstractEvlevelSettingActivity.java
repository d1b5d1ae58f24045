/*
 * Base for settings screens that load a configuration from the remote API, let the user edit it,
 * and save it back. onCreate applies the theme and layout. On a fresh start only, it makes sure
 * the system configuration is cached, fetching and storing it if absent, before calling the
 * subclass's startConfigurationRequest. Preference edits set mChanged, which survives recreation
 * through the saved state. That flag decides whether the save item and the back key save, ask for
 * confirmation or just close. Subclasses supply the load and save steps and use the shared error
 * dialog and the two progress indicators.
 */
package fr.evlevel.android.compagnon.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.ErrorUtils;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;

/**
 * Abstract class for Evlevel configuration activities
 */
public abstract class AbstractEvlevelSettingActivity extends AppCompatActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Are we showing an error dialog?
     */
    public boolean isErrorShown;

    /**
     * Progress dialog
     */
    public ProgressDialog mProgressDialog;

    /**
     * Background progress bar
     */
    public View mProgressBar;

    /**
     * Did we changed the configuration
     */
    public boolean mChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views created afterwards use it;
        // the variant is chosen from the current theme.
        setTheme(Configuration.getInstance(getApplicationContext()).getThemeVariant(getTheme()));

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        int contentView = getContentView();
        if(contentView > 0) {
            setContentView(contentView);
        }
        // With no layout, or a layout without this id, the field stays null; the show and hide
        // methods check for that.
        mProgressBar = findViewById(R.id.progress_bar);

        // On a restore the configuration request is not started again; only the unsaved-changes
        // flag is read back, and it is false when the key is absent.
        if(savedInstanceState == null) {
            checkSystemConfiguration();
        }
        else {
            mChanged = savedInstanceState.getBoolean("changed");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The progress dialog is dismissed when the activity is going away, for good or to be
        // recreated. Any other stop leaves it as is.
        if(isFinishing() || isChangingConfigurations()) {
            dismissProgress();
        }
    }

    /**
     * Check if the system configuration is in the cache
     */
    public final void checkSystemConfiguration() {
        final Configuration config = Configuration.getInstance(getApplicationContext());

        SystemConfiguration systemConfiguration = config.getSystemConfiguration();
        // When nothing is cached, the system configuration is fetched and stored first, so
        // startConfigurationRequest can read it from the cache; a failure shows the error and
        // finishes the activity once the dialog is dismissed.
        if( systemConfiguration == null) {
            EvlevelOsService service = EvlevelOsService.Factory.getInstance();
            service.getSystemConfiguration().enqueue(new FbxCallback<SystemConfiguration>() {
                @Override
                public void onSuccess(SystemConfiguration result) {
                    config.setSystemConfiguration(result);
                    startConfigurationRequest();
                }

                @Override
                public void onFailure(ApiException e) {
                    displayError(e, true);
                }
            });
        }
        else {
            startConfigurationRequest();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read back in onCreate.
        outState.putBoolean("changed", mChanged);
    }

    /**
     * Get a content view resource for this activity.
     * @return content view ID, if zero or less, no content view is set
     */
    public int getContentView() {
        // Default layout; subclasses override this to use another layout or none.
        return R.layout.activity_settings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_save) {
            // Save with no pending change just closes, without sending any request.
            if(mChanged) {
                savePreferences();
            }
            else {
                finish();
            }
            return true;
        }
        else if(item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that unsaved changes get the same confirmation as
            // the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        FbxLog.d("PREFERENCES", "on preference changed ! " + newValue);
        // Any change marks the screen as modified, and the new value is always accepted.
        mChanged = true;
        return true;
    }

    /**
     * This method is called to retrieve the configuration
     */
    public abstract void startConfigurationRequest();

    /**
     * This method is called to save the preferences
     *
     * @return true
     */
    public abstract boolean savePreferences();

    @Override
    public void onBackPressed() {
        // OK runs savePreferences and leaves closing to the subclass; Cancel discards the edits
        // through the normal back action; dismissing the dialog otherwise keeps the screen open.
        if(mChanged) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        savePreferences();
                    }
                    else {
                        // The qualified super call reaches the base back behaviour and not this
                        // override, which would only show the dialog again.
                        AbstractEvlevelSettingActivity.super.onBackPressed();
                    }
                }
            };
            new AlertDialog.Builder(this).setMessage(R.string.pref_save_confirmation_popup)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .show();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Show a message dialog to inform the user of an error.
     * @param e exception
     */
    public void displayError(Exception e) {
        displayError(e, false);
    }

    /**
     * Show a message dialog to inform the user of an error.
     *
     * @param e exception
     */
    public void displayError(Exception e, final boolean finishActivity) {
        displayError(e, finishActivity, null);
    }

    public void displayError(Exception e, final boolean finishActivity, DialogInterface.OnClickListener okListener) {
        // Only one error dialog is shown at a time: while one is up, or once the activity is
        // finishing, further errors are dropped. The flag is cleared on dismissal, and only then
        // is the activity finished if requested. A null okListener makes OK just close the dialog.
        if(!isErrorShown && !isFinishing()) {
            isErrorShown = true;
            String message = ErrorUtils.getMessage(getApplicationContext(), e);
            // Falls back to the generic message when ErrorUtils gives null or empty text.
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.error_default_popup_message);
            }
            Dialog errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_default_popup_title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, okListener).create();
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isErrorShown = false;
                    if(finishActivity) {
                        finish();
                    }
                }
            });
            errorDialog.show();
        }
    }

    /**
     * Display a progress dialog
     * @param message message
     */
    public void showProgress(boolean cancellable, String message) {
        // Any dialog already showing is closed, so only one is tracked and can be dismissed later.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        // A null message uses the default loading text.
        mProgressDialog.setMessage(message == null ? getString(R.string.global_loading_popup_message) : message);
        mProgressDialog.setCancelable(cancellable);
        mProgressDialog.show();
    }

    /**
     * Display a progress dialog
     */
    public void showProgress() {
        showProgress(true, null);
    }

    /**
     * Display a progress dialog
     */
    public void showProgress(String message) {
        showProgress(true, message);
    }

    /**
     * Dismiss the current progress dialog
     */
    public void dismissProgress() {
        // Does nothing when no dialog is tracked, so it can be called more than once.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Show the background progress bar
     */
    public void showBackgroundProgress() {
        if(mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the background progress bar
     */
    public void hideBackgroundProgress() {
        if(mProgressBar != null) {
            // INVISIBLE keeps the bar's space in the layout, so the content does not shift.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
