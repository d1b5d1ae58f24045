package fr.evlevel.android.compagnon.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * Keeps an IPv4 address field well formed while it is typed: digits and dots only, at most four
 * parts of at most 255 each. A character that would break this is dropped.
 */
public class IpTextWatcher implements TextWatcher {
    private boolean mEditing;

    public IpTextWatcher(EditText field) {
        field.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mEditing) {
            return;
        }
        String text = s.toString();
        String address = clean(text);
        if (!address.equals(text)) {
            mEditing = true;
            s.replace(0, s.length(), address);
            mEditing = false;
        }
    }

    private static String clean(String text) {
        StringBuilder address = new StringBuilder();
        String part = "";
        int dots = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.') {
                // A dot closes a non-empty part, and there are at most three.
                if (dots < 3 && !part.isEmpty()) {
                    address.append(c);
                    part = "";
                    dots++;
                }
            } else if (c >= '0' && c <= '9') {
                String next = part + c;
                if (next.length() <= 3 && Integer.parseInt(next) <= 255) {
                    address.append(c);
                    part = next;
                }
            }
        }
        return address.toString();
    }
}
