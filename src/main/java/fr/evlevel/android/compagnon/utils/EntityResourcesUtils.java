/*
 * Turns box entities into display strings, icons and colours, and runs the dialogs and requests
 * that act on LAN hosts. Two private helpers, shared by downloads and file tasks, format a
 * remaining time and a done-of-total size. Every switch first checks its value for null, then
 * falls back to a default resource for values it does not list. The LAN host actions show a dialog
 * on the given activity, show that activity's progress indicator, then enqueue a box request whose
 * result goes to the caller's callback.
 */
package fr.evlevel.android.compagnon.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;
import fr.evlevel.android.fbxosapi.requestdata.LanHostRenameData;
import fr.evlevel.android.fbxosapi.requestdata.WakeOnLanData;

/**
 * Texts, icons and actions of the entities, one nested class per entity (named like it, so the
 * entities are written in full here). Times from the box are in seconds.
 */
public class EntityResourcesUtils {

    /**
     * Zero or negative means unknown and gives an empty string. Otherwise
     * DateUtils.formatElapsedTime turns the seconds into a clock, e.g. 3725 into 1:02:05, which
     * fills a string resource.
     */
    private static String formatRemainingTime(Context context, long seconds) {
        if (seconds <= 0) {
            return "";
        }
        return context.getString(R.string.entity_remaining_time, DateUtils.formatElapsedTime(seconds));
    }

    /**
     * Both byte counts go through Utils.getFormatedFileSize and fill the two placeholders of one
     * string, done first.
     */
    private static String formatProgressSize(Context context, long done, long total) {
        return context.getString(R.string.entity_progress_size,
                Utils.getFormatedFileSize(done, context), Utils.getFormatedFileSize(total, context));
    }

    /**
     * A programme's start and end as hours and minutes, as shown in the programme grid's cells.
     */
    public static class TVProgram {
        /**
         * Pattern HH:mm, 24-hour, in the default time zone; shared by both methods.
         */
        private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

        private static String formatTime(long seconds) {
            // Converts seconds to milliseconds; the long literal keeps the product in long
            // arithmetic.
            return TIME_FORMAT.format(new Date(seconds * 1000L));
        }

        public static String getFormattedStartTime(Context context, fr.evlevel.android.fbxosapi.entity.TVProgram program) {
            return formatTime(program.date);
        }

        public static String getFormattedEndTime(Context context, fr.evlevel.android.fbxosapi.entity.TVProgram program) {
            // The end is the start plus the duration, e.g. a 5400 s programme from 20:50 ends at
            // 22:20.
            return formatTime(program.date + program.duration);
        }
    }

    public static class RssFeedItem {
        public static String getFormattedSize(Context context, fr.evlevel.android.fbxosapi.entity.RssFeedItem item) {
            return Utils.getFormatedFileSize(item.size, context);
        }

        public static String getFormattedPubDate(fr.evlevel.android.fbxosapi.entity.RssFeedItem item) {
            // pubTs is in seconds, shown as a short date and time in the device locale.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(item.pubTs * 1000L));
        }
    }

    public static class DownloadTask {
        public static int getIconResource(Context context, fr.evlevel.android.fbxosapi.entity.DownloadTask task) {
            // A missing status shows the paused icon.
            if (task.status == null) {
                return R.drawable.dl_status_paused;
            }
            // Done and seeding share the done icon, and stopped, stopping and queued look paused.
            // Any other status, listed or not, is shown as active.
            switch (task.status) {
                case done:
                case seeding:
                    return R.drawable.dl_status_done;
                case error:
                    return R.drawable.dl_status_error;
                case stopped:
                case stopping:
                case queued:
                    return R.drawable.dl_status_paused;
                default:
                    return R.drawable.dl_status_active;
            }
        }

        public static String getFormattedSize(Context context, fr.evlevel.android.fbxosapi.entity.DownloadTask task) {
            return Utils.getFormatedFileSize(task.size, context);
        }

        public static String getErrorString(Context context, fr.evlevel.android.fbxosapi.entity.DownloadTask.Error error) {
            // A missing error reads as unknown.
            if (error == null) {
                return context.getString(R.string.download_error_unknown);
            }
            switch (error) {
                // none, unknown and internal all read as unknown.
                case none:
                case unknown:
                case internal:
                    return context.getString(R.string.download_error_unknown);
                case disk_full:
                    return context.getString(R.string.download_error_disk_full);
                // Failures to reach the server, or to follow its redirections, share the network
                // message.
                case unknown_host:
                case timeout:
                case connection_refused:
                case http_redirections_exceeded:
                    return context.getString(R.string.download_error_network);
                case bad_authentication:
                case nzb_authentication_required:
                    return context.getString(R.string.download_error_authentication);
                default:
                    // Any other http_ value passes the rest of its name, after those five
                    // characters, as the argument.
                    if (error.name().startsWith("http_")) {
                        // http_404 -> "404", http_5xx -> "5xx"
                        return context.getString(R.string.download_error_http, error.name().substring(5));
                    }
                    // Names that match no group are shown raw.
                    return error.name();
            }
        }

