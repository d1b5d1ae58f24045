/*
 * Lists every partition of every storage disk of the box as one flat list, each row showing free
 * and total space plus a busy note. On every start, onStart fetches the disks and flattens their
 * partitions into the list. A tap hands the partition to the host activity through
 * DiskPartitionListListener, which is held only between onAttach and onDetach. PartitionAdapter
 * builds each row from the fragment's string resources.
 */
package fr.evlevel.android.compagnon.files;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.DiskPartition;
import fr.evlevel.android.fbxosapi.entity.StorageDisk;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the file browser: the partitions of the box's disks. Tapping one opens it in the
 * host, which implements DiskPartitionListListener.
 */
public class DiskPartitionsFragment extends AbstractItemListFragment<DiskPartition> {

    public interface DiskPartitionListListener {
        void onDiskPartitionSelected(DiskPartition diskPartition);
    }

    /**
     * Null when the host does not implement the interface, and again after detach. Taps are
     * ignored while it is null.
     */
    public DiskPartitionListListener mDiskPartitionListListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DiskPartitionListListener) {
            mDiskPartitionListListener = (DiskPartitionListListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it has left.
        mDiskPartitionListListener = null;
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.filesystem_partitions_empty_text));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Partitions given at launch ("initial_items") are shown at once and then refreshed.
        EvlevelOsService.Factory.getInstance().getStorageDisks().enqueue(getActivity(), new FbxCallback<List<StorageDisk>>() {
            @Override
            public void onSuccess(List<StorageDisk> disks) {
                // Partitions keep the disks' order, and within each disk their own order. For
                // example, disks with 2 and 1 partitions give 3 rows, the first disk's two coming
                // first. A disk whose partitions are null adds nothing.
                ArrayList<DiskPartition> partitions = new ArrayList<>();
                for (StorageDisk disk : disks) {
                    if (disk.partitions != null) {
                        partitions.addAll(disk.partitions);
                    }
                }
                setItems(partitions);
            }

            @Override
            public void onFailure(ApiException e) {
                // getActivity() is null once the fragment is detached, and instanceof on null is
                // false, so the error is then dropped without a crash.
                if (getActivity() instanceof AbstractBaseActivity) {
                    ((AbstractBaseActivity) getActivity()).displayError(e);
                }
            }
        });
    }

    @Override
    public void onListItemClick(AbsListView parent, View view, int position, long id) {
        if (mDiskPartitionListListener != null) {
            // The partition is read back from the list itself, so the tapped position maps to the
            // row shown.
            mDiskPartitionListListener.onDiskPartitionSelected((DiskPartition) parent.getItemAtPosition(position));
        }
    }

    @Override
    public ListAdapter createListAdapter(ArrayList<DiskPartition> items) {
        return new PartitionAdapter(getActivity(), items);
    }

    public class PartitionAdapter extends ArrayAdapter<DiskPartition> {

        public PartitionAdapter(Context context, List<DiskPartition> partitions) {
            // ArrayAdapter writes each partition's toString() into R.id.name. getView then fills
            // the separate details line.
            super(context, R.layout.cell_disk_partition, R.id.name, partitions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            DiskPartition partition = getItem(position);
            // Both byte counts are formatted by Utils into readable sizes and placed into the
            // free-space string.
            String details = getString(R.string.filesystem_partition_free_space,
                    Utils.getFormatedFileSize(partition.freeBytes, getContext()),
                    Utils.getFormatedFileSize(partition.totalBytes, getContext()));
            // For a busy disk, the busy note is appended after a dash to the same details line.
            if (partition.isDiskBusy) {
                details += " - " + getString(R.string.filesystem_partition_busy);
            }
            ((TextView) view.findViewById(R.id.details)).setText(details);
            return view;
        }
    }
}
