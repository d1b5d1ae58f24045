/*
 * Lists a node's endpoints, first from the "endpoints" argument and then from the box after each
 * change. Endpoints marked internal are dropped. The remaining list is shared by the click handler
 * and the adapter, which both index it by row position. A tap passes through isWritable;
 * editEndpoint then picks how to set the value, setValue sends it, and reload reads the node back
 * and shows its endpoints again.
 */
package fr.evlevel.android.compagnon.automation

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.Utils
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.HomeNode
import fr.evlevel.android.fbxosapi.requestdata.HomeEndpointValueData

/**
 * The values of a node's endpoints. A tap on a writable one sets it: a boolean is toggled, an
 * action is triggered, any other value is typed in. The node is read again after each change.
 */
class HomeNodeEndpointListFragment : Fragment() {
    /**
     * Node id from the "nodeId" argument, needed by both setValue and reload.
     */
    private var nodeId = 0L
    /**
     * From the "enableItems" argument; when false, no row is writable.
     */
    private var enableItems = true
    /**
     * Backing list of the adapter. It is cleared and refilled in place, so the adapter keeps
     * drawing from the same object.
     */
    private val endpoints = ArrayList<HomeNode.Endpoint>()
    private var adapter: Adapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        nodeId = args.getLong("nodeId")
        enableItems = args.getBoolean("enableItems", true)
        // This runs before the view exists, so the adapter is still null here. onViewCreated then
        // shows the filled list.
        showEndpoints(args.getParcelableArrayList("endpoints"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_node_endpoints, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.list)
        list.emptyView = view.findViewById(R.id.empty)
        adapter = Adapter().also { list.adapter = it }
        // The row position indexes endpoints directly, since the adapter draws from the same list.
        list.setOnItemClickListener { _, _, position, _ -> editEndpoint(endpoints[position]) }
    }

    private fun showEndpoints(all: List<HomeNode.Endpoint>?) {
        endpoints.clear()
        // A null list leaves the page empty.
        all?.filterTo(endpoints) { it.visibility != HomeNode.Endpoint.Visibility.internal }
        adapter?.notifyDataSetChanged()
    }

    /**
     * An endpoint is writable only when editing is enabled and it has a ui description whose
     * access is anything other than r.
     */
    private fun isWritable(endpoint: HomeNode.Endpoint) =
        enableItems && endpoint.ui != null && endpoint.ui?.access != HomeNode.Endpoint.Ui.Access.r

    private fun editEndpoint(endpoint: HomeNode.Endpoint) {
        if (!isWritable(endpoint)) return
        when (endpoint.valueType) {
            HomeNode.Endpoint.ValueType._bool ->
                setValue(endpoint, HomeEndpointValueData.Boolean(endpoint.value?.toBoolean() != true))
            // A void endpoint has no value to keep, so sending true triggers it.
            HomeNode.Endpoint.ValueType._void -> setValue(endpoint, HomeEndpointValueData.Boolean(true))
            else -> {
                val input = EditText(requireContext())
                input.setText(endpoint.value)
                // Non-string types get a signed decimal number keyboard, but the text still goes
                // to the box as a string.
                if (endpoint.valueType != HomeNode.Endpoint.ValueType._string) {
                    input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                }
                AlertDialog.Builder(requireContext())
                    .setTitle(endpoint.label)
                    .setView(Utils.makeDialogCustomView(input))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        setValue(endpoint, HomeEndpointValueData.String(input.text.toString()))
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    private fun setValue(endpoint: HomeNode.Endpoint, value: HomeEndpointValueData) {
        // After a success the node is read back, so the list shows the values the box now holds.
        EvlevelOsService.getInstance().setHomeEndpointValue(nodeId, endpoint.id, value).enqueue(activity, object : FbxCallback<Void> {
            override fun onSuccess(result: Void?) {
                reload()
            }

            override fun onFailure(e: ApiException?) {
                activity.displayError(e)
            }
        })
    }

    private fun reload() {
        EvlevelOsService.getInstance().getHomeNode(nodeId).enqueue(activity, object : FbxCallback<HomeNode> {
            override fun onSuccess(result: HomeNode) {
                showEndpoints(result.showEndpoints)
            }

            override fun onFailure(e: ApiException?) {
                activity.displayError(e)
            }
        })
    }

    /**
     * The base ArrayAdapter fills the label view; getView then sets label, value and icon from the
     * endpoint at that position.
     */
    private inner class Adapter : ArrayAdapter<HomeNode.Endpoint>(requireContext(), R.layout.cell_home_endpoint, R.id.label, endpoints) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val endpoint = endpoints[position]
            view.findViewById<TextView>(R.id.label).text = endpoint.label
            view.findViewById<TextView>(R.id.value).text = endpoint.getPrintableValue()
            Utils.loadImage(context.applicationContext, endpoint.iconUrl(), view.findViewById<ImageView>(R.id.icon))
            return view
        }

        /**
         * Rows that are not writable are disabled, so a tap on them does nothing.
         */
        override fun isEnabled(position: Int) = isWritable(endpoints[position])
    }
}
