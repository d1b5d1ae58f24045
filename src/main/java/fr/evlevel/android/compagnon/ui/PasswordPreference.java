package fr.evlevel.android.compagnon.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * A text preference whose editor hides what is typed. The summary is left to the screen.
 */
public class PasswordPreference extends EditTextPreference {
    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnBindEditTextListener(new OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
    }
}
