/*
 * Binds to MusicPlayerService while the screen is started and registers as its listener, so the
 * service drives everything shown: playlist, checked track, title, progress bar and button icons.
 * User input never touches the player directly; every button, playlist tap and seek is sent to the
 * service as an intent action through startService. Binding happens in onStart, and onStop removes
 * the listener before unbinding. A stopped state closes the screen.
 */
package fr.evlevel.android.compagnon.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.GoogleCastManager;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;

import java.util.ArrayList;

/**
 * The player screen of MusicPlayerService: the playlist, the track playing, its progress and the
 * transport buttons. The buttons send the service's actions; the screen follows the service
 * through its listener while bound. Optional extra "folderPath": the Base64 path of the folder
 * played, whose name becomes the title.
 */
public class MusicPlayerActivity extends AbstractBaseActivity implements MusicPlayerService.OnMediaStateChangeListener {

    /**
     * Non-null only from connection until onStop or a lost connection.
     */
    public MusicPlayerService mService;
    public ListView mPlaylist;
    public TextView mTitle;
    public SeekBar mSeekBar;
    public ImageButton mPlayPauseButton, mLoopButton, mShuffleButton;
    /**
     * True while the user drags the seek bar, so progress updates from the service do not move the
     * thumb under the finger.
     */
    public boolean mSeeking;

    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's own ServiceBinder, a local binder that hands
            // back the service object itself.
            mService = ((MusicPlayerService.ServiceBinder) binder).getService();
            mService.addListener(MusicPlayerActivity.this);
            // The icon is set from the service at once rather than waiting for the next state
            // change.
            mPlayPauseButton.setImageResource(mService.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reached only when the connection is lost unexpectedly; the reference is dropped so
            // no call reaches a dead service.
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        String folderPath = getIntent().getStringExtra("folderPath");
        if (!TextUtils.isEmpty(folderPath)) {
            // Example: a path decoding to "/Musique/Album" splits into "", "Musique" and "Album",
            // and "Album" becomes the title.
            String[] pathParts = TextUtils.split(new String(Base64.decode(folderPath, Base64.NO_WRAP)), "/");
            if (pathParts.length > 0) {
                setTitle(pathParts[pathParts.length - 1]);
            }
        }

        mTitle = findViewById(R.id.title);
        mPlaylist = findViewById(R.id.playlist);
        // Single choice lets the track playing be shown as the one checked row.
        mPlaylist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position is sent as the index to jump to, so the rows must be
                // in the order the service reported them.
                sendAction(MusicPlayerService.ACTION_JUMP, position);
            }
        });

        mSeekBar = findViewById(R.id.seek_bar);
        // The bar runs from 0 to 100, and the position sent when the drag ends is on this scale.
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                Intent intent = new Intent(getApplicationContext(), MusicPlayerService.class);
                intent.setAction(MusicPlayerService.ACTION_SEEK);
                intent.putExtra("position", seekBar.getProgress());
                // Only releasing the thumb sends a seek, once per drag; movements during the drag
                // send nothing.
                startService(intent);
            }
        });

        mPlayPauseButton = findViewById(R.id.play_pause);
        mLoopButton = findViewById(R.id.loop);
        mShuffleButton = findViewById(R.id.shuffle);
        setActionButton(mPlayPauseButton, MusicPlayerService.ACTION_PLAY_PAUSE);
        setActionButton(findViewById(R.id.previous), MusicPlayerService.ACTION_PREVIOUS);
        setActionButton(findViewById(R.id.next), MusicPlayerService.ACTION_NEXT);
        setActionButton(mLoopButton, MusicPlayerService.ACTION_TOGGLE_LOOP);
        setActionButton(mShuffleButton, MusicPlayerService.ACTION_TOGGLE_SHUFFLE);
        setActionButton(findViewById(R.id.stop), MusicPlayerService.ACTION_STOP_SERVICE);
    }

    public final void setActionButton(View button, final String action) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons pass -1, so their intents carry no index.
                sendAction(action, -1);
            }
        });
    }

    /**
     * An index of -1 sends none.
     */
    public final void sendAction(String action, int index) {
        Intent intent = new Intent(getApplicationContext(), MusicPlayerService.class);
        intent.setAction(action);
        if (index >= 0) {
            intent.putExtra("index", index);
        }
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(getApplicationContext(), MusicPlayerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mService != null) {
            // The listener is removed before unbinding so the service stops calling into a screen
            // that is no longer started.
            mService.removeListener(this);
            mService = null;
        }
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.music_player, menu);
        GoogleCastManager.getInstance(getApplicationContext()).setMediaRouteMenuItem(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public void onPlayerSettingsChange(boolean loop, boolean shuffle) {
        mLoopButton.setActivated(loop);
        // A toggle that is off is dimmed to 40% opacity; one that is on is fully opaque.
        mLoopButton.setAlpha(loop ? 1f : 0.4f);
        mShuffleButton.setActivated(shuffle);
        mShuffleButton.setAlpha(shuffle ? 1f : 0.4f);
    }

    @Override
    public void onMediaStateChanged(MediaPlayer mediaPlayer, MusicPlayerService.PlayerState state) {
        switch (state) {
            case playing:
                mPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                break;
            case loading:
            case paused:
                // While loading, the button offers play, just as when paused.
                mPlayPauseButton.setImageResource(android.R.drawable.ic_media_play);
                break;
            case stopped:
                // A stopped service closes the player screen.
                finish();
                break;
        }
    }

    @Override
    public void onMediaChanged(MediaPlayer mediaPlayer, EvlevelFile selectedMusic, int currentMediaIndex) {
        mTitle.setText(selectedMusic.name);
        // The playlist may not be loaded yet (count 0), and then no row is checked;
        // onMediaListLoaded checks the row once the list arrives.
        if (currentMediaIndex < mPlaylist.getCount()) {
            mPlaylist.setItemChecked(currentMediaIndex, true);
        }
        // A new track starts with the bar at zero.
        mSeekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(int progress, int bufferProgress) {
        if (!mSeeking) {
            mSeekBar.setProgress(progress);
        }
        // Buffered progress keeps updating even while the user drags.
        mSeekBar.setSecondaryProgress(bufferProgress);
    }

    @Override
    public void onMediaListLoaded(ArrayList<EvlevelFile> files) {
        // The adapter shows each file's toString() from a copy of the list.
        mPlaylist.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<>(files)));
        // Checks the current track once the list arrives, which onMediaChanged cannot do while the
        // list is still empty.
        if (mService != null && mService.getCurrentIndex() < files.size()) {
            mPlaylist.setItemChecked(mService.getCurrentIndex(), true);
        }
    }
}
