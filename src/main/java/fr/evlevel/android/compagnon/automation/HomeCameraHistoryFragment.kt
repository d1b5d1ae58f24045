/*
 * Shows the recorded clips of the camera attached to a home node as a list grouped by day, newest
 * first, and reloads it every five seconds while the fragment is started. loadCameras finds the
 * camera whose nodeId matches the node argument, then loadRecords rebuilds the shared items list
 * of SectionHeader and HistoryCameraRecord entries that the adapter reads directly, so every
 * change to items is followed by notifyDataSetChanged. RecordPresenter binds each row and sends
 * delete, download and share requests back through callbacks to CameraRecordAction.
 * Multiple-delete mode pauses polling, drives an action mode on the host activity and deletes the
 * selected records in one batch call, falling back to one call per record.
 */
package fr.evlevel.android.compagnon.automation

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.media.CameraViewer
import fr.evlevel.android.compagnon.ui.AbstractPageFragment
import fr.evlevel.android.compagnon.utils.ClassPresenterAdapter
import fr.evlevel.android.compagnon.utils.Presenter
import fr.evlevel.android.compagnon.utils.SectionHeader
import fr.evlevel.android.compagnon.utils.SectionHeaderPresenter
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.compagnon.utils.getDateInMSAtBeginningOfTheDay
import fr.evlevel.android.compagnon.utils.setTextOrGone
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.ErrorCode
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.Camera
import fr.evlevel.android.fbxosapi.entity.CameraRecord
import fr.evlevel.android.fbxosapi.entity.CameraRecordTimestamps
import fr.evlevel.android.fbxosapi.entity.HomeNode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class HomeCameraHistoryFragment : AbstractPageFragment() {
    /**
     * Read from the "node" argument; onCreate throws if it is absent, so it is set before any view
     * callback runs.
     */
    private lateinit var node: HomeNode
    /**
     * Stays null until loadCameras finds a match; while null, single deletes do nothing and the
     * viewer intent gets null name and id extras.
     */
    private var camera: Camera? = null
    /**
     * While true, loadRecords discards responses so a reload cannot wipe the user's selection.
     */
    private var multipleDeleteModeEnabled = false

    /**
     * The same list instance is handed to the adapter, so it must be mutated in place and never
     * reassigned.
     */
    private var items = ArrayList<Any>()
    private val handler = Handler()
    /**
     * Polling only continues because each successful loadRecords reposts this runnable; a failed
     * call or a node with no camera ends the chain until onStart or leaving delete mode posts it
     * again.
     */
    private var refresh = Runnable {
        loadCameras()
    }
    /**
     * Non-null while the selection action mode is shown; multipleDeleteMode checks it so a second
     * action mode is never started.
     */
    private var mActionMode: ActionMode? = null
    private lateinit var cameraRecordAction: CameraRecordAction

    companion object {
        /**
         * These codes route onRequestPermissionsResult to the pending download or share.
         */
        const val DOWNLOAD_PERMISSION_REQUEST = 1
        const val SHARE_PERMISSION_REQUEST = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        node = arguments?.getParcelable("node") ?: throw IllegalArgumentException("missing node")
        cameraRecordAction = CameraRecordAction()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.simple_recycler_view_fragment, container, false).apply {
                // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this
                // fragment.
                setHasOptionsMenu(true)
            }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Makes the multiple-delete entry visible whenever this page prepares the menu.
        menu.findItem(R.id.action_delete_multiple).isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == R.id.action_delete_multiple) {
        multipleDeleteMode(true)
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty text is shown straight away and stays until loadRecords reports a non-empty
        // list.
        setEmptyText(getString(R.string.home_node_log_empty_text))
        // Results arrive asynchronously, and every callback looks the list up through the view, so
        // the adapter set below is in place by then.
        loadCameras()
        view.findViewById<RecyclerView>(R.id.list).adapter = ClassPresenterAdapter(items).apply {
            addPresenter(SectionHeader::class.java, SectionHeaderPresenter())
            // A long press enters delete mode and toggles the row; bind has already set the view
            // selected, and the toggle turns the record's false flag into true, so the pressed row
            // starts selected.
            addPresenter(HistoryCameraRecord::class.java, RecordPresenter( { deleteCameraRecord(it) }, { cameraRecordAction.downloadCameraRecord(requireActivity(), it.streamUrl) }, { cameraRecordAction.shareCameraRecord(requireActivity(), it.streamUrl) }, { record ->
                multipleDeleteMode(true)
                record.isSelected = !record.isSelected
                view.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                updateActionModeTitle()
            }).apply {
                // In delete mode a click only toggles selection; otherwise it opens the viewer on
                // the clicked record.
                setOnClickListener { item, _ ->
                    if (multipleDeleteModeEnabled) {
                        item.isSelected = !item.isSelected
                        updateActionModeTitle()
                        view.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                    } else {
                        val configuration = Configuration.getInstance(context)
                        val intent = Intent(context, CameraViewer::class.java)
                        intent.putExtra("name", camera?.name)
                        intent.putExtra("cameraId", camera?.id)
                        val urlList = ArrayList<String>()
                        val startDateList: ArrayList<String> = ArrayList()
                        var i = items.indexOf(item)
                        // Walk back to the top of the list, collecting the clicked record and every newer one
                        if (i >= 0) {
                            while (true) {
                                // Items are ordered newest first, so walking back from the clicked
                                // index collects the clicked clip first, then ever newer ones,
                                // skipping headers; e.g. [H, R3, R2, H, R1] clicked on R2 gives
                                // urls for R2 then R3.
                                val index = i--
                                if (items[index] is HistoryCameraRecord) {
                                    val cameraRecord = (items[index] as HistoryCameraRecord).cameraRecord
                                    // The record's streamUrl is taken as a path appended to the
                                    // configured API base URL.
                                    urlList.add(configuration.evlevel.apiUrl + cameraRecord.streamUrl)
                                    startDateList.add(cameraRecord.timeStart.toString())
                                }
                                if (index == 0) break
                            }
                        }
                        intent.putExtra("displayMenu", true)
                        intent.putStringArrayListExtra("videoUrlList", urlList)
                        intent.putStringArrayListExtra("timeStartList", startDateList)
                        startActivity(intent)
                    }
                }
            })
        }
    }

    private fun updateActionModeTitle() {
        // Only records are counted; section headers are skipped even though they share the list.
        val count = items.filter { it is HistoryCameraRecord && it.isSelected }.size
        mActionMode?.title = requireContext().resources.getQuantityString(
                R.plurals.selected_records_title,
                count,
                count
        )
    }

    override fun onStart() {
        super.onStart()
        // The first load comes from onViewCreated; this only schedules the next refresh.
        handler.postDelayed(refresh, 5_000)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(refresh)
    }

    private fun deleteCameraRecord(cameraRecord: HistoryCameraRecord) {
        // Without a resolved camera id the delete request is never sent.
        val cameraId = camera?.id ?: return
        // On success the record is removed and filterItems drops any day header it leaves empty.
        cameraRecordAction.deleteCameraRecord(
            requireActivity(),
            cameraId,
            cameraRecord.cameraRecord.streamUrl,
            success = {
                items.remove(cameraRecord)
                filterItems()
                setEmptyTextVisibility(items.size <= 0)
            },
            failure = { activity.displayError(it) }
        )
    }

    private fun multipleDeleteMode(enabled: Boolean) {
        multipleDeleteModeEnabled = enabled
        if (enabled) {
            // Stops polling so no network reload runs while the user is selecting.
            handler.removeCallbacks(refresh)
            if (mActionMode == null) {
                items.filterIsInstance<HistoryCameraRecord>().forEach {
                    it.deleteModeEnabled = true
                }
                view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                // The cast throws if the host is not HomeNodeEndpointsActivity; the three
                // callbacks are delete, action mode destroyed, and select all.
                mActionMode = (activity as HomeNodeEndpointsActivity).startActionMode(
                    { deleteSelectedCameraRecords() },
                    {
                        // Cleared first so the recursive call's finish() is not invoked on a mode
                        // that is already being destroyed.
                        mActionMode = null
                        multipleDeleteMode(false)
                    },
                    {
                        items.filterIsInstance<HistoryCameraRecord>().forEach {
                            it.isSelected = true
                        }
                        view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                        updateActionModeTitle()
                    }
                )
            }
        } else {
            mActionMode?.finish()
            mActionMode = null
            items.filterIsInstance<HistoryCameraRecord>().forEach {
                it.deleteModeEnabled = false
                it.isSelected = false
            }
            view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
            // Leaving delete mode resumes polling, which loadRecords had stopped reposting.
            handler.postDelayed(refresh, 5_000)
        }
    }

    private fun deleteSelectedCameraRecords() {
        // Applied only after the server confirms the batch deletion, so the list never drops
        // records that still exist.
        val postDeletionUpdate = {
            items.removeAll { it is HistoryCameraRecord && it.isSelected }
            filterItems()
            multipleDeleteMode(false)
            setEmptyTextVisibility(items.size <= 0)
        }
        // Record ids are sent as the batch payload; if none are selected the list is empty.
        val ids = items.filterIsInstance<HistoryCameraRecord>()
            .filter { it.isSelected }
            .map { it.cameraRecord.id }
        val service = EvlevelOsService.getInstance()
        val call = service.deleteCameraRecordList(camera?.id, CameraRecordTimestamps(ArrayList(ids)))
        call.enqueue(activity, object : FbxCallback<Void?> {
            override fun onSuccess(response: Void?) {
                postDeletionUpdate()
            }

            override fun onFailure(failure: ApiException) {
                // On invalid_request each selected record is deleted by its own call; a copy of
                // items is iterated because each success callback removes from items.
                if (failure.errorCode == ErrorCode.invalid_request) {
                    items.toList().forEach {
                        if (it is HistoryCameraRecord && it.isSelected) {
                            deleteCameraRecord(it)
                        }
                    }
                    // Runs right after queuing the single deletes; each callback already holds its
                    // record, so clearing selection here does not stop them.
                    multipleDeleteMode(false)
                } else {
                    // Other failures keep delete mode and the current selection so the user can
                    // retry.
                    activity.displayError(failure)
                }
            }
        })
    }

    /**
     * Request codes match the companion constants. The pending download or share runs only through
     * onStoragePermission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            DOWNLOAD_PERMISSION_REQUEST -> {
                cameraRecordAction.onStoragePermission(requireActivity(), grantResults) {
                    cameraRecordAction.downloadCameraRecordAfterPermission(requireActivity())
                }
            }
            SHARE_PERMISSION_REQUEST -> {
                cameraRecordAction.onStoragePermission(requireActivity(), grantResults) {
                    cameraRecordAction.shareCameraRecordAfterPermission(requireActivity())
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun loadCameras() {
        // Removes any pending refresh so an extra load never leaves two polling chains running.
        handler.removeCallbacks(refresh)
        EvlevelOsService.getInstance().cameras.enqueue(activity, object : FbxCallback<List<Camera>> {
            override fun onSuccess(response: List<Camera>) {
                // Only the first camera attached to this node is used.
                camera = response.firstOrNull { it.nodeId == node.id }
                if (camera != null) {
                    loadRecords()
                }
            }

            override fun onFailure(failure: ApiException) {
                activity.displayError(failure)
            }
        })
    }

    private fun loadRecords() {
        val service = EvlevelOsService.getInstance()
        service.getCameraRecords(camera?.id).enqueue(activity, object : FbxCallback<List<CameraRecord>> {
            override fun onSuccess(response: List<CameraRecord>?) {
                // A response arriving during delete mode is dropped without reposting the refresh.
                if (!multipleDeleteModeEnabled) {
                    items.clear()
                    if (response != null) {
                        // Records are sorted by timeStart in seconds, newest first; a header is
                        // added whenever a record's day start falls below the last header's,
                        // giving one header per day, e.g. D 18:00, D 09:00, D-1 22:00 gives [H(D),
                        // R, R, H(D-1), R].
                        var dateLimit = Long.MAX_VALUE
                        response.sortedByDescending { it.timeStart }
                            .map { HistoryCameraRecord(it) }
                            .forEach {
                                val recordDate = getDateInMSAtBeginningOfTheDay(TimeUnit.SECONDS.toMillis(it.cameraRecord.timeStart))
                                if (recordDate < dateLimit) {
                                    items.add(SectionHeader(recordDate))
                                    dateLimit = recordDate
                                }
                                items.add(it)
                            }
                    }
                    view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                    setEmptyTextVisibility(items.size <= 0)
                    handler.postDelayed(refresh, 5_000)
                }
            }

            override fun onFailure(failure: ApiException) {
                activity.displayError(failure)
            }
        })
    }

    // Drops section headers left without any record below them
    private fun filterItems() {
        // Works on a snapshot so removals from items do not shift the indices being checked.
        var previousItem: Any? = null
        val snapshot = items.toList()
        for ((index, item) in snapshot.withIndex()) {
            // A header in last position has no record below it.
            if (index == snapshot.size - 1 && item is SectionHeader ) {
                items.remove(item)
            }
            val previous = previousItem
            // Two headers in a row mean the earlier day is now empty, so the earlier one is
            // removed; e.g. [H1, H2, R, H3] becomes [H2, R].
            if (item is SectionHeader && previous != null && previous.javaClass == item.javaClass) {
                items.remove(previous)
            }
            previousItem = item
        }
        view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
    }

    private fun setEmptyText(value: String) {
        // Also makes the empty view visible, not just sets its text.
        val emptyView = view?.findViewById<TextView>(R.id.empty)
        emptyView?.visibility = View.VISIBLE
        emptyView?.text = value
    }

    private fun setEmptyTextVisibility(visible: Boolean) {
        // The empty view and the list are always shown in opposite states.
        view?.findViewById<TextView>(R.id.empty)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        view?.findViewById<RecyclerView>(R.id.list)?.visibility =
            if (visible) View.GONE else View.VISIBLE
    }

    private class RecordPresenter(
        val onDelete: (HistoryCameraRecord) -> Unit,
        val onDownload: (CameraRecord) -> Unit,
        val onShare: (CameraRecord) -> Unit,
        val onLongClickListener: (HistoryCameraRecord) -> Unit
    ) : Presenter<HistoryCameraRecord>() {

        companion object {
            /**
             * French patterns; the formatted day starts with a lowercase weekday name, which bind
             * capitalizes.
             */
            val DATE_FORMAT = SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH)
            val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.FRENCH)
        }

        override fun getViewLayout(item: HistoryCameraRecord): Int = R.layout.home_camera_history_viewholder

        override fun bind(itemView: View, item: HistoryCameraRecord) {
            val cameraRecord = item.cameraRecord
            // timeStart is in seconds, while Date expects milliseconds.
            val date = Date(cameraRecord.timeStart * 1000)
            itemView.findViewById<TextView>(R.id.record_date).setTextOrGone(
                DATE_FORMAT.format(date).capitalize()
            )

            itemView.findViewById<TextView>(R.id.record_time).setTextOrGone(TIME_FORMAT.format(date))
            // Drives the row's selected appearance from the record's flag.
            itemView.isSelected = item.isSelected
            val optionView = itemView.findViewById<ImageButton>(R.id.options)
            // The options button is hidden in delete mode so actions cannot run on a single row
            // while selecting.
            optionView?.visibility = if (item.deleteModeEnabled) View.GONE else View.VISIBLE

            if (!item.deleteModeEnabled) {
                itemView.setOnLongClickListener {
                    // Marks the view at once so the row appears selected before the adapter
                    // refreshes.
                    it.isSelected = true
                    onLongClickListener(item)
                    true
                }

                itemView.findViewById<ImageButton>(R.id.options)?.setOnClickListener {
                    PopupMenu(itemView.context, it).run {
                        inflate(R.menu.home_camera_record)
                        setOnMenuItemClickListener {
                            when (it.itemId) {
                                R.id.action_delete -> onDelete(item)
                                // The display entry starts a download of the record.
                                R.id.action_display -> onDownload(cameraRecord)
                                R.id.action_share -> onShare(cameraRecord)
                            }
                            // Returning false leaves the click unconsumed by this listener.
                            false
                        }
                        show()
                    }
                }
            }
        }
    }
}
