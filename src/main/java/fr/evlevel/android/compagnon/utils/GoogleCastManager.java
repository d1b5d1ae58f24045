/*
 * Wraps the Cast framework for the app: a shared manager gets the Cast context and its session
 * manager, registers a session listener, and tracks whether playback runs locally or on a
 * receiver. Session callbacks set that location and attach a remote media listener, which forwards
 * player status to one registered GoogleCastListener. The cast, seek and toggle methods all reach
 * the receiver through the current session's remote media client, so a session must be connected
 * first. teardown ends the session, unhooks the listener and drops the session manager, which
 * getInstance then rebuilds through initCast.
 */
package fr.evlevel.android.compagnon.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import fr.evlevel.android.fbxosapi.entity.EvlevelFile;

import java.util.List;

public class GoogleCastManager {

    /**
     * LOCAL is the default; REMOTE is set only once a cast session has started or resumed.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Shared by every caller of getInstance; the Context given when it is first created is kept
     * for the life of the instance.
     */
    public static GoogleCastManager instance;
    public Context mContext;
    public CastContext mCastContext;
    public SessionManager mCastSessionManager;
    /**
     * Only one listener is held; setting another replaces it, and stopCast clears it so callbacks
     * stop reaching the caller.
     */
    public GoogleCastListener mListener;
    public PlaybackLocation mLocation = PlaybackLocation.LOCAL;
    public MenuItem mMediaRouteMenuItem;

    /**
     * Creates the manager on the first call; later calls ignore the given context and return the
     * same instance, re-running initCast only when teardown has cleared the session manager.
     */
    public static GoogleCastManager getInstance(Context context) {

        if (instance == null) {
            instance = new GoogleCastManager(context);
        } else if (instance.mCastSessionManager == null) {
            // the session manager is released on teardown, set it up again
            instance.initCast();
        }

        return instance;
    }

    public GoogleCastManager(Context context) {
        mContext = context;
        initCast();
    }

    public void setGoogleCastListener(GoogleCastListener listener) {
        mListener = listener;
    }

    /**
     * The listener is detached first, then the session is ended only when playback is on the
     * receiver; while LOCAL, the session manager stays set and registered.
     */
    public void stopCast() {
        mListener = null;
        if (mLocation == PlaybackLocation.REMOTE) {
            teardown();
        }
    }

