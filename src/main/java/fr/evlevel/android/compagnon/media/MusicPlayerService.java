/*
 * Plays a playlist of EvlevelFile entries either on a local MediaPlayer or on a Cast receiver,
 * choosing between them on each call from GoogleCastManager's playback location, and keeps a
 * foreground notification with playback controls. Commands arrive as intents in onStartCommand,
 * from the notification's pending intents or from other components. Bound clients reach the
 * instance through ServiceBinder and register OnMediaStateChangeListener callbacks. Loading a
 * track first asks the server API for a share link that expires after one hour, then plays its
 * URL; the link's token is kept so the link can be deleted when the track changes or the service
 * stops. A Ticker handler polls progress every 500 ms locally, or every 1500 ms when casting, and
 * forwards it to listeners.
 */
package fr.evlevel.android.compagnon.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.cast.MediaStatus;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.GoogleCastManager;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCall;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.entity.ShareLink;
import fr.evlevel.android.fbxosapi.requestdata.ShareLinkData;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MusicPlayerService extends Service {

    /**
     * The same id is used to create the channel in onCreate and to build every notification in
     * showNotification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = MusicPlayerService.class.getSimpleName();

    /**
     * Created on the first local playback in play(String, EvlevelFile) and set back to null by
     * stopService, which is why most methods check it for null.
     */
    public MediaPlayer mMediaPlayer;
    /**
     * Set right after prepareAsync and cleared in onPrepared and in stopService; play() checks it
     * to reset a player whose preparation is still running.
     */
    public boolean mPreparing;
    /**
     * Set in onPrepared; it gates stop() in stopService, resuming on audio focus gain, and
     * isPaused.
     */
    public boolean mPrepared;

    /**
     * Only message code 0 is used; removing it before sending again keeps a single polling chain
     * running.
     */
    public Ticker mTicker = new Ticker(this);
    public boolean mLoop;
    public boolean mShuffle;
    /**
     * The request for the current track's share link, replaced on every loadMusic call and
     * cancelled on stop.
     */
    public FbxCall<ShareLink> mShareLinkTask;
    /**
     * Token of the last share link created, or null once it has been deleted.
     */
    public String mTempShareLinkToken;
    /**
     * Last buffering percentage (0 to 100) reported by the local player, reset to 0 for each
     * track; casting always reports 0 instead.
     */
    public int mBufferProgress;

    public ArrayList<MusicPlayerService.OnMediaStateChangeListener> mMediaStateChangeListeners = new ArrayList<>();
    public ArrayList<EvlevelFile> mFiles = new ArrayList<>();
    /**
     * previous() and next() may leave this out of range for a moment; loadMusic clamps it before
     * it is used to read mFiles.
     */
    public int mCurrentIndex;

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist from API 26 on, and the channel must exist before a
        // notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.notification_channel_music_player);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but getService always returns this same instance, so
        // clients call its public methods directly.
        return new ServiceBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent with no action is ignored, and only the actions listed below
        // are acted on.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_STOP_SERVICE:
                    stopService();
                    break;
                case ACTION_TOGGLE_LOOP:
                    mLoop = !mLoop;
                    notifyOptionsChanged();
                    break;
                case ACTION_TOGGLE_SHUFFLE:
                    mShuffle = !mShuffle;
                    notifyOptionsChanged();
                    break;
                case ACTION_PREVIOUS:
                    previous();
                    break;
                case ACTION_PLAY_PAUSE:
                    // On pause, stopForeground(false) leaves the notification visible while
                    // letting the service leave the foreground. On resume, showNotification calls
                    // startForeground again.
                    if (isPlaying()) {
                        pause();
                        stopForeground(false);
                    } else {
                        play();
                        showNotification();
                    }
                    break;
                case ACTION_NEXT:
                    next();
                    break;
                case ACTION_SEEK:
                    if (mMediaPlayer != null) {
                        // The extra is a percentage from 0 to 100, which seek converts into a
                        // position.
                        int position = intent.getIntExtra("position", 0);
                        FbxLog.d("TEST", "Seek to " + position);
                        seek(position);
                    }
                    break;
                case ACTION_JUMP:
                    // Without an "index" extra the current track is reloaded; the Cast listener
                    // sends exactly such an intent.
                    int index = intent.getIntExtra("index", mCurrentIndex);
                    loadMusic(index);
                    break;
                case ACTION_LOAD_PLAYLIST:
                    // The playlist is replaced in full. The index is stored before loadMusic,
                    // which may clamp it, and listeners receive the new list only after loading
                    // has started.
                    ArrayList<EvlevelFile> files = intent.getParcelableArrayListExtra("files");
                    mCurrentIndex = intent.getIntExtra("index", 0);
                    mFiles.clear();
                    mFiles.addAll(files);
                    loadMusic(mCurrentIndex);
                    notifyMediaListChange();
                    initCast();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Installs a listener on the shared GoogleCastManager instance; it is installed again on every
     * playlist load.
     */
    public final void initCast() {
        GoogleCastManager.getInstance(getApplicationContext()).setGoogleCastListener(new GoogleCastManager.GoogleCastListener() {
            @Override
            public void onCastStarted() {
            }

            @Override
            public void onMediaChannelConnected() {
                // Sends ACTION_JUMP with no index through onStartCommand, so the current track is
                // loaded again and, with playback now remote, its URL is handed to the receiver.
                Intent intent = new Intent(getApplicationContext(), MusicPlayerService.class);
                intent.setAction(ACTION_JUMP);
                startService(intent);
            }

            @Override
            public void onCastStatusUpdated(MediaStatus mediaStatus) {
                // Every receiver state other than playing, including idle and buffering, is
                // reported to listeners as paused.
                boolean isPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
                FbxLog.d("CAST", "remote media player status updated : isplaying ? " + isPlaying);
                if (isPlaying) {
                    notifyStateChanged(PlayerState.playing);
                } else {
                    notifyStateChanged(PlayerState.paused);
                }
                // When the receiver has finished a track, playback advances just as onCompletion
                // does for the local player.
                if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                    next();
                }
            }
        });
    }

    /**
     * The value is a percentage. For example, with a 200000 ms track and value 25, the local
     * player seeks to 50000 ms, while the receiver gets the fraction 0.25. The local branch needs
     * mMediaPlayer to be non-null; ACTION_SEEK checks this before calling.
     */
    public final void seek(int value) {
        GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());
        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            mMediaPlayer.seekTo((int) (mMediaPlayer.getDuration() * value / 100f));
        } else {
            googleCastManager.seekCast(value / 100f);
        }
    }

    /**
     * The steps run in order: stop polling, release the player, stop casting, cancel the pending
     * link request, delete the current link, remove the notification, stop the service, and tell
     * listeners. The stopped event is sent before listeners are cleared and before mMediaPlayer is
     * set to null, because notifyStateChanged does nothing when there is no player.
     */
    public final void stopService() {
        mTicker.removeMessages(0);

        // A player still preparing is released without stop(), which it does not accept, so its
        // preparation never ends in playback.
        if (mMediaPlayer != null) {
            if (mPrepared) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();

            mPrepared = false;
            mPreparing = false;
        }

        GoogleCastManager.getInstance(getApplicationContext()).stopCast();

        if (mShareLinkTask != null) {
            mShareLinkTask.cancel();
        }

        deleteTempShareLink();

        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
        notifyStateChanged(PlayerState.stopped);
        clearListeners();
        // The released player is dropped, so a playlist loaded later creates a new one.
        mMediaPlayer = null;
    }

    /**
     * From the first track this gives -1, which loadMusic clamps to 0, so the first track
     * restarts; shuffle is not taken into account.
     */
    public final void previous() {
        loadMusic(--mCurrentIndex);
    }


    public final void next() {
        if (mShuffle) {
            // The result is from 0 to size - 1. For example, with 5 files and a random value of
            // 0.73, 3.65 truncates to 3. The current track can be picked again.
            loadMusic((int) (Math.random() * mFiles.size()));
        } else {
            // On the last track the index becomes size, which loadMusic either wraps to 0 when
            // looping or treats as the end and stops the service.
            loadMusic(++mCurrentIndex);
        }
    }

    public final void pause() {
        // Locally, pausing also gives up audio focus. When casting, toggleCast is called only
        // while the receiver reports playing.
        final GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());
        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.abandonAudioFocus(mAudioFocusListener);
        } else {
            MediaStatus mediaStatus = googleCastManager.getCastMediaStatus();
            if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                googleCastManager.toggleCast();
            }
        }

        // The notification is rebuilt so the play/pause icon follows the new state.
        showNotification();
        notifyStateChanged(PlayerState.paused);
    }


    public final void play() {
        final GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());
        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // From now on, focus changes go to mAudioFocusListener, which may pause, duck, resume
            // or stop playback.
            audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            MediaStatus mediaStatus = googleCastManager.getCastMediaStatus();
            if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
                googleCastManager.toggleCast();
            }
        }

        showNotification();
        notifyStateChanged(PlayerState.playing);
    }

    /**
     * The index is clamped first. For example, with 3 files, index 3 wraps to 0 when mLoop is set
     * and otherwise stops the service, while index -1 becomes 0. The share link is then requested
     * asynchronously and playback starts only in its onSuccess; the rest of this method stops the
     * old sound and reports loading in the meantime.
     */
    public final void loadMusic(int index) {
        if (mFiles.size() == 0) {
            stopService();
            return;
        }

        FbxLog.d("PLAYER", "load music " + index);

        // Stored before the range check so that the branches below can override it.
        mCurrentIndex = index;

        if (index >= mFiles.size()) {
            if (mLoop) {
                mCurrentIndex = 0;
            } else {
                stopService();
                return;
            }
        } else if (index < 0) {
            mCurrentIndex = 0;
        }

        final EvlevelFile file = mFiles.get(mCurrentIndex);

        // Listeners hear about the new track before its URL is known; this does nothing while
        // there is no local player yet, as on the first track.
        notifyMediaChanged(mCurrentIndex);

        deleteTempShareLink();

        // Create share link to allow sending file URL to the Media Player.
        if (mShareLinkTask != null) {
            // mShareLinkTask is replaced by the new request, so it always refers to the latest
            // track.
            mShareLinkTask.cancel();
        }

        // The expiry is in seconds, one hour ahead. For example, a time of 5000000 ms gives 5000 +
        // 3600 = 8600.
        long expiration = System.currentTimeMillis() / 1000 + 60 * 60;
        mShareLinkTask = EvlevelOsService.Factory.getInstance().createShareLink(new ShareLinkData(file.path, expiration));
        mShareLinkTask.enqueue(new FbxCallback<ShareLink>() {
            @Override
            public void onSuccess(ShareLink result) {
                // Keeping the token lets the link be deleted on the next load, on completion or on
                // stop.
                mTempShareLinkToken = result.token;

                play(result.fullurl, file);
            }

            @Override
            public void onFailure(ApiException error) {
                // A failed link skips to the next track; if every link fails, this walks to the
                // end of the list and stops, unless loop or shuffle is on.
                next();
            }
        });

        // Only a playing player is stopped here; the reset in play() handles a player that is
        // paused or still preparing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        mBufferProgress = 0;
        // Restarting the chain makes sure a second chain never runs beside it.
        mTicker.removeMessages(0);
        mTicker.sendEmptyMessage(0);
        showNotification();

        notifyStateChanged(PlayerState.loading);
    }

    /**
     * Locally, the player is built once with its listeners, reset if it already holds a source,
     * and then prepared asynchronously so that onPrepared starts it. When casting, the URL goes to
     * the receiver, starting at position 0.
     */
    public final void play(String fileUrl, EvlevelFile file) {
        GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());

        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            try {
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mPrepared = true;
                            mPreparing = false;
                            // Playback starts as soon as preparation ends, without any call to
                            // play().
                            mp.start();
                            showNotification();
                            notifyStateChanged(PlayerState.playing);
                            // This repeats the change notice from loadMusic, which was skipped
                            // when the player did not exist yet.
                            notifyMediaChanged(mCurrentIndex);
                        }
                    });

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            FbxLog.d("TEST", "COMPLETION");

                            // The link is deleted as soon as the track ends. The clear-on-delete
                            // token makes the later call from loadMusic do nothing.
                            deleteTempShareLink();

                            next();
                        }
                    });

                    mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            // Listeners are told only when the percentage actually changes.
                            if (mBufferProgress != percent) {
                                mBufferProgress = percent;
                                notifyProgressChanged();
                            }
                        }
                    });
                }

                // MediaPlayer accepts setDataSource only in the idle state, so a player that
                // already has a source, whether prepared or still preparing, is reset first.
                if (mPrepared || mPreparing) {
                    mMediaPlayer.reset();

                    mPrepared = false;
                }

                mMediaPlayer.setDataSource(fileUrl);
                mMediaPlayer.prepareAsync();
                // The flag is cleared again by onPrepared or by stopService.
                mPreparing = true;

                showNotification();
            } catch (IOException e) {
                e.printStackTrace();
                // As when the share link fails, the track is skipped.
                next();
            }
        } else {
            showNotification();
            notifyMediaChanged(mCurrentIndex);
            // Position 0L starts the track from its beginning on the receiver.
            googleCastManager.castMusic(fileUrl, file.name, 0L);
        }
    }

    public final void deleteTempShareLink() {
        if (mTempShareLinkToken != null) {
            // The delete request is sent with no callback, and the token is cleared whatever the
            // outcome, so the deletion is not retried.
            EvlevelOsService.Factory.getInstance().deleteShareLink(mTempShareLinkToken).enqueue(null);
            mTempShareLinkToken = null;
        }
    }

    /**
     * Nothing is shown when the index is outside the list, for example when the list is empty. The
     * compact view has play/pause and next; the expanded view also has close and previous. Each
     * call replaces the notification that has the same id.
     */
    public final void showNotification() {
        if (mCurrentIndex >= 0 && mCurrentIndex < mFiles.size()) {
            EvlevelFile selectedMusic = mFiles.get(mCurrentIndex);

            // The icon follows the local player's state only.
            boolean playing = mMediaPlayer != null && mMediaPlayer.isPlaying();

            Intent intentClose = new Intent(getApplicationContext(), getClass());
            intentClose.setAction(ACTION_STOP_SERVICE);
            // All four pending intents share request code 451; PendingIntent matching compares
            // intent actions, so they stay distinct. FLAG_CANCEL_CURRENT replaces the earlier
            // intent each time the notification is rebuilt.
            PendingIntent pendingClose = PendingIntent.getService(getApplicationContext(), 451, intentClose, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent intentPlayPause = new Intent(getApplicationContext(), getClass());
            intentPlayPause.setAction(ACTION_PLAY_PAUSE);
            PendingIntent pendingPlayPause = PendingIntent.getService(getApplicationContext(), 451, intentPlayPause, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent intentNext = new Intent(getApplicationContext(), getClass());
            intentNext.setAction(ACTION_NEXT);
            PendingIntent pendingNext = PendingIntent.getService(getApplicationContext(), 451, intentNext, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent intentPrevious = new Intent(getApplicationContext(), getClass());
            intentPrevious.setAction(ACTION_PREVIOUS);
            PendingIntent pendingPrevious = PendingIntent.getService(getApplicationContext(), 451, intentPrevious, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_stat_music_player);

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_music_player);
            builder.setContent(contentView);

            contentView.setTextViewText(R.id.title, selectedMusic.name);
            contentView.setImageViewResource(R.id.play_pause, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            contentView.setOnClickPendingIntent(R.id.play_pause, pendingPlayPause);
            contentView.setOnClickPendingIntent(R.id.next, pendingNext);
            Intent contentIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
            // Tapping the body of the notification opens MusicPlayerActivity.
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 452, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Notification notification = builder.build();

            RemoteViews largeContentView = new RemoteViews(getPackageName(), R.layout.notification_music_player_large);
            largeContentView.setTextViewText(R.id.title, selectedMusic.name);
            // The expanded layout is set on the built Notification rather than through the
            // builder.
            notification.bigContentView = largeContentView;

            largeContentView.setOnClickPendingIntent(R.id.close, pendingClose);
            largeContentView.setImageViewResource(R.id.play_pause, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            largeContentView.setOnClickPendingIntent(R.id.play_pause, pendingPlayPause);
            largeContentView.setOnClickPendingIntent(R.id.previous, pendingPrevious);
            largeContentView.setOnClickPendingIntent(R.id.next, pendingNext);

            // startForeground requires a non-zero id; the resource id R.id.music_player serves as
            // that id.
            startForeground(R.id.music_player, notification);
        }
    }

    /**
     * A new listener gets the current state at once, in this order: loop and shuffle settings, the
     * current track if the local player is playing, and the list if it is not empty.
     */
    public void addListener(MusicPlayerService.OnMediaStateChangeListener listener) {
        mMediaStateChangeListeners.add(listener);
        listener.onPlayerSettingsChange(mLoop, mShuffle);
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            listener.onMediaChanged(mMediaPlayer, mFiles.get(mCurrentIndex), mCurrentIndex);
        }
        if (mFiles != null && mFiles.size() > 0) {
            listener.onMediaListLoaded(mFiles);
        }
    }

    public void removeListener(MusicPlayerService.OnMediaStateChangeListener listener) {
        mMediaStateChangeListeners.remove(listener);
    }

    /**
     * Called from stopService, so bound clients have to register again after a stop.
     */
    public void clearListeners() {
        mMediaStateChangeListeners.clear();
    }

    /**
     * Nothing is sent while mMediaPlayer is null: before the first local track, after a stop, or
     * during a cast-only session.
     */
    public final void notifyStateChanged(PlayerState state) {
        if (mMediaPlayer != null) {
            for (OnMediaStateChangeListener listener : mMediaStateChangeListeners) {
                listener.onMediaStateChanged(mMediaPlayer, state);
            }
        }
    }

    public final void notifyMediaChanged(int index) {
        if (mMediaPlayer != null) {
            for (OnMediaStateChangeListener listener : mMediaStateChangeListeners) {
                // The index must be within mFiles; loadMusic and onPrepared pass the already
                // clamped mCurrentIndex.
                listener.onMediaChanged(mMediaPlayer, mFiles.get(index), index);
            }
        }
    }

    /**
     * Locally, progress is position * 100 / duration. For example, 30000 ms of a 120000 ms track
     * gives 25. The check for a duration greater than 0 skips the case where the length is not
     * known.
     */
    public final void notifyProgressChanged() {
        GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());
        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                for (OnMediaStateChangeListener listener : mMediaStateChangeListeners) {
                    if (mMediaPlayer.getDuration() > 0) {
                        listener.onProgressChanged(mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration(), mBufferProgress);
                    }
                }
            }
        } else {
            MediaStatus mediaStatus = googleCastManager.getCastMediaStatus();
            if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                // The receiver's position and duration are in milliseconds; the buffer value sent
                // is always 0.
                long duration = mediaStatus.getMediaInfo().getStreamDuration();
                long position = mediaStatus.getStreamPosition();
                for (OnMediaStateChangeListener listener : mMediaStateChangeListeners) {
                    // This is long arithmetic. For example, 45000 * 100 / 180000 = 25.
                    listener.onProgressChanged((int) (position * 100 / duration), 0);
                }

                // The receiver is asked for a fresh status, which the next tick reads.
                googleCastManager.updateCastStatus();
            }
        }
    }

    public final void notifyOptionsChanged() {
        for (OnMediaStateChangeListener listener : mMediaStateChangeListeners) {
            listener.onPlayerSettingsChange(mLoop, mShuffle);
        }
    }

    public final void notifyMediaListChange() {
        for (OnMediaStateChangeListener listener : mMediaStateChangeListeners) {
            listener.onMediaListLoaded(mFiles);
        }
    }

    /**
     * isPlaying and isPaused can both be false, for example while loading, while preparing, or
     * after a stop.
     */
    public boolean isPlaying() {
        GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());
        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        } else {
            MediaStatus mediaStatus = googleCastManager.getCastMediaStatus();
            return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        }
    }

    public boolean isPaused() {
        GoogleCastManager googleCastManager = GoogleCastManager.getInstance(getApplicationContext());
        if (googleCastManager.getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL) {
            // mPrepared keeps a player that is still preparing from counting as paused.
            return mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying();
        } else {
            MediaStatus mediaStatus = googleCastManager.getCastMediaStatus();
            return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
        }
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Holding the service only through a WeakReference means queued messages do not keep it
     * reachable; once the reference is cleared, no further message is sent and the chain ends.
     */
    public static class Ticker extends Handler {
        public WeakReference<MusicPlayerService> mService;

        public Ticker(MusicPlayerService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicPlayerService service = mService.get();

            if (service != null) {
                service.notifyProgressChanged();

                // The location is checked again on every tick, so switching between local and cast
                // playback changes the polling rate on the next tick.
                sendEmptyMessageDelayed(0, GoogleCastManager.getInstance(service.getApplicationContext()).getPlaybackLocation() == GoogleCastManager.PlaybackLocation.LOCAL ? 500 : 1500);
            }
        }
    }

    /**
     * Extras read by onStartCommand: "position" (a percentage) for ACTION_SEEK, "index" for
     * ACTION_JUMP, and "files" and "index" for ACTION_LOAD_PLAYLIST.
     */
    public static final String ACTION_STOP_SERVICE = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_STOP_SERVICE";
    public static final String ACTION_PLAY_PAUSE = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_PLAY_PAUSE";
    public static final String ACTION_PREVIOUS = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_NEXT";
    public static final String ACTION_SEEK = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_SEEK";
    public static final String ACTION_TOGGLE_LOOP = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_TOGGLE_LOOP";
    public static final String ACTION_TOGGLE_SHUFFLE = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_TOGGLE_SHUFFLE";
    public static final String ACTION_LOAD_PLAYLIST = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_LOAD_PLAYLIST";
    public static final String ACTION_JUMP = "fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_JUMP";

    /**
     * Progress values are percentages from 0 to 100; the mediaPlayer arguments are the service's
     * local player.
     */
    public interface OnMediaStateChangeListener {
        void onPlayerSettingsChange(boolean loop, boolean shuffle);

        void onMediaStateChanged(MediaPlayer mediaPlayer, PlayerState state);

        void onMediaChanged(MediaPlayer mediaPlayer, EvlevelFile selectedMusic, int currentMediaIndex);

        void onProgressChanged(int progress, int bufferProgress);

        void onMediaListLoaded(ArrayList<EvlevelFile> files);
    }

    /**
     * Returns the enclosing instance directly, so it only works for clients in the same process.
     */
    public class ServiceBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    /**
     * loading comes from loadMusic; playing and paused come from play, pause, onPrepared and cast
     * status updates; stopped comes from stopService.
     */
    public enum PlayerState {
        loading,
        playing,
        paused,
        stopped
    }

    public AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            FbxLog.d("PLAYER", "Audiofocus change : " + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // Every kind of focus gain resumes a prepared, non-playing player and restores
                // full volume.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    // resume playback, once the track is prepared
                    if (mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    if (mMediaPlayer != null) {
                        // This undoes the 0.5 volume set when focus was lost with ducking allowed.
                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time. stop playback and release media player
                    stopService();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time: pause playback without releasing the media player
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        // The player stays prepared, so the next focus gain can restart it.
                        mMediaPlayer.pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        // Both channels are set to half volume until focus is gained again.
                        mMediaPlayer.setVolume(0.5f, 0.5f);
                    }
                    break;
            }
        }
    };
}
