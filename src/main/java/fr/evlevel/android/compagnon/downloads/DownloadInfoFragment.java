/*
 * Shows one DownloadTask's name, status, progress, rates, remaining time, seeding ratio, creation
 * time, folder and error, and picks which task actions appear in the options menu. The task
 * arrives through setDownloadTask, before or after the view exists. setDownloadTask and
 * onViewCreated both call showTask, which returns early until it has both a view and a task, so
 * whichever call comes last fills the page. The menu is invalidated only when the status or type
 * changes, because onPrepareOptionsMenu reads nothing else.
 */
package fr.evlevel.android.compagnon.downloads;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractPageFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;

import java.util.Date;

/**
 * First page of a download's details: what the task is and where it stands. Its options menu
 * holds the task's actions, which the parent TabFragment handles.
 */
public class DownloadInfoFragment extends AbstractPageFragment {
    /**
     * The last task given, or null before the first one; read by showTask and
     * onPrepareOptionsMenu.
     */
    public DownloadTask mTask;

    public static DownloadInfoFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("fragmentPosition", 0);
        DownloadInfoFragment fragment = new DownloadInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this page add the download_info items to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the new view with any task received while there was no view.
        showTask();
    }

    /**
     * May be called before the page has a view; the task is shown once it has one.
     */
    public void setDownloadTask(DownloadTask task) {
        // The actions depend on the status and the type only.
        boolean menuChanged = mTask == null || task == null || mTask.status != task.status || mTask.type != task.type;
        mTask = task;
        showTask();
        // Invalidating makes the activity call onPrepareOptionsMenu again; the call is skipped
        // while the fragment has no activity.
        if (menuChanged && getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.download_info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Before any task arrives, the items keep the visibility given in the menu resource.
        if (mTask == null) {
            return;
        }
        DownloadTask.Status status = mTask.status;
        // Worked case: a downloading, seeding or queued task offers pause, a stopped one resume,
        // and an errored one retry; change ratio is shown only for bt tasks.
        menu.findItem(R.id.action_pause).setVisible(status == DownloadTask.Status.downloading
                || status == DownloadTask.Status.seeding || status == DownloadTask.Status.queued);
        menu.findItem(R.id.action_resume).setVisible(status == DownloadTask.Status.stopped);
        menu.findItem(R.id.action_retry).setVisible(status == DownloadTask.Status.error);
        menu.findItem(R.id.action_change_ratio).setVisible(mTask.type == DownloadTask.Type.bt);
    }

    public final void showTask() {
        View view = getView();
        if (view == null || mTask == null) {
            return;
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(EntityResourcesUtils.DownloadTask.getIconResource(getContext(), mTask));
        ((TextView) view.findViewById(R.id.name)).setText(mTask.name);
        // The name is picked by the status enum's ordinal, so the array must follow the enum's
        // order; a null status clears the text. rxPct is divided by 100 before formatting, so 4550
        // becomes 45.5.
        String[] statusNames = getResources().getStringArray(R.array.download_status_names);
        ((TextView) view.findViewById(R.id.status)).setText(mTask.status != null ? statusNames[mTask.status.ordinal()] : null);
        ((TextView) view.findViewById(R.id.size)).setText(getString(R.string.download_info_size,
                EntityResourcesUtils.DownloadTask.getFormattedDownloadedSize(getContext(), mTask, false), mTask.rxPct / 100d));
        ((TextView) view.findViewById(R.id.rates)).setText(getString(R.string.download_info_rates,
                Utils.getFormatedRate(mTask.rxRate, getContext()), Utils.getFormatedRate(mTask.txRate, getContext())));
        ((TextView) view.findViewById(R.id.remaining_time)).setText(EntityResourcesUtils.DownloadTask.getFormattedRemainingTime(getContext(), mTask));

        TextView ratio = view.findViewById(R.id.ratio);
        ratio.setVisibility(mTask.type == DownloadTask.Type.bt ? View.VISIBLE : View.GONE);
        // The ratio is bytes sent over bytes received: 300 MB sent for 200 MB received gives 1.5.
        // With nothing received it shows 0 rather than dividing by zero. stopRatio is in
        // hundredths, so 150 shows as 1.5.
        ratio.setText(getString(R.string.download_ratio_seeding, mTask.rxBytes > 0 ? mTask.txBytes / (double) mTask.rxBytes : 0d, mTask.stopRatio / 100f));

        // createdTs counts seconds, while Date takes milliseconds.
        Date created = new Date(mTask.createdTs * 1000);
        ((TextView) view.findViewById(R.id.created)).setText(getString(R.string.download_info_created,
                DateFormat.getDateFormat(getContext()).format(created) + " " + DateFormat.getTimeFormat(getContext()).format(created)));
        // The box names the folder by its Base64 path.
        ((TextView) view.findViewById(R.id.directory)).setText(getString(R.string.download_info_directory,
                mTask.downloadDir != null ? new String(Base64.decode(mTask.downloadDir, Base64.NO_WRAP)) : ""));

        TextView error = view.findViewById(R.id.error);
        // The error string is looked up only for an errored task; for any other status the text is
        // cleared.
        error.setVisibility(mTask.status == DownloadTask.Status.error ? View.VISIBLE : View.GONE);
        error.setText(mTask.status == DownloadTask.Status.error ? EntityResourcesUtils.DownloadTask.getErrorString(getContext(), mTask.error) : null);
    }
}
