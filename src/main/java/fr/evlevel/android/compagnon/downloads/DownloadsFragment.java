/*
 * Shows a list of download tasks and draws each row according to the task's status. It forwards
 * row taps and the chosen row popup actions to a DownloadListListener. The listener comes from the
 * host context on attach or from setDownloadListListener, and is cleared on detach, so every
 * forwarding path checks it for null first. newInstance packs the page position and the starting
 * tasks into the arguments bundle, and the base page fragment builds the adapter through
 * createListAdapter. Each row keeps its current task on its view, so the action popup, which is
 * wired once per cell, acts on whatever task the row shows when clicked.
 */
package fr.evlevel.android.compagnon.downloads;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends AbstractItemListPageFragment<DownloadTask> {
	/**
	 * Null while nothing is attached; onAttach and setDownloadListListener both overwrite it, so
	 * whichever runs last decides the listener.
	 */
	public DownloadListListener mDownloadListListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host is adopted only when it implements the interface; otherwise a listener set
		// earlier through the setter is kept.
		if (context instanceof DownloadListListener) {
			mDownloadListListener = (DownloadListListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps clicks that arrive after detach from reaching the old host.
		mDownloadListListener = null;
	}

	public interface DownloadListListener {
		void onDownloadSelected(DownloadTask task);

		boolean onDownloadActionSelected(DownloadTask task, MenuItem item);
	}

	public void setDownloadListListener(DownloadListListener downloadListListener) {
		mDownloadListListener = downloadListListener;
	}

	public static DownloadsFragment newInstance(int position, ArrayList<DownloadTask> tasks) {
		Bundle args = new Bundle();
		args.putInt("fragmentPosition", position);
		// putParcelableArrayList needs DownloadTask to be Parcelable; a null list is stored as
		// null.
		args.putParcelableArrayList("initial_items", tasks);

		DownloadsFragment fragment = new DownloadsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void configureView(View view, Bundle savedInstanceState) {
		FbxLog.d("STATE", "create view with state " + savedInstanceState + " results:" + mItems + " isDetached:"
				+ isDetached());
		// Text the base list shows when there are no tasks.
		setEmptyText(getString(R.string.downloads_empty_text));
	}

	@Override
	public void onListItemClick(AbsListView parent, View v, int position, long id) {
		DownloadTask task = (DownloadTask) parent.getItemAtPosition(position);
		if (mDownloadListListener != null) {
			mDownloadListListener.onDownloadSelected(task);
		}
	}

	/**
	 * Returns false, so the menu click counts as not handled, when no listener is attached;
	 * otherwise it returns the listener's answer.
	 */
	public final boolean notifyActionSelected(MenuItem item, DownloadTask task) {
		return mDownloadListListener != null && mDownloadListListener.onDownloadActionSelected(task, item);
	}

	@Override
	public ArrayAdapter<DownloadTask> createListAdapter(ArrayList<DownloadTask> downloads) {
		// ArrayAdapter keeps the list it is given rather than a copy, so later changes to this
		// list appear after the adapter is notified.
		return new DownloadsAdapter(getActivity(), downloads);
	}

	@Override
	public boolean hasExtraPaddingForFloatingActionButton() {
		return true;
	}

	/**
	 * An inner class, so it can reach the fragment's getString, getActivity and
	 * notifyActionSelected.
	 */
	public class DownloadsAdapter extends ArrayAdapter<DownloadTask> {

		public DownloadsAdapter(Context context, List<DownloadTask> items) {
			// ArrayAdapter inflates cell_download_task and writes the task's toString into the
			// label view; the other views are filled in getView.
			super(context, R.layout.cell_download_task, R.id.label, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView reuses convertView when one is given, so a holder is found on recycled
			// cells and is only built for newly inflated ones.
			final View ret = super.getView(position, convertView, parent);
			DownloadViewHolder holder = (DownloadViewHolder) ret.getTag(R.id.holder);
			if (holder == null) {
				// The holder constructor tags itself onto the cell, so this branch runs once per
				// view.
				holder = new DownloadViewHolder(ret);
			}

			DownloadTask task = getItem(position);
			// The bound task is kept on the cell for the action popup
			ret.setTag(R.id.item, task);

            // The icon is set on every bind because a recycled cell may still show the previous
            // task's icon.
            holder.icon.setImageResource(EntityResourcesUtils.DownloadTask.getIconResource(getContext(), task));

            // Each branch sets the visibility of progress and remainingTime itself, because a
            // recycled cell keeps whatever the previous task left there.
            switch (task.status) {
                // Transitional states have no measurable progress, so the bar spins and the
                // remaining time is hidden but keeps its space (INVISIBLE, not GONE).
                case starting:
                case stopping:
                case checking:
                case repairing:
                case extracting:
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setIndeterminate(true);
                    holder.remainingTime.setVisibility(View.INVISIBLE);
                    holder.size.setText(EntityResourcesUtils.DownloadTask.getFormattedSize(getContext(), task));
                    break;
                case done:
                    holder.progress.setVisibility(View.GONE);
                    if (task.type == DownloadTask.Type.bt) {
                        holder.remainingTime.setVisibility(View.VISIBLE);
                        // Only bt tasks show a share ratio; for example, 300 bytes sent over 200
                        // received passes 1.5 to the format string.
                        holder.remainingTime.setText(getString(R.string.download_ratio_done, (double)task.txBytes / task.rxBytes));
                    } else {
                        holder.remainingTime.setVisibility(View.INVISIBLE);
                    }
                    holder.size.setText(EntityResourcesUtils.DownloadTask.getFormattedSize(getContext(), task));
                    break;
                case error:
                    holder.progress.setVisibility(View.GONE);
                    holder.remainingTime.setVisibility(View.INVISIBLE);
                    // The error text goes into an HTML string resource and is rendered with
                    // Html.fromHtml, so markup in the resource is styled.
                    holder.size.setText(Html.fromHtml(getString(R.string.download_error, EntityResourcesUtils.DownloadTask.getErrorString(getContext(), task.error))));
                    break;
                case seeding:
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setIndeterminate(false);
                    // Seeding tracks upload, so the bar and the text use txPct. A txPct of 2500 is
                    // passed to the text as 25.0, and a stopRatio of 150 is passed as 1.5.
                    holder.progress.setProgress(task.txPct);
                    holder.remainingTime.setVisibility(View.VISIBLE);
                    holder.remainingTime.setText(getString(R.string.downloads_seeding_progress, task.txPct / 100d));
                    holder.size.setText(getString(R.string.download_ratio_seeding, task.txBytes / (double) task.rxBytes, task.stopRatio / 100f));
                    break;
                // Any other status, including downloading and stopped, shows receive progress from
                // rxPct along with the remaining time and the downloaded size.
                default:
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setIndeterminate(false);
                    holder.progress.setProgress(task.rxPct);
                    holder.remainingTime.setText(EntityResourcesUtils.DownloadTask.getFormattedRemainingTime(getContext(), task));
                    holder.remainingTime.setVisibility(View.VISIBLE);
                    holder.size.setText(EntityResourcesUtils.DownloadTask.getFormattedDownloadedSize(getContext(), task, true));
                    break;
            }
			return ret;
		}

        /**
         * Caches the cell's subviews and wires the action button once per cell.
         */
        public class DownloadViewHolder {

            public final TextView size;
            public final TextView remainingTime;
            public final ProgressBar progress;
            public final ImageView icon;

            public DownloadViewHolder(final View cell) {
                size = cell.findViewById(R.id.size);
                remainingTime = cell.findViewById(R.id.remaining_time);
                progress = cell.findViewById(R.id.progress);
                icon = cell.findViewById(R.id.icon);

                final View action = cell.findViewById(R.id.action);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time rather than captured at construction, because the
                        // cell may since have been rebound to another task.
                        final DownloadTask task = (DownloadTask) cell.getTag(R.id.item);

                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        MenuInflater inflater = popup.getMenuInflater();
                        Menu menu = popup.getMenu();
                        inflater.inflate(R.menu.context_downloads, menu);
                        // Pause shows only while downloading or seeding, resume only when stopped,
                        // retry only on error, and the ratio only for bt tasks.
                        menu.findItem(R.id.menu_download_pause).setVisible(
                                task.status == DownloadTask.Status.downloading
                                        || task.status == DownloadTask.Status.seeding);
                        menu.findItem(R.id.menu_download_resume).setVisible(
                                task.status == DownloadTask.Status.stopped);
                        menu.findItem(R.id.menu_download_restart).setVisible(
                                task.status == DownloadTask.Status.error);
                        menu.findItem(R.id.menu_download_ratio).setVisible(task.type == DownloadTask.Type.bt);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The task is the one read when the popup opened, even if the cell
                                // is rebound before the item is chosen.
                                return notifyActionSelected(item, task);
                            }
                        });
                        popup.show();
                    }
                });
                // Keeping the button unfocusable lets the row itself still receive list item
                // clicks.
                action.setFocusable(false);

                // Stored under R.id.holder, which getView reads back so the holder is not rebuilt.
                cell.setTag(R.id.holder, this);
            }
        }
	}
}
