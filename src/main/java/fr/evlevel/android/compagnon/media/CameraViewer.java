/*
 * Plays a list of camera record urls in a VideoView, moving to the next record when one completes
 * or when the menu item is picked. mIndex is the only cursor: play() shows the record at mIndex
 * with its start date as subtitle, and playNext() moves it forward. The index survives recreation
 * through the saved "index". The menu's next item is visible only while a later record exists.
 */
package fr.evlevel.android.compagnon.media;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.OkHttpClientFactory;
import fr.evlevel.android.fbxosapi.entity.OpenSessionResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Plays camera records one after the other. Extras: "name" (the camera's), "cameraId",
 * "videoUrlList" (full urls, in playing order), "timeStartList" (each record's start, in seconds,
 * as text) and "displayMenu" (offer to skip to the next record).
 */
public class CameraViewer extends AbstractBaseActivity {
    /**
     * Formats a record's start as a French day and time for the action bar subtitle.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRENCH);

    public ArrayList<String> mUrls;
    public ArrayList<String> mStarts;
    /**
     * Zero on a fresh start, and restored from "index" on recreation.
     */
    public int mIndex;
    public VideoView mVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_viewer);
        setTitle(getIntent().getStringExtra("name"));

        mUrls = getIntent().getStringArrayListExtra("videoUrlList");
        mStarts = getIntent().getStringArrayListExtra("timeStartList");
        // A missing url list becomes empty, so play() returns at once and nothing plays.
        if (mUrls == null) {
            mUrls = new ArrayList<>();
        }
        if (savedInstanceState != null) {
            mIndex = savedInstanceState.getInt("index");
        }

        mVideoView = findViewById(R.id.video);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnCompletionListener(mp -> playNext());
        play();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", mIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getIntent().getBooleanExtra("displayMenu", false)) {
            getMenuInflater().inflate(R.menu.camera_viewer, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem next = menu.findItem(R.id.action_next_record);
        if (next != null) {
            // With 3 urls, index 1 shows the item (2 < 3) and index 2 hides it. play() calls
            // invalidateOptionsMenu, so this check runs again after each change.
            next.setVisible(mIndex + 1 < mUrls.size());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next_record) {
            playNext();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void playNext() {
        // At the last record nothing happens, so completion of the final record simply ends
        // playback.
        if (mIndex + 1 < mUrls.size()) {
            mIndex++;
            play();
        }
    }

    public final void play() {
        if (mIndex >= mUrls.size()) {
            return;
        }
        // The subtitle is set only when a start exists for this index. The start text must parse
        // as a whole number of seconds since the epoch; it is multiplied by 1000 because Date
        // takes milliseconds.
        if (getSupportActionBar() != null && mStarts != null && mIndex < mStarts.size()) {
            getSupportActionBar().setSubtitle(DATE_FORMAT.format(new Date(Long.parseLong(mStarts.get(mIndex)) * 1000)));
        }
        // The player fetches the address itself, with the session that the API client sends.
        OpenSessionResponse.Result session = Configuration.getInstance(this).getEvlevel().getSession();
        mVideoView.setVideoURI(Uri.parse(mUrls.get(mIndex)),
                session == null ? null : Collections.singletonMap(OkHttpClientFactory.SESSION_HEADER, session.sessionToken));
        mVideoView.start();
        invalidateOptionsMenu();
    }
}
