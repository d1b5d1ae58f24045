package fr.evlevel.android.compagnon.tv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.TVRecord;
import fr.evlevel.android.fbxosapi.entity.TVRecordGenerator;

/**
 * Creates or edits a recording in the record dialog, over the screen that started it. Extras:
 * "record" (a TVRecord, a TVRecord.Finished, or none for a new recording starting now) or
 * "recordGenerator" (a TVRecordGenerator). Finishes with RESULT_OK once the box has saved it, or
 * when the dialog is left without saving.
 */
public class NewRecordActivity extends AbstractBaseActivity {
    public NewTvRecordDialog mRecordDialog;
    public boolean mRequestStarted;
    public Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TVRecord record = getIntent().getParcelableExtra("record");
        TVRecordGenerator generator = getIntent().getParcelableExtra("recordGenerator");

        mRecordDialog = new NewTvRecordDialog(this, null, null, record);
        if (generator != null) {
            mRecordDialog.mRecord = generator;
        }
        mRecordDialog.mNewTVRecordListener = new NewTvRecordDialog.NewTVRecordListener() {
            @Override
            public void onStartRequest() {
                mRequestStarted = true;
                showProgress();
            }

            @Override
            public void onRequestCompleted() {
                dismissProgress();
                Toast.makeText(getApplicationContext(), R.string.pvr_action_confirmation_toast, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Exception error) {
                dismissProgress();
                displayError(error, true);
            }
        };
        mRecordDialog.showOptionsDialog();
        watch(mRecordDialog.mDialog);
    }

    @Override
    public boolean forceDefaultTheme() {
        return true;
    }

    /**
     * Leaves once the record dialog is closed without a request. The dialog may open again (a
     * repeating recording with no day): the new one is watched in turn, and onWindowFocusChanged
     * ends the screen if it is not.
     */
    public final void watch(final AlertDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Posted: the dialog's OK handler has already run, the reopened dialog not yet.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRequestStarted || isFinishing()) {
                            return;
                        }
                        // A repeating recording sent with no day gets an error that opens the
                        // dialog again, so the screen stays.
                        if (mRecordDialog.mDialog != dialog && mRecordDialog.mDialog.isShowing()) {
                            watch(mRecordDialog.mDialog);
                        } else if (!(mRecordDialog.mRecord instanceof TVRecordGenerator) || mRecordDialog.isRepeated()) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * The screen gets the focus back only when no dialog is left over it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !mRequestStarted && mRecordDialog != null && !mRecordDialog.mDialog.isShowing() && !isFinishing()) {
            finish();
        }
    }
}
