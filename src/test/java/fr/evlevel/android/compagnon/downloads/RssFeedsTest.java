/*
 * Covers the RSS tab of the downloads screen, page 2 of the pager: adding feeds by URL or from
 * another app's link, sorting by title, marking read, fetching, deleting, and opening a feed to
 * mark read or download its items. setUp serves a remote feed with two items at URL through
 * box.downloads.web, so the box can read it when a feed is added. feeds builds the activity with
 * an optional intent, moves to page 2 and advances the main looper 100 ms at a time until the tab
 * has items. Tests then act through Screen and wait on the fragment's list or the box's feeds and
 * tasks.
 */
package fr.evlevel.android.compagnon.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.entity.RssFeed;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.DownloadsArea;

/**
 * The RSS tab of the downloads screen and a feed's items.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedsTest {
    /**
     * Address at which setUp serves the two-item feed.
     */
    private static final String URL = "https://example.net/series.xml";
    private Box box;
    private DownloadsActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // Finale has the later timestamp, 1700900000 against 1700000000, which is why it comes
        // first in the feed's item list.
        box.downloads.web.put(URL, new DownloadsArea.RemoteFeed("Séries", "Les séries")
                .item("Pilote", "https://example.net/pilote.torrent", 1000, 1700000000L)
                .item("Finale", "https://example.net/finale.torrent", 2000, 1700900000L));
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private RssFeedsFragment feeds(Intent intent) {
        activity = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        Wait.until(() -> activity.mFragment.getFragment(2) != null);
        RssFeedsFragment fragment = (RssFeedsFragment) activity.mFragment.getFragment(2);
        // A link selects the tab before the pager makes its pages, and a reply that comes before
        // the page is lost: the tab's poll, 3 s later, fills it then.
        Wait.until(() -> {
            if (fragment.mItems != null) {
                return true;
            }
            // Each failed check moves the clock 100 ms, so the tab's 3 s poll is reached after
            // about 30 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        });
        return fragment;
    }

    @Test
    public void addsSortsMarksReadAndDeletesFeeds() {
        // A second feed, with no items, used to check sorting.
        box.downloads.web.put("https://example.net/actu.xml", new DownloadsArea.RemoteFeed("Actualités", "Tous les jours"));
        RssFeedsFragment fragment = feeds(null);
        activity.findViewById(R.id.fab_new_feed).performClick();
        Screen.answer(URL, AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> fragment.mItems.size() == 1);
        assertEquals("Séries", fragment.mItems.get(0).title);
        // Both items of the new feed start unread.
        assertEquals(2, fragment.mItems.get(0).nbUnread);

        activity.findViewById(R.id.fab_new_feed).performClick();
        Screen.answer("https://example.net/actu.xml", AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> fragment.mItems.size() == 2);
        shadowOf(activity).clickMenuItem(R.id.sort_by_title);
        // After sorting by title Actualités comes first, so Séries sits at index 1 in the checks
        // below.
        assertEquals("Actualités", fragment.mItems.get(0).title);

        AbsListView list = fragment.getListView();
        Screen.row(list, "Séries").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_feed_mark_as_read);
        Wait.until(() -> fragment.mItems.get(1).nbUnread == 0);

        Screen.row(list, "Séries").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_feed_fetch);
        // Fetching leaves the list unchanged; only the confirmation toast shows it was sent.
        Wait.until(() -> activity.getString(R.string.downloads_feed_fetch_confirmation_toast).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        Screen.row(list, "Séries").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_feed_delete);
        Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> fragment.mItems.size() == 1);
        // Deletion is checked on the box too: one feed is left there.
        assertEquals(1, box.downloads.feeds.size());
    }

    @Test
    public void opensAFeedAndMarksReadOrDownloadsItsItems() {
        RssFeedsFragment fragment = feeds(null);
        activity.findViewById(R.id.fab_new_feed).performClick();
        Screen.answer(URL, AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> fragment.mItems.size() == 1);
        AbsListView list = fragment.getListView();
        Screen.tap(list, Screen.row(list, "Séries"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Tapping a feed starts the details screen with the feed parcelled under "feedId".
        assertEquals("Séries", ((RssFeed) opened.getParcelableExtra("feedId")).title);

        RssFeedDetailsActivity details = Robolectric.buildActivity(RssFeedDetailsActivity.class, opened).setup().get();
        RssFeedDetailsFragment items = details.mFragment;
        Wait.until(() -> items.mItems != null && items.mItems.size() == 2);
        // Newest first
        assertEquals("Finale", items.mItems.get(0).title);

        Screen.tap(items.getListView(), Screen.row(items.getListView(), "Pilote"));
        Screen.pick(R.id.mark_as_read);
        // Pilote, the older item, is at index 1.
        Wait.until(() -> items.mItems.get(1).isRead);

        Screen.tap(items.getListView(), Screen.row(items.getListView(), "Finale"));
        Screen.pick(R.id.download);
        Wait.until(() -> items.mItems.get(0).isDownloaded);
        // The task name comes from the item's link, finale.torrent without its extension, not from
        // the item title Finale.
        assertEquals("finale", box.downloads.tasks.get(0).name);
    }

    @Test
    public void addsAFeedOpenedInAnotherApp() {
        // The link is sent through the RSS alias of DownloadsActivity, as another app opening a
        // feed link would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(URL))
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "fr.evlevel.android.compagnon.downloads.DownloadsActivity.alias.handleRss"));
        RssFeedsFragment fragment = feeds(link);
        AlertDialog prompt = Screen.dialog();
        // The prompt shows the feed address before adding it.
        assertTrue(Screen.message(prompt).toString().contains(URL));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> fragment.mItems.size() == 1);
        // The feed is stored on the box under the title from the remote feed.
        assertEquals("Séries", box.downloads.feeds.get(0).title);
    }
}
