package fr.evlevel.android.compagnon.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.evlevel.android.compagnon.R;

/**
 * An entry of the share chooser that sends a share link's URL itself, as text, rather than the
 * file. It gets the URL in the "url" extra and hands it to the app the user picks.
 */
public class ShareProxy extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("url"));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.filesystem_share_chooser_title)));
        finish();
    }
}
