/*
 * Shows every log entry of a node's endpoints in one list, merged across endpoints and sorted
 * newest first. The node from the "node" argument is shown at once. onStart then reads it again
 * from the box and shows that. Each row pairs an endpoint with one of its entries, so the endpoint
 * gives the label and formats the value.
 */
package fr.evlevel.android.compagnon.automation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.HomeNode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The log of a node: every past value of its endpoints, newest first. The node is read again each
 * time the page starts, so values set meanwhile show.
 */
class HomeNodeHistoryFragment : Fragment() {
    private lateinit var node: HomeNode
    private val entries = ArrayList<Pair<HomeNode.Endpoint, HomeNode.Endpoint.LogEntry>>()
    private var adapter: ArrayAdapter<Pair<HomeNode.Endpoint, HomeNode.Endpoint.LogEntry>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing node argument stops the fragment's creation with an exception.
        node = arguments?.getParcelable("node") ?: throw IllegalArgumentException("missing node")
        // The adapter does not exist yet, so this only fills entries for onViewCreated to show.
        showHistory(node)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_node_endpoints, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.list)
        val empty = view.findViewById<TextView>(R.id.empty)
        empty.setText(R.string.home_node_log_empty_text)
        list.emptyView = empty
        adapter = object : ArrayAdapter<Pair<HomeNode.Endpoint, HomeNode.Endpoint.LogEntry>>(requireContext(), R.layout.cell_home_log_entry, R.id.label, entries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                val (endpoint, entry) = entries[position]
                row.findViewById<TextView>(R.id.label).text = endpoint.label
                row.findViewById<TextView>(R.id.value).text = endpoint.formatHistoryValue(entry.value)
                // Timestamps are in seconds and Date takes milliseconds; for example, 90 seconds
                // becomes 90000 ms.
                row.findViewById<TextView>(R.id.date).text = DATE_FORMAT.format(Date(entry.timestamp * 1000))
                return row
            }
        }.also { list.adapter = it }
    }

    override fun onStart() {
        super.onStart()
        EvlevelOsService.getInstance().getHomeNode(node.id).enqueue(activity, object : FbxCallback<HomeNode> {
            override fun onSuccess(result: HomeNode) {
                showHistory(result)
            }

            override fun onFailure(e: ApiException?) {
                activity.displayError(e)
            }
        })
    }

    private fun showHistory(node: HomeNode) {
        entries.clear()
        // Null endpoint lists and null histories add nothing.
        node.showEndpoints?.forEach { endpoint ->
            endpoint.history?.forEach { entries.add(endpoint to it) }
        }
        // Timestamps are in seconds.
        entries.sortByDescending { it.second.timestamp }
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Day, month and year, then the literal "à" before the hour; one instance is shared by
         * every fragment.
         */
        val DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRENCH)
    }
}
