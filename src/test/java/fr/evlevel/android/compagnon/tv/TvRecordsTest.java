/*
 * Drives the recordings screen under Robolectric, opened from the dashboard's tile, against a box
 * set up with three recordings timed around now: one finished a day ago, one waiting for tomorrow
 * and one running. open() waits for the first tab's items and for the TV option. An edit, or the
 * add action, starts NewRecordActivity for a result. editor() builds that activity from the
 * recorded intent, recordDialog() waits for its channels, and saved() checks that it finished and
 * hands its result back to the records activity so that the list reloads. addDailyFeuilleton()
 * creates a repeating recording on the box through the app's service, outside the screens. The
 * tests cover adding, repeating, editing, enabling, deleting, stopping, archiving, downloading and
 * the recording settings.
 */
package fr.evlevel.android.compagnon.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.FileDownloadService;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.TVRecord;
import fr.evlevel.android.fbxosapi.entity.TVRecordGenerator;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.FilesArea;
import fr.evlevel.android.standin.TvArea;

/**
 * The recordings screen against the box's recorder: the lists, a new recording, editing, the row
 * and selection actions, the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TvRecordsTest {
    private Box box;
    private TVRecordsActivity activity;
    /**
     * Box-side records; the box updates these objects in place, so tests read their state and name
     * after a change.
     */
    private TvArea.Record finished;
    private TvArea.Record waiting;
    private TvArea.Record running;

    @Before
    public void setUp() throws Exception {
        box = Tv.box();
        long now = Tv.now();
        // A two-hour recording that ended exactly one day (86400 s) ago, so it belongs in the
        // finished tab.
        finished = box.tv.record("uuid-webtv-2", "Film d'hier", now - 86400 - 7200, now - 86400);
        // Starts one day from now and lasts an hour, so it waits in the programmed tab.
        waiting = box.tv.record("uuid-webtv-1", "Magazine de demain", now + 86400, now + 86400 + 3600);
        // Started 600 s ago and ends 3000 s from now, so it is running during the test.
        running = box.tv.record("uuid-webtv-3", "Match en direct", now - 600, now + 3000);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private TVRecordsActivity.TvRecordsTabFragment open() {
        // The dashboard's recordings tile
        Intent intent = PairedBox.openTile(TileService.Tile.TV_RECORDS);
        // The tile's intent must lead to the recordings activity.
        assertEquals(TVRecordsActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(TVRecordsActivity.class, intent).setup().get();
        // The starts are recorded for the whole app: forget the dashboard's
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        // The container's tab host; its pages are created by the pager.
        TVRecordsActivity.TvRecordsTabFragment tabs = (TVRecordsActivity.TvRecordsTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits for the first page's items and for the TV option flag, so actions run on a loaded
        // screen.
        Wait.until(() -> page(tabs, 0) != null && page(tabs, 0).mItems != null && tabs.mTvOptionEnabled);
        return tabs;
    }

    /**
     * Both tabs are record list fragments; getFragment may return null until the pager has made
     * the page.
     */
    private static TVRecordsFragment<?> page(TVRecordsActivity.TvRecordsTabFragment tabs, int position) {
        return (TVRecordsFragment<?>) tabs.getFragment(position);
    }

    private ListView list(TVRecordsActivity.TvRecordsTabFragment tabs, int position) {
        return page(tabs, position).getListView();
    }

    /**
     * Opens the record editor that the records screen started, as the system does.
     */
    private NewRecordActivity editor() {
        // Each call takes one start off the recorded list, so call it once for each editor that
        // the screen starts.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewRecordActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building from the started intent gives the editor the extras that the records screen put
        // in it.
        return Robolectric.buildActivity(NewRecordActivity.class, started.intent).setup().get();
    }

    /**
     * The record dialog, once its channels and disks are there.
     */
    private AlertDialog recordDialog() {
        AlertDialog dialog = Tv.dialog();
        Spinner channels = dialog.findViewById(R.id.pvr_dialog_channel);
        // The box has three channels; a count of 3 means the spinner has loaded them all.
        Wait.until(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 3);
        return dialog;
    }

    /**
     * The editor saved and closed; the records screen gets its result and reloads.
     */
    private void saved(NewRecordActivity editor) {
        // The editor finishes itself after the box accepts the save.
        Wait.until(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Robolectric matches this request intent to the earlier start for a result by its
        // component and calls onActivityResult with RESULT_OK, which triggers the reload.
        shadowOf(activity).receiveResult(new Intent(activity, NewRecordActivity.class), Activity.RESULT_OK, null);
    }

    /**
     * A repeating recording made on the box, every day an hour from now.
     */
    private void addDailyFeuilleton() {
        // Starts an hour from now and lasts 1800 s; the seven-day array sets every day of the
        // week.
        TVRecord daily = new TVRecord();
        daily.name = "Feuilleton";
        daily.channelUuid = "uuid-webtv-1";
        daily.start = Tv.now() + 3600;
        daily.end = daily.start + 1800;
        // Made through the app's service, as if created elsewhere, so the screen sees it only on
        // its next load.
        Wait.call(EvlevelOsService.Factory.getInstance().createTvRecordGenerator(
                new TVRecordGenerator(daily, new boolean[]{true, true, true, true, true, true, true})));
    }

    @Test
    public void aManualRecordingIsAddedToTheProgrammedList() {
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        // The add action starts the editor for a result.
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        NewRecordActivity editor = editor();

        AlertDialog dialog = recordDialog();
        ((EditText) dialog.findViewById(R.id.pvr_edit_popup_title_field)).setText("Concert");
        ((Spinner) dialog.findViewById(R.id.pvr_dialog_channel)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.pvr_dialog_quality)).setSelection(TVRecord.Quality.hd.ordinal());
        // The disk spinner fills separately from the channels.
        Spinner disks = dialog.findViewById(R.id.pvr_dialog_hard_drive);
        Wait.until(() -> disks.getAdapter() != null);
        // Read just before the save; the new recording's start must fall within 60 s of it.
        long start = Tv.now();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(editor);

        // Index 3, since setUp made three records first.
        TvArea.Record record = box.tv.records.get(3);
        assertEquals("Concert", record.name);
        // Spinner position 1 is the box's second channel.
        assertEquals("uuid-webtv-2", record.channelUuid);
        assertEquals("hd", record.channelQuality);
        // The disk that the spinner selects by default.
        assertEquals("Disque dur", record.media);
        assertTrue(Math.abs(record.start - start) < 60);
        // With no duration chosen, the recording lasts an hour.
        assertEquals(3600, record.end - record.start);
        Tv.row(list(tabs, 0), "Concert");
    }

    @Test
    public void theDialogMakesARepeatingRecordingOfTheChosenDaysAndLength() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        NewRecordActivity editor = editor();
        AlertDialog dialog = recordDialog();
        ((EditText) dialog.findViewById(R.id.pvr_edit_popup_title_field)).setText("Journal");

        // Opens a time picker used for the length.
        dialog.findViewById(R.id.pvr_dialog_duration).performClick();
        TimePickerDialog length = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 2 h 0 min, checked below as 7200 s.
        length.updateTime(2, 0);
        length.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialog.findViewById(R.id.pvr_dialog_repeat_days).performClick();
        AlertDialog days = Tv.dialog();
        ListView daysList = days.getListView();
        // Taps items 0 and 2 of the multi-choice day list; the adapter's own row views are passed
        // as the clicked views.
        daysList.performItemClick(daysList.getAdapter().getView(0, null, daysList), 0, 0);
        daysList.performItemClick(daysList.getAdapter().getView(2, null, daysList), 2, 2);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(editor);

        // A repeating recording becomes one generator on the box.
        assertEquals(1, box.tv.generators.size());
        TvArea.Generator generator = box.tv.generators.get(0);
        assertEquals("Journal", generator.name);
        assertEquals(7200, generator.end - generator.start);
        // Only days 0 and 2 are set, matching the two taps.
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, false}, generator.repeatDays);
        // One recording for Monday and one for Wednesday of the coming week
        assertEquals(2, box.tv.records.stream().filter(r -> r.hasRecordGen).count());
    }

    @Test
    public void editsARecordingThenARepeatingOne() {
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        ListView list = list(tabs, 0);
        // Tapping a programmed row starts the editor with that recording.
        Tv.tap(list, Tv.row(list, "Magazine de demain"));
        NewRecordActivity editor = editor();
        AlertDialog dialog = recordDialog();
        EditText title = dialog.findViewById(R.id.pvr_edit_popup_title_field);
        assertEquals("Magazine de demain", title.getText().toString());
        title.setText("Magazine");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(editor);
        // The box changed the same object that setUp kept.
        assertEquals("Magazine", waiting.name);
        // The list reloaded on the result, before the next change reaches the box
        Wait.until(() -> page(tabs, 0).mItems.stream().anyMatch(r -> "Magazine".equals(r.name)));

        // The generator is created outside the screen, so the refresh loads its occurrences.
        addDailyFeuilleton();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);

        // An occurrence is edited through its repeating recording
        Tv.tap(list, Tv.row(list, "Feuilleton"));
        // The start for an occurrence can come after the tap returns; peeking leaves it on the
        // list for editor() to take.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        editor = editor();
        dialog = recordDialog();
        title = dialog.findViewById(R.id.pvr_edit_popup_title_field);
        assertEquals("Feuilleton", title.getText().toString());
        title.setText("Feuilleton du soir");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(editor);
        // The generator is renamed, not the single occurrence.
        assertEquals("Feuilleton du soir", box.tv.generators.get(0).name);
        // Every occurrence made by the generator carries the new name.
        assertTrue(box.tv.records.stream().filter(r -> r.hasRecordGen).allMatch(r -> "Feuilleton du soir".equals(r.name)));
    }

    @Test
    public void disablesThenEnablesARecording() {
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        ListView list = list(tabs, 0);
        // The row's menu anchor opens its popup menu.
        Tv.row(list, "Magazine de demain").findViewById(R.id.anchor_menu).performClick();
        // On a waiting recording this item disables it.
        Tv.pick(R.id.enable_item);
        Wait.until(() -> "disabled".equals(waiting.state));
        Wait.until(() -> activity.getString(R.string.pvr_disable_confirmation_toast).equals(ShadowToast.getTextOfLatestToast()));

        // Waits for the list to reload with the disabled state before the menu is opened again.
        Wait.until(() -> page(tabs, 0).mItems.stream().anyMatch(r -> r.state == TVRecord.State.disabled));
        Tv.row(list, "Magazine de demain").findViewById(R.id.anchor_menu).performClick();
        // This item brings the recording back to waiting for its start time.
        Tv.pick(R.id.restore_default);
        Wait.until(() -> "waiting_start_time".equals(waiting.state));
    }

    @Test
    public void deletesSeveralRecordingsThenARepeatingOne() {
        // Added before open() so the first load lists its occurrences.
        addDailyFeuilleton();
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        ListView list = list(tabs, 0);

        // A coming occurrence of a repeating recording is disabled, not deleted
        Tv.select(list, Tv.row(list, "Magazine de demain"), Tv.row(list, "Feuilleton"));
        // Runs the delete action of the selection's action bar; a dialog confirms it.
        Tv.act(list, R.id.delete);
        Tv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The plain recording is removed from the box.
        Wait.until(() -> !box.tv.records.contains(waiting));
        // Exactly one occurrence is disabled instead of removed.
        Wait.until(() -> box.tv.records.stream().filter(r -> r.hasRecordGen && "disabled".equals(r.state)).count() == 1);
        // All seven occurrences are still on the box.
        assertEquals(7, box.tv.records.stream().filter(r -> r.hasRecordGen).count());

        Wait.until(() -> page(tabs, 0).mItems.stream().noneMatch(r -> "Magazine de demain".equals(r.name)));
        Tv.row(list, "Feuilleton").findViewById(R.id.anchor_menu).performClick();
        // This row item acts on the whole repeating recording; after confirmation its generator
        // and every occurrence are gone.
        Tv.pick(R.id.enable_group_item);
        Tv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> box.tv.generators.isEmpty());
        assertEquals(0, box.tv.records.stream().filter(r -> r.hasRecordGen).count());
    }

    @Test
    public void stopsOnlyRunningRecordings() {
        // Another waiting recording that starts in two hours.
        TvArea.Record other = box.tv.record("uuid-webtv-2", "Documentaire", Tv.now() + 7200, Tv.now() + 9000);
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        ListView list = list(tabs, 0);

        // None of these is running: the bar hides the action, and the app refuses it
        Tv.select(list, Tv.row(list, "Magazine de demain"), Tv.row(list, "Documentaire"));
        // With no running recording selected, the stop action is hidden.
        assertFalse(Tv.actionMode(list).getMenu().findItem(R.id.stop_item).isVisible());
        // Triggering it anyway gives an error toast and stops nothing.
        Tv.act(list, R.id.stop_item);
        assertEquals(activity.getString(R.string.pvr_no_stop_error_toast), ShadowToast.getTextOfLatestToast());

        // Of a running one and a waiting one, only the running one is stopped
        Tv.select(list, Tv.row(list, "Match en direct"), Tv.row(list, "Documentaire"));
        // One running recording in the selection makes the action visible.
        assertTrue(Tv.actionMode(list).getMenu().findItem(R.id.stop_item).isVisible());
        Tv.act(list, R.id.stop_item);
        AlertDialog confirm = Tv.dialog();
        // The confirmation's title counts only the running recording.
        assertEquals("1 enregistrement", ((android.widget.TextView) confirm.findViewById(R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> activity.getString(R.string.pvr_stop_multiple_confirmation_toast).equals(ShadowToast.getTextOfLatestToast()));
        // Only the running recording changes state; the waiting one keeps its state.
        assertEquals("finished", running.state);
        assertEquals("waiting_start_time", other.state);
    }

    @Test
    public void archivesFinishedRecordingsAndDeletesOne() {
        // A second finished recording, about a day old, for archive-all.
        TvArea.Record other = box.tv.record("uuid-webtv-1", "Série d'hier", Tv.now() - 90000, Tv.now() - 88000);
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The finished tab is created once the pager moves to it.
        Wait.until(() -> page(tabs, 1) != null && page(tabs, 1).mItems != null);
        ListView list = list(tabs, 1);

        Tv.row(list, "Film d'hier").findViewById(R.id.anchor_menu).performClick();
        // Archives this one recording.
        Tv.pick(R.id.archive_item);
        Wait.until(() -> finished.archived);
        // Out of the programmed list, it shows under the archived header
        Wait.until(() -> page(tabs, 1).mItems.stream().anyMatch(r -> ((TVRecord.Finished) r).archived));
        // The archived recordings appear under their own header row.
        Tv.row(list, activity.getString(R.string.pvr_section_header_archived));

        // Archives every finished recording not yet archived.
        shadowOf(activity).clickMenuItem(R.id.archive_all);
        Wait.until(() -> other.archived);
        Wait.until(() -> page(tabs, 1).mItems.stream().allMatch(r -> ((TVRecord.Finished) r).archived));
        // Nothing left to archive
        shadowOf(activity).clickMenuItem(R.id.archive_all);
        // A second archive-all has nothing left and shows the error toast.
        assertEquals(activity.getString(R.string.pvr_no_archive_error_toast), ShadowToast.getTextOfLatestToast());

        Tv.row(list, "Film d'hier").findViewById(R.id.anchor_menu).performClick();
        // Deleting asks for confirmation before the box removes it.
        Tv.pick(R.id.delete);
        Tv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !box.tv.records.contains(finished));
        // Only the other recording is left in the finished tab.
        Wait.until(() -> page(tabs, 1).mItems.size() == 1);
    }

    @Test
    public void downloadsAFinishedRecordingToThePhone() throws Exception {
        // As on a phone, the public Downloads folder is in the external storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder so the download can write into it.
        downloads.mkdirs();
        // The parent becomes the external storage root, so that this folder is its Downloads
        // folder.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        TVRecordsActivity.TvRecordsTabFragment tabs = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Wait.until(() -> page(tabs, 1) != null && page(tabs, 1).mItems != null);
        Tv.row(list(tabs, 1), "Film d'hier").findViewById(R.id.anchor_menu).performClick();
        Tv.pick(R.id.download);

        // The storage permission is asked first, as the file browser asks it.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting in the shadow application is not enough; the result is also delivered with the
        // same request code 5 so the activity carries on with the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The download runs in a service started with the recording's details.
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), download.getComponent().getClassName());
        // Runs the service with flags 0 and start id 1.
        Robolectric.buildService(FileDownloadService.class, download).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The success notification is posted with the recording's path as its tag.
        Wait.until(() -> shadowOf(notifications).getNotification(finished.path, R.id.notification_download_success) != null);
        // The saved file is named after the title and the recording id with a .ts extension, and
        // must hold the same bytes as the box's file at the decoded path.
        assertArrayEquals(box.files.find(FilesArea.decode(finished.path)).content,
                Files.readAllBytes(new File(downloads, "Film d'hier " + finished.id + ".ts").toPath()));
    }

    @Test
    public void theRecordingSettingsAreSaved() {
        open();
        // Settings open in their own activity from the menu.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TVRecordsSettingActivity settings = Robolectric.buildActivity(TVRecordsSettingActivity.class, intent).setup().get();
        Wait.until(() -> settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        TVRecordsSettingActivity.TVRecordsSettingsFragment page = (TVRecordsSettingActivity.TVRecordsSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The preferences appear only after the box's settings have loaded.
        Wait.until(() -> page.findPreference(settings.getString(R.string.pref_key_pvr_margin_before)) != null);

        EditTextPreference before = page.findPreference(settings.getString(R.string.pref_key_pvr_margin_before));
        // The margin is shown in minutes: 120 s on the box shows as "2".
        assertEquals("2", before.getText());
        // The listener must accept the value before it is stored, as when a user edits it.
        assertTrue(before.callChangeListener("10"));
        before.setText("10");
        ListPreference quality = page.findPreference(settings.getString(R.string.pref_key_pvr_default_quality));
        assertTrue(quality.callChangeListener("hd"));
        quality.setValue("hd");
        // Saving sends the margins to the box and closes the screen.
        shadowOf(settings).clickMenuItem(R.id.menu_save);

        // 10 minutes reach the box as 600 s.
        Wait.until(() -> box.tv.config.marginBefore == 600);
        // The margin after keeps its 300 s.
        assertEquals(300, box.tv.config.marginAfter);
        Wait.until(settings::isFinishing);
        // The default quality is stored on the phone, not on the box.
        assertEquals(TVRecord.Quality.hd, Configuration.getInstance(RuntimeEnvironment.getApplication()).getDefaultPVRQuality());
    }
}
