/*
 * A Preference that shows a second summary in its widget area. The constructor sets a widget
 * layout that should hold R.id.summary2, and onBindViewHolder copies mSummary2 into it on every
 * bind. setSummary2 calls notifyChanged, so a row that is already shown is bound again with the
 * new text.
 */
package fr.evlevel.android.compagnon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import fr.evlevel.android.compagnon.R;

/**
 * A preference that shows two values: the summary (down, rx) and summary2 (up, tx), the latter
 * on the right.
 */
public class DoubleStatePreference extends Preference {
    private CharSequence mSummary2;

    public DoubleStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_double_state);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summary2 = (TextView) holder.findViewById(R.id.summary2);
        // Nothing is shown if the widget layout has no summary2 view.
        if (summary2 != null) {
            summary2.setText(mSummary2);
        }
    }

    public void setSummary2(CharSequence summary2) {
        mSummary2 = summary2;
        notifyChanged();
    }

    public CharSequence getSummary2() {
        return mSummary2;
    }
}
