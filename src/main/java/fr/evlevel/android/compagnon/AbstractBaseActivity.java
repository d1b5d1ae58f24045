package fr.evlevel.android.compagnon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fr.evlevel.android.compagnon.utils.ErrorUtils;

/**
 * Base of the app's screens: themed, with an action bar and an up button, and with the shared
 * error and progress dialogs. A screen that needs a selected box sends the user to the box list
 * when there is none.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {
    /**
     * Progress dialog; null when none is shown.
     */
    public ProgressDialog mProgressDialog;

    /**
     * Are we showing an error dialog?
     */
    private boolean isErrorShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window and any inflated views
        // pick it up.
        if (!forceDefaultTheme()) {
            setTheme(Configuration.getInstance(getApplicationContext()).getThemeVariant(getTheme()));
        }

        // Subclasses use the support action bar before they set their content view.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Notifications name the box they are about; it becomes the current box.
        Configuration configuration = Configuration.getInstance(getApplicationContext());
        String selectedEvlevelId = getIntent().getStringExtra("selectedEvlevelId");
        if (selectedEvlevelId != null && !selectedEvlevelId.equals(configuration.getEvlevelUid())) {
            configuration.setCurrentEvlevel(selectedEvlevelId);
        }

        if (!checkEvlevel()) {
            startActivity(new Intent(this, EvlevelDiscoveryActivity.class));
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isFinishing()) {
            dismissProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return true when this screen may be shown, by default when a box is selected
     */
    public boolean checkEvlevel() {
        return Configuration.getInstance(getApplicationContext()).checkCurrentEvlevel();
    }

    /**
     * @return true to keep the manifest theme instead of the user's theme variant
     */
    public boolean forceDefaultTheme() {
        return false;
    }

    /**
     * Show a message dialog to inform the user of an error.
     * @param e exception
     */
    public void displayError(Exception e) {
        displayError(e, false);
    }

    /**
     * Show a message dialog to inform the user of an error. Only one is shown at a time, and none
     * once the activity is finishing.
     *
     * @param e exception, may be null
     * @param finishActivity finish the activity when the dialog goes away
     */
    public void displayError(Exception e, final boolean finishActivity) {
        if (!isErrorShown && !isFinishing()) {
            isErrorShown = true;
            String message = ErrorUtils.getMessage(getApplicationContext(), e);
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.error_default_popup_message);
            }
            Dialog errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_default_popup_title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Runs whether the dialog is closed with OK or cancelled.
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isErrorShown = false;
                    if (finishActivity) {
                        finish();
                    }
                }
            });
            errorDialog.show();
        }
    }

    /**
     * Tell the user that a permission was refused.
     * @param message what the permission was needed for
     */
    public void displayPermissionDeniedMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_denied_popup_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Display a cancellable progress dialog
     */
    public void showProgress() {
        showProgress(true);
    }

    /**
     * Display a progress dialog
     */
    public void showProgress(boolean cancellable) {
        // Any previous dialog is dismissed first, so at most one progress dialog is on screen.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.global_loading_popup_message));
        mProgressDialog.setCancelable(cancellable);
        mProgressDialog.show();
    }

    /**
     * Dismiss the current progress dialog
     */
    public void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
