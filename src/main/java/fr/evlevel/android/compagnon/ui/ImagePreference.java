/*
 * Shows a bitmap in a preference row: the layout carries an ImageView with id image, setImage
 * stores the bitmap, and each bind puts the stored bitmap into that view.
 */
package fr.evlevel.android.compagnon.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import fr.evlevel.android.compagnon.R;

/**
 * A preference that shows a picture.
 */
public class ImagePreference extends Preference {
    private Bitmap mImage;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_image);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView image = (ImageView) holder.findViewById(R.id.image);
        // A layout without that id gives null here, and binding then leaves the row as it is.
        if (image != null) {
            image.setImageBitmap(mImage);
        }
    }

    public void setImage(Bitmap image) {
        mImage = image;
        // notifyChanged makes the preference list rebind this row, so onBindViewHolder runs again
        // with the new bitmap.
        notifyChanged();
    }
}