    /**
     * Adds mSessionManagerListener each time it runs; getInstance calls it again only after
     * teardown has removed that registration and nulled the manager.
     */
    public void initCast() {

        mCastContext = CastContext.getSharedInstance(mContext);
        mCastSessionManager = mCastContext.getSessionManager();
        mCastSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);

    }

    public final void teardown() {
        FbxLog.d("CAST", "teardown");
        // The location is reset before the session is ended, so it already reads LOCAL when the
        // framework's ending callbacks arrive.
        mLocation = PlaybackLocation.LOCAL;

        // Passing true asks the framework to stop the receiver application as well as
        // disconnecting.
        mCastSessionManager.endCurrentSession(true);
        mCastSessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        // getInstance checks for this null to know that initCast must run again; the methods below
        // that read the manager need that to have happened first.
        mCastSessionManager = null;
    }

    /**
     * position is the start offset in milliseconds passed to load with autoplay on; for example,
     * 30000 starts the track 30 seconds in.
     */
    public void castMusic(String url, String title, long position) {

        MediaMetadata musicMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        musicMetadata.putString(MediaMetadata.KEY_TITLE, title);

        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType("audio/mp3")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(musicMetadata)
                .build();

        RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
        remoteMediaClient.load(mediaInfo, true, position);

    }

    public void castImage(String url, EvlevelFile file) {

        MediaMetadata imageMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
        imageMetadata.putString(MediaMetadata.KEY_TITLE, file.name);

        // The media URL is the base url with the file name appended directly, so url must already
        // end with any separator the server expects.
        MediaInfo mediaInfo = new MediaInfo.Builder(url + file.name)
                .setContentType(file.mimetype)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(imageMetadata)
                .build();

        RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
        // Loads with the library's default autoplay and start position, unlike castMusic, which
        // sets both.
        remoteMediaClient.load(mediaInfo);
    }

    /**
     * progress is a fraction of the stream length: with a duration of 200000 ms, 0.25f seeks to
     * 50000 ms. Values outside 0 to 1 are passed on unchanged.
     */
    public void seekCast(float progress) {
        RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
        remoteMediaClient.seek((long) (remoteMediaClient.getStreamDuration() * progress));
    }

    public void toggleCast() {
        RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
        remoteMediaClient.togglePlayback();
    }

    public void setMediaRouteMenuItem(Menu menu, int menuItemId) {
        // The returned item is kept so the Cast button can be reached later; the menu must already
        // contain an item with menuItemId.
        mMediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(mContext, menu,
                menuItemId);
    }

    public PlaybackLocation getPlaybackLocation() {
        return mLocation;
    }

    public void updateCastStatus() {

    }

    /**
     * Reads the receiver's latest status as held by the remote media client; it can be null before
     * any media has loaded.
     */
    public MediaStatus getCastMediaStatus() {
        return mCastSessionManager.getCurrentCastSession().getRemoteMediaClient().getMediaStatus();
    }

    public RemoteMediaClient.Listener mRemoteMediaListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            // No session is left once it has ended or the manager was torn down.
            CastSession session = mCastSessionManager != null ? mCastSessionManager.getCurrentCastSession() : null;
            if (session == null) {
                return;
            }
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            MediaStatus status = remoteMediaClient.getMediaStatus();

            FbxLog.d("CAST", "onStatusUpdated");

            // Status is forwarded only when both a listener and a status exist; otherwise the
            // update is only logged.
            if (mListener != null && status != null) {

                FbxLog.d("CAST", "---> " + status.getPlayerState());

                mListener.onCastStatusUpdated(status);
            }

        }

        // Only onStatusUpdated does any work; these remaining callbacks are left empty.
        @Override
        public void onMetadataUpdated() {

        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    };

    /**
     * It is final and created once, so the same object that initCast adds is the one teardown
     * removes.
     */
    public final SessionManagerListener<CastSession> mSessionManagerListener =
            new SessionManagerListener<CastSession>() {

                @Override
                public void onSessionEnded(CastSession session, int error) {
                    FbxLog.d("CAST", "onSessionEnded");
                }

                @Override
                public void onSessionResumed(CastSession session, boolean wasSuspended) {
                    FbxLog.d("CAST", "onSessionResumed");

                    // A resumed session plays on the receiver as a started one does.
                    session.getRemoteMediaClient().addListener(mRemoteMediaListener);
                    mLocation = PlaybackLocation.REMOTE;
                }

                @Override
                public void onSessionResumeFailed(CastSession session, int error) {
                    FbxLog.d("CAST", "onSessionResumeFailed");
                }

                @Override
                public void onSessionSuspended(CastSession session, int reason) {
                    FbxLog.d("CAST", "onSessionSuspended");
                }

                @Override
                public void onSessionStarted(CastSession session, String sessionId) {

                    FbxLog.d("CAST", "onSessionStarted");

                    // The listener hears of the connection before the location flips to REMOTE, so
                    // getPlaybackLocation still returns LOCAL during this callback.
                    if (mListener != null) {
                        mListener.onMediaChannelConnected();
                    }
                    // From here on, receiver status updates reach mRemoteMediaListener.
                    session.getRemoteMediaClient().addListener(mRemoteMediaListener);
                    mLocation = PlaybackLocation.REMOTE;

                }

                @Override
                public void onSessionStarting(CastSession session) {
                    FbxLog.d("CAST", "onSessionStarting");

                    // onCastStarted fires while the session is still connecting, before
                    // onMediaChannelConnected.
                    if (mListener != null) {
                        mListener.onCastStarted();
                    }

                }

                @Override
                public void onSessionStartFailed(CastSession session, int error) {
                    FbxLog.d("CAST", "onSessionStartFailed");
                }

                @Override
                public void onSessionEnding(CastSession session) {
                    FbxLog.d("CAST", "onSessionEnding");

                    // The location returns to LOCAL however the session ends, whether through
                    // teardown or from the Cast button.
                    mLocation = PlaybackLocation.LOCAL;

                }

                @Override
                public void onSessionResuming(CastSession session, String sessionId) {
                    FbxLog.d("CAST", "onSessionResuming");
                }


            };

    /**
     * Supplies the framework's options when the Cast context is first built; the receiver
     * application id is fixed here.
     */
    public static class CastOptionsProvider implements OptionsProvider {

        @Override
        public CastOptions getCastOptions(Context context) {

            return new CastOptions.Builder()
                    .setReceiverApplicationId("CC1AD845")
                    .build();
        }

        @Override
        public List<SessionProvider> getAdditionalSessionProviders(Context context) {
            return null;
        }
    }

    /**
     * Implemented by the caller set through setGoogleCastListener; in order, onCastStarted comes
     * while connecting, onMediaChannelConnected once the session starts, then onCastStatusUpdated
     * for each non-null receiver status.
     */
    public interface GoogleCastListener {
        void onMediaChannelConnected();
        void onCastStatusUpdated(MediaStatus status);
        void onCastStarted();
    }

}
