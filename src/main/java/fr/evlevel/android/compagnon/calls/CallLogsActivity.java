package fr.evlevel.android.compagnon.calls;

import android.os.Bundle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;

/**
 * The box's call log (CallLogsFragment). Opened from the dashboard, and from a missed-call
 * notification with the box's uid in "selectedEvlevelId".
 */
public class CallLogsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);
        setTitle(R.string.call_log_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CallLogsFragment())
                    .commit();
        }
    }
}