        public static String getFormattedRemainingTime(Context context, fr.evlevel.android.fbxosapi.entity.DownloadTask task) {
            // eta is in seconds; the result is empty when it is not positive.
            return formatRemainingTime(context, task.eta);
        }

        /**
         * @param withRate add the download rate
         */
        public static String getFormattedDownloadedSize(Context context, fr.evlevel.android.fbxosapi.entity.DownloadTask task, boolean withRate) {
            // Received bytes out of the task's total size.
            String size = formatProgressSize(context, task.rxBytes, task.size);
            if (withRate) {
                // The rate fills the second placeholder, after the size.
                return context.getString(R.string.entity_size_with_rate, size, Utils.getFormatedRate(task.rxRate, context));
            }
            return size;
        }
    }

    public static class CallLog {
        public static int getIconResId(fr.evlevel.android.fbxosapi.entity.CallLog log) {
            // A missing type, and any type other than missed or outgoing, shows the accepted icon.
            if (log.type == null) {
                return R.drawable.ic_call_log_accepted;
            }
            switch (log.type) {
                case missed:
                    return R.drawable.ic_call_log_missed;
                case outgoing:
                    return R.drawable.ic_call_log_outgoing;
                default:
                    return R.drawable.ic_call_log_accepted;
            }
        }
    }

    public static class LanHost {
        public static int getIconResource(fr.evlevel.android.fbxosapi.entity.LanHost host) {
            // Missing types, and types not listed such as printers or NAS, show the generic icon.
            if (host.hostType == null) {
                return R.drawable.lan_other;
            }
            // Devices are grouped into computers, phones, screens and boxes.
            switch (host.hostType) {
                case workstation:
                case laptop:
                    return R.drawable.lan_computer;
                case smartphone:
                case tablet:
                case ip_phone:
                    return R.drawable.lan_phone;
                case television:
                case multimedia_device:
                case evlevel_player:
                    return R.drawable.lan_tv;
                case evlevel_hd:
                case evlevel_delta:
                case evlevel_mini:
                    return R.drawable.lan_box;
                default:
                    return R.drawable.lan_other;
            }
        }

        /**
         * @return the string resource naming the host's type
         */
        public static int getTypeNameResource(fr.evlevel.android.fbxosapi.entity.LanHost host) {
            // Each listed type has its own name, a finer split than getIconResource makes. Missing
            // or unlisted types read as other.
            if (host.hostType == null) {
                return R.string.lan_host_type_other;
            }
            switch (host.hostType) {
                case workstation:
                    return R.string.lan_host_type_workstation;
                case laptop:
                    return R.string.lan_host_type_laptop;
                case smartphone:
                    return R.string.lan_host_type_smartphone;
                case tablet:
                    return R.string.lan_host_type_tablet;
                case printer:
                    return R.string.lan_host_type_printer;
                case vg_console:
                    return R.string.lan_host_type_vg_console;
                case television:
                    return R.string.lan_host_type_television;
                case nas:
                    return R.string.lan_host_type_nas;
                case ip_camera:
                    return R.string.lan_host_type_ip_camera;
                case ip_phone:
                    return R.string.lan_host_type_ip_phone;
                case evlevel_player:
                    return R.string.lan_host_type_evlevel_player;
                case evlevel_hd:
                    return R.string.lan_host_type_evlevel_hd;
                case evlevel_delta:
                    return R.string.lan_host_type_evlevel_delta;
                case networking_device:
                    return R.string.lan_host_type_networking_device;
                case multimedia_device:
                    return R.string.lan_host_type_multimedia_device;
                case evlevel_mini:
                    return R.string.lan_host_type_evlevel_mini;
                default:
                    return R.string.lan_host_type_other;
            }
        }

        /**
         * Only AbstractBaseActivity has a progress indicator; with any other activity the request
         * runs without one.
         */
        private static void showProgress(Activity activity) {
            if (activity instanceof AbstractBaseActivity) {
                ((AbstractBaseActivity) activity).showProgress();
            }
        }

