/*
 * Shows an alarm state read from the extras of the intent that opened the activity, one view per
 * value. onCreate fills the views from the starting intent. onNewIntent refreshes them when a new
 * notification reaches the running activity, so both paths go through showDiagnostic.
 */
package fr.evlevel.android.compagnon.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;

/**
 * The state of the alarm that a security notification tells of, as its extras carry it: "alarm"
 * (triggered), "alert", "power", "lowbatt", "assistance" (absent when none) and "sound".
 */
public class HomeDiagnosticActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_diagnostic);
        setTitle(R.string.home_diagnostic_title);
        showDiagnostic(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the newest intent what getIntent returns, so later reads do not see the
        // old extras.
        setIntent(intent);
        showDiagnostic(intent);
    }

    /**
     * Absent numeric extras show as 0 and absent booleans as false, so a missing value reads as
     * off or zero rather than failing.
     */
    public final void showDiagnostic(Intent intent) {
        ((TextView) findViewById(R.id.alarm)).setText(intent.getBooleanExtra("alarm", false)
                ? R.string.home_diagnostic_alarm_on : R.string.home_diagnostic_alarm_off);
        ((TextView) findViewById(R.id.alert)).setText(getString(R.string.home_diagnostic_alert, intent.getIntExtra("alert", 0)));
        ((TextView) findViewById(R.id.power)).setText(getString(R.string.home_diagnostic_power, intent.getIntExtra("power", 0)));
        findViewById(R.id.lowbatt).setVisibility(intent.getBooleanExtra("lowbatt", false) ? View.VISIBLE : View.GONE);
        String assistance = intent.getStringExtra("assistance");
        TextView assistanceView = findViewById(R.id.assistance);
        // The text is set even when the assistance extra is absent; the view is then hidden.
        assistanceView.setText(getString(R.string.home_diagnostic_assistance, assistance));
        assistanceView.setVisibility(assistance != null ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.sound)).setText(getString(R.string.home_diagnostic_sound, intent.getIntExtra("sound", 0)));
    }
}
