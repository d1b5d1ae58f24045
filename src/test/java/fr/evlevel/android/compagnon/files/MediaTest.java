/*
 * Opens media from FileBrowserActivity against PairedBox's box. A tapped image starts
 * ImageViewerActivity; a tapped audio file starts MusicPlayerActivity and MusicPlayerService.
 * viewer() takes the next started activity, builds it from its intent and waits for the pager's
 * adapter. The player tests set ShadowMediaPlayer's media info for track duration and preparation
 * delay, get the running service through services.get and drive it through its focus listener and
 * notification actions. send() plays a notification button by starting the service with that
 * action, then running services.
 */
package fr.evlevel.android.compagnon.files;

import static fr.evlevel.android.compagnon.files.Screens.click;
import static fr.evlevel.android.compagnon.files.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.media.ImageViewerActivity;
import fr.evlevel.android.compagnon.media.MusicPlayerActivity;
import fr.evlevel.android.compagnon.media.MusicPlayerService;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;

/**
 * A folder's images in the viewer, its audio files in the music player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String ROOT = "/Disque dur";

    private Box box;
    private FileBrowserActivity activity;
    private final Screens.Services services = new Screens.Services();

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        activity = Screens.openBrowser();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Each image test has three images beside notes.txt, so a pager of 3 also shows the text file
     * left out.
     */
    private ImageViewerActivity viewer(String title) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        Wait.until(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(title, viewer.getTitle().toString());
        return viewer;
    }

    @Test
    public void showsTheFolderImagesFromTheOneTappedInTheSortShown() {
        box.files.put(ROOT + "/Photos/a.jpg", new byte[1]);
        box.files.put(ROOT + "/Photos/b.png", new byte[3]);
        box.files.put(ROOT + "/Photos/notes.txt", new byte[4]);
        box.files.put(ROOT + "/Photos/c.jpg", new byte[2]);
        FileListFragment photos = open(activity, "Disque dur", "Photos");
        click(photos.getListView(), "b.png");
        // In name order a.jpg, b.png, c.jpg, the tapped b.png is page 1.
        assertEquals(1, ((ViewPager) viewer("b.png").findViewById(R.id.pager)).getCurrentItem());

        // By size: b.png, c.jpg, a.jpg; the viewer follows that order.
        photos.mSplitBar.getMenu().performIdentifierAction(R.id.menu_sort_size, 0);
        click(photos.getListView(), "c.jpg");
        ImageViewerActivity sorted = viewer("c.jpg");
        ((ViewPager) sorted.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("a.jpg", sorted.getTitle().toString());
    }

    @Test
    public void playsTheFolderAndSkipsToTheNextTrack() {
        // MediaInfo takes a duration and a preparation delay: 180000 ms, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        box.files.put(ROOT + "/Musique/a.mp3", new byte[]{1});
        box.files.put(ROOT + "/Musique/b.mp3", new byte[]{2});
        click(open(activity, "Disque dur", "Musique").getListView(), "a.mp3");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), intent.getComponent().getClassName());

        // The service plays the first track from a temporary share link of it.
        services.until(() -> services.get(MusicPlayerService.class).isPlaying());
        MusicPlayerService service = services.get(MusicPlayerService.class);
        // The share link made for playback is the first track's.
        assertEquals("a.mp3", box.files.shareLinks.values().iterator().next().name);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerService.class);
        // Routes the player screen's bindService to this same service instance and binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(RuntimeEnvironment.getApplication(), MusicPlayerService.class), service.onBind(bind));

        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        TextView title = player.findViewById(R.id.title);
        Wait.until(() -> "a.mp3".equals(title.getText().toString()));
        player.findViewById(R.id.next).performClick();
        services.until(() -> "b.mp3".equals(title.getText().toString()) && service.isPlaying());
        // Index 1 is b.mp3, second in the folder.
        assertEquals(1, service.getCurrentIndex());
        // Only the playing track keeps its link.
        Wait.until(() -> box.files.shareLinks.size() == 1);
        assertEquals("b.mp3", box.files.shareLinks.values().iterator().next().name);
    }

    /**
     * A button of the player's notification.
     */
    private void send(String action) {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MusicPlayerService.class).setAction(action));
        services.run();
    }

    @Test
    public void playsOnAtFullVolumeWhenTheAudioFocusComesBack() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        box.files.put(ROOT + "/Musique/a.mp3", new byte[]{1});
        click(open(activity, "Disque dur", "Musique").getListView(), "a.mp3");
        services.until(() -> services.get(MusicPlayerService.class).isPlaying());
        MusicPlayerService service = services.get(MusicPlayerService.class);
        // Paused and played again, the track holds the audio focus.
        send(MusicPlayerService.ACTION_PLAY_PAUSE);
        send(MusicPlayerService.ACTION_PLAY_PAUSE);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener of the latest focus request, the one made by the second play.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(service.mMediaPlayer);

        // A notification sound, then a call.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking halves the volume to 0.5.
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);
        // A transient loss pauses playback, and the next gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stoppedWhileLoadingItPlaysNothingAndThenPlaysTheFolderAgain() {
        // Each track takes a second to load.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 1000));
        box.files.put(ROOT + "/Musique/a.mp3", new byte[]{1});
        FileListFragment music = open(activity, "Disque dur", "Musique");
        click(music.getListView(), "a.mp3");
        // mPreparing holds during the 1000 ms preparation delay.
        services.until(() -> services.get(MusicPlayerService.class).mPreparing);
        MusicPlayerService service = services.get(MusicPlayerService.class);
        send(MusicPlayerService.ACTION_STOP_SERVICE);
        // Two seconds of main-looper time run past the one-second preparation, so a late prepared
        // callback has had its chance to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(service.isPlaying());

        // The same service, which a bound screen keeps, plays the folder again.
        click(music.getListView(), "a.mp3");
        // The same instance must play again after the stop.
        services.until(service::isPlaying);
    }
}