        /**
         * Ask for confirmation, then have the box forget the host. The activity's progress dialog
         * is shown during the request; the callback dismisses it.
         */
        public static void requestRemove(final Activity activity, final String lanInterface, final fr.evlevel.android.fbxosapi.entity.LanHost host, final FbxCallback<Void> callback) {
            // With no activity there is no dialog, no request and no callback.
            if (activity == null) {
                return;
            }
            // The host's primary name is the title of the confirmation.
            new AlertDialog.Builder(activity)
                    .setTitle(host.primaryName)
                    .setMessage(R.string.lan_host_remove_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Progress shows only after OK. Cancel closes the dialog without a
                            // request, and the callback is never called.
                            showProgress(activity);
                            EvlevelOsService.Factory.getInstance()
                                    .removeLanHost(lanInterface, host.id)
                                    .enqueue(activity, callback);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Ask for a new name, then set it. The activity's progress dialog is shown during the
         * request; the callback dismisses it and gets the renamed host.
         */
        public static void requestRename(final Activity activity, final String lanInterface, final fr.evlevel.android.fbxosapi.entity.LanHost host, final FbxCallback<fr.evlevel.android.fbxosapi.entity.LanHost> callback) {
            if (activity == null) {
                return;
            }
            // A single-line field filled with the current name.
            final EditText nameField = new EditText(activity);
            nameField.setSingleLine();
            nameField.setText(host.primaryName);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.lan_host_rename_popup_title)
                    .setView(nameField)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Surrounding spaces are dropped. A blank name closes the dialog with
                            // no request, no progress and no callback.
                            String name = nameField.getText().toString().trim();
                            if (TextUtils.isEmpty(name)) {
                                return;
                            }
                            showProgress(activity);
                            EvlevelOsService.Factory.getInstance()
                                    .renameLanHost(lanInterface, host.id, new LanHostRenameData(name))
                                    .enqueue(activity, callback);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Send a wake on LAN to the host. The activity's progress dialog is shown during the
         * request; the callback dismisses it.
         */
        public static void requestWake(final Activity activity, final String lanInterface, final fr.evlevel.android.fbxosapi.entity.LanHost host, final FbxCallback<Void> callback) {
            if (activity == null) {
                return;
            }
            // Unlike remove and rename, there is no confirmation: progress shows and the request
            // is sent at once.
            showProgress(activity);
            EvlevelOsService.Factory.getInstance()
                    .wakeLanHost(lanInterface, new WakeOnLanData(host.getMacAddress()))
                    .enqueue(activity, callback);
        }
    }

    public static class ParentalFilter {
        /**
         * @return the access the filter gives now, how it is decided and until when
         */
        public static CharSequence getFilterRuleDescription(Context context, fr.evlevel.android.fbxosapi.entity.ParentalFilter.Result result) {
            // Any filter state other than allowed, null included, reads as denied.
            String state = context.getString(result.filterState == ParentalControlConfiguration.Mode.allowed
                    ? R.string.parental_filter_state_allowed : R.string.parental_filter_state_denied);
            // A forced mode has no end, so its template gets only the state.
            if (result.schedulingMode == fr.evlevel.android.fbxosapi.entity.ParentalFilter.Result.SchedulingMode.forced) {
                return context.getString(R.string.parental_filter_rule_forced, state);
            }
            // Without a next change or a mode, there is no end to show.
            if (result.nextChange <= 0 || result.schedulingMode == null) {
                return state;
            }
            // nextChange is in seconds, shown as a date and time with an abbreviated month.
            String until = DateUtils.formatDateTime(context, result.nextChange * 1000L,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
            // Temporary uses one template, and any other mode uses the planning one; both get the
            // state and the end.
            if (result.schedulingMode == fr.evlevel.android.fbxosapi.entity.ParentalFilter.Result.SchedulingMode.temporary) {
                return context.getString(R.string.parental_filter_rule_temporary, state, until);
            }
            return context.getString(R.string.parental_filter_rule_planning, state, until);
        }

        /**
         * @return the colour of the filter's current access
         */
        public static int getFilterStateColor(Context context, fr.evlevel.android.fbxosapi.entity.ParentalFilter.Result result) {
            // Uses the same allowed-or-else test as the description, so the text and the colour
            // agree.
            return ContextCompat.getColor(context, result.filterState == ParentalControlConfiguration.Mode.allowed
                    ? R.color.fg_filter_allowed : R.color.fg_filter_denied);
        }
    }

    public static class FileTask {
        public static String getTypeName(Context context, fr.evlevel.android.fbxosapi.entity.FileTask task) {
            // Missing or unlisted types read as unknown.
            if (task.type == null) {
                return context.getString(R.string.filesystem_task_type_unknown);
            }
            switch (task.type) {
                case rm:
                    return context.getString(R.string.filesystem_task_type_rm);
                case archive:
                    return context.getString(R.string.filesystem_task_type_archive);
                case extract:
                    return context.getString(R.string.filesystem_task_type_extract);
                case cp:
                    return context.getString(R.string.filesystem_task_type_cp);
                case mv:
                    return context.getString(R.string.filesystem_task_type_mv);
                default:
                    return context.getString(R.string.filesystem_task_type_unknown);
            }
        }

        public static String getStateName(Context context, fr.evlevel.android.fbxosapi.entity.FileTask task) {
            // A missing or unlisted state gives an empty string rather than a label.
            if (task.state == null) {
                return "";
            }
            switch (task.state) {
                case queued:
                    return context.getString(R.string.filesystem_task_state_queued);
                case running:
                    return context.getString(R.string.filesystem_task_state_running);
                case paused:
                    return context.getString(R.string.filesystem_task_state_paused);
                case done:
                    return context.getString(R.string.filesystem_task_state_done);
                case failed:
                    return context.getString(R.string.filesystem_task_state_failed);
                default:
                    return "";
            }
        }

        public static String getFormattedProgressSize(Context context, fr.evlevel.android.fbxosapi.entity.FileTask task) {
            // Bytes done over the bytes of the whole task.
            return formatProgressSize(context, task.totalBytesDone, task.totalBytes);
        }

        /**
         * @return which file is processed and how much of it is done
         */
        public static String getFormattedCurrentFileProgressSize(Context context, fr.evlevel.android.fbxosapi.entity.FileTask task) {
            // The file in progress is the one after those done, capped at the count: 3 of 5 done
            // reads 4 of 5, while 5 of 5 done stays 5 rather than 6.
            return context.getString(R.string.filesystem_task_current_file_progress,
                    Math.min(task.nfilesDone + 1, task.nfiles), task.nfiles,
                    formatProgressSize(context, task.currBytesDone, task.currBytes));
        }

        public static String getFormattedRemainingTime(Context context, fr.evlevel.android.fbxosapi.entity.FileTask task) {
            return formatRemainingTime(context, task.eta);
        }
    }

    public static class EvlevelFile {
        public static String getFormattedSize(Context context, fr.evlevel.android.fbxosapi.entity.EvlevelFile file) {
            return Utils.getFormatedFileSize(file.size, context);
        }

        public static int getIconResource(fr.evlevel.android.fbxosapi.entity.EvlevelFile file) {
            // Directories are checked first, so they never reach the media and archive tests.
            if (file.type == fr.evlevel.android.fbxosapi.entity.EvlevelFile.Type.dir) {
                return R.drawable.file_folder;
            }
            // Images, videos and audio share one icon.
            if (file.isImage() || file.isVideo() || file.isAudio()) {
                return R.drawable.file_media;
            }
            if (file.isArchive()) {
                return R.drawable.file_archive;
            }
            return R.drawable.file_generic;
        }
    }

    public static class ShareLink {
        public static String getFormattedExpiration(Context context, fr.evlevel.android.fbxosapi.entity.ShareLink shareLink) {
            // A zero or negative expiry means the link never expires.
            if (shareLink.expire <= 0) {
                return context.getString(R.string.share_link_expire_never);
            }
            // Converted to milliseconds, both for comparing with the clock and for formatting.
            long expireMs = shareLink.expire * 1000L;
            // An expiry already past is reported as expired instead of as a date.
            if (expireMs < System.currentTimeMillis()) {
                return context.getString(R.string.share_link_expired);
            }
            return context.getString(R.string.share_link_expire_date,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(expireMs)));
        }
    }

    public static class Freeplug {
        /**
         * @return the name of the adapter's role in its network
         */
        public static String getRoleName(Context context, fr.evlevel.android.fbxosapi.entity.FreeplugNetwork.Freeplug freeplug) {
            // Checked before the switch, because switching on a null string throws a
            // NullPointerException.
            if (freeplug.netRole == null) {
                return context.getString(R.string.freeplug_role_unknown);
            }
            // Role codes are compared exactly and case-sensitively; any other code reads as
            // unknown.
            switch (freeplug.netRole) {
                case "cco":
                    return context.getString(R.string.freeplug_role_cco);
                case "pco":
                    return context.getString(R.string.freeplug_role_pco);
                case "sta":
                    return context.getString(R.string.freeplug_role_sta);
                default:
                    return context.getString(R.string.freeplug_role_unknown);
            }
        }
    }
}
