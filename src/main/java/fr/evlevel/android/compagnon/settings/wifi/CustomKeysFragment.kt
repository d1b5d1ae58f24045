/*
 * Shows the Wi-Fi custom keys returned by EvlevelOsService in a list, fetching them again on every
 * start, on the reload menu action and after each revoke. New keys come from two paths: the
 * party-mode action creates a fixed one-day key directly, and the advanced action opens
 * CustomKeyConfigurationActivity and waits for a result under request code 1112. Both paths, like
 * a tap on a row, end in showCustomKey, which opens CustomKeyDetailsActivity. Each row's overflow
 * button opens a popup whose delete entry asks for confirmation before revoking the key. The inner
 * Adapter shows each key's user count and turns its remaining seconds into a permanent,
 * absolute-date or relative label.
 */
package fr.evlevel.android.compagnon.settings.wifi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.Analytics
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey
import fr.evlevel.android.fbxosapi.requestdata.WifiCustomKeyData

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class CustomKeysFragment : AbstractItemListFragment<WifiCustomKey>() {

    companion object {

        /**
         * Day/month/year, then a literal "à", then hour:minute; the adapter uses it for expiry
         * dates more than a month away.
         */
        val DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is never called and the reload action is missing.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_custom_keys, container, false)
    }

    override fun onResume() {
        super.onResume()
        Analytics.setCurrentScreen(activity, Analytics.Screen.Evlevel_WifiGuest)
    }

    /**
     * Reached from the floating action menu and from the two in-layout buttons wired in
     * configureView, so both entry points behave the same.
     */
    override fun onFloatingActionMenuItemClicked(id: Int) {
        when (id) {
            R.id.action_party_mode -> {
                addPartyMode()
            }
            R.id.action_advanced_custom_keys -> {
                startActivityForResult(
                        Intent(context, CustomKeyConfigurationActivity::class.java),
                        1112
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1112 must match the request code passed to startActivityForResult above; any other code
        // goes to the superclass.
        if (requestCode == 1112) {
            if (resultCode == Activity.RESULT_OK) {
                // The safe cast gives null when the extra is absent or of another type, and in
                // that case nothing is shown.
                val customKey = data?.getParcelableExtra(CustomKeyConfigurationActivity.EXTRA_CUSTOM_KEY) as? WifiCustomKey
                if (customKey != null) {
                    showCustomKey(customKey)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun addPartyMode() {
        // Logs the same values the request below uses: 24 hours, full access and 128.
        Analytics.logWifiGuest(
                Analytics.WifiGuestMethodValue.Party,
                24,
                Analytics.WifiGuestAccessTypeValue.Full,
                128
        )
        val description = getString(R.string.wifi_custom_keys_party_title, CustomKeyConfigurationFragment.DATE_FORMAT.format(Date()))
        // The 24-hour duration is sent in seconds, 24 * 3600 = 86400.
        val data = WifiCustomKeyData(description, null, 128, 24 * 3600L, WifiCustomKey.Params.AccessType.full)
        // On success the new key opens straight in the details screen; on failure the error is
        // shown only when the host is an AbstractBaseActivity.
        EvlevelOsService.getInstance()
                .createWifiCustomKey(data)
                .enqueue(activity, object : FbxCallback<WifiCustomKey> {

                    override fun onSuccess(result: WifiCustomKey) {
                        showCustomKey(result)
                    }

                    override fun onFailure(e: ApiException?) {
                        (activity as? AbstractBaseActivity)?.displayError(e)
                    }
                })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.wifi_custom_keys, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_reload -> {
                // Returning true marks the item as handled; every other item falls through to
                // false.
                startGetCustomKeyRequests()
                return true
            }
        }
        return false
    }

    override fun configureView(view: View?, savedInstanceState: Bundle?) {
        addFloatingActionMenuItem(R.id.action_party_mode, getString(R.string.wifi_custom_keys_menu_party_mode), R.drawable.ic_action_party)
        addFloatingActionMenuItem(R.id.action_advanced_custom_keys, getString(R.string.wifi_custom_keys_menu_advanced), R.drawable.ic_action_build)

        // Safe calls leave nothing wired when the layout has no such button.
        view?.findViewById<View>(R.id.button_party_mode)
                ?.apply {
                    setOnClickListener {
                        onFloatingActionMenuItemClicked(R.id.action_party_mode)
                    }
                }
        view?.findViewById<View>(R.id.button_advanced)
                ?.apply {
                    setOnClickListener {
                        onFloatingActionMenuItemClicked(R.id.action_advanced_custom_keys)
                    }
                }
    }

    override fun onStart() {
        super.onStart()
        // Fetching here, not just once, means the list is reloaded after returning from the
        // details or configuration screens.
        startGetCustomKeyRequests()
    }

    fun startGetCustomKeyRequests() {
        EvlevelOsService.getInstance()
                .getWifiCustomKeys()
                .enqueue(activity, object : FbxCallback<List<WifiCustomKey>> {
                    override fun onSuccess(result: List<WifiCustomKey>) {
                        // Copied into an ArrayList because setItems takes that type.
                        setItems(ArrayList<WifiCustomKey>(result))
                    }

                    override fun onFailure(e: ApiException?) {
                        (activity as? AbstractBaseActivity)?.displayError(e)
                    }
                })
    }

    override fun onListItemClick(parent: AbsListView?, view: View?, position: Int, id: Long) {
        // The click position indexes mItems directly.
        val item = mItems[position]
        showCustomKey(item)
    }

    fun showCustomKey(customKey: WifiCustomKey) {
        val intent = Intent(context, CustomKeyDetailsActivity::class.java)
        // Passed under the literal key "customKey", which the details activity has to read back.
        intent.putExtra("customKey", customKey)
        startActivity(intent)
    }

    /**
     * Returns false even after handling delete.
     */
    fun onActionSelected(item: MenuItem, customKey: WifiCustomKey): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                askRevoke(customKey)
            }
        }
        return false
    }

    fun askRevoke(item: WifiCustomKey) {
        // When the fragment is detached there is no activity, and the method returns without
        // showing a dialog.
        AlertDialog.Builder(activity ?: return)
                .setTitle(item.params.description)
                .setMessage(R.string.wifi_custom_keys_delete_dialog_message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    revoke(item)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * Nothing is removed locally: after a successful delete the whole list is fetched again.
     */
    fun revoke(item: WifiCustomKey) {
        Analytics.logWifiGuestDelete()
        EvlevelOsService.getInstance()
                .deleteWifiCustomKey(item.id)
                .enqueue(activity, object : FbxCallback<Void> {
                    override fun onSuccess(v: Void?) {
                        startGetCustomKeyRequests()
                    }

                    override fun onFailure(e: ApiException) {
                        (activity as? AbstractBaseActivity)?.displayError(e)
                    }
                })
    }

    /**
     * Throws when the fragment is not attached, because the adapter needs a Context.
     */
    override fun createListAdapter(items: ArrayList<WifiCustomKey>): ListAdapter {
        val context = context
        if (context != null) {
            return Adapter(context, items)
        } else {
            throw IllegalStateException("No context !")
        }
    }

    override fun displayFloatingActionMenu(): Boolean {
        return true
    }

    /**
     * R.id.description is the TextView that ArrayAdapter fills with the item's toString; getView
     * then overwrites it with the real description.
     */
    inner class Adapter(context: Context, items: ArrayList<WifiCustomKey>) : ArrayAdapter<WifiCustomKey>(context, R.layout.cell_wifi_custom_key, R.id.description, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val row = super.getView(position, convertView, parent)
            val item = getItem(position) ?: throw IllegalStateException("Item is null")
            // Tagged on every bind so the popup listener, created only once per row view, reads
            // the item currently shown by a recycled row.
            row.setTag(R.id.tag_item, item)

            // The holder is created only for a newly inflated row; its init block stores itself
            // under tag_view_holder so later binds reuse it.
            val viewHolder = row.getTag(R.id.tag_view_holder) as? ViewHolder ?: ViewHolder(row) // init from layout

            val expires = GregorianCalendar()
            // Expiry is now plus remaining seconds converted to milliseconds.
            expires.timeInMillis = expires.timeInMillis + item.remaining * 1000

            val oneMonth = GregorianCalendar()
            oneMonth.add(Calendar.MONTH, 1)
            val users = item.users
            val usersCount = users?.size ?: 0
            viewHolder.usercount.text = "${usersCount}/${item.params.maxUseCount}"
            viewHolder.description.text = item.params.description
            // Zero remaining means the key never expires; expiries later than one month from now
            // show a date, and all others show a relative delay.
            if (item.remaining == 0L) {
                viewHolder.key.text = getString(R.string.wifi_custom_keys_permanent)
            } else if (expires.after(oneMonth)) {
                viewHolder.key.text = getString(R.string.wifi_custom_keys_expire_date, DATE_FORMAT.format(expires.time))
            } else {
                // Example: remaining 93780 s gives 93780000 ms, so days = 1, hours = 7380000 /
                // 3600000 = 2 and minutes = 180000 / 60000 = 3. Zero units are dropped, so under
                // 60 s the joined text is empty.
                val remaining = item.remaining * 1000
                val days = (remaining / (24 * 3600 * 1000)).toInt()
                val hours = (remaining % (24 * 3600 * 1000) / (3600 * 1000)).toInt()
                val minutes = (remaining % (3600 * 1000) / (60 * 1000)).toInt()
                val parts = ArrayList<String>()
                if (days > 0) {
                    parts.add(resources.getQuantityString(R.plurals.wifi_custom_keys_expire_days, days, days))
                }
                if (hours > 0) {
                    parts.add(resources.getQuantityString(R.plurals.wifi_custom_keys_expire_hours, hours, hours))
                }
                if (minutes > 0) {
                    parts.add(resources.getQuantityString(R.plurals.wifi_custom_keys_expire_minutes, minutes, minutes))
                }
                viewHolder.key.text = getString(R.string.wifi_custom_keys_expire_delay, parts.joinToString(" "))
            }

            return row
        }

        inner class ViewHolder(view: View) {

            val description: TextView = view.findViewById(R.id.description)

            val key: TextView = view.findViewById(R.id.key)

            val usercount: TextView = view.findViewById(R.id.usercount)

            init {

                // Registering the holder here is what lets getView find it again on recycled rows.
                view.setTag(R.id.tag_view_holder, this)

                val imageButton = view.findViewById<View>(R.id.action)
                imageButton.setOnClickListener { anchor ->
                    val popupMenu = PopupMenu(imageButton.context, anchor)
                    popupMenu.menuInflater.inflate(R.menu.context_wifi_custom_key, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener { menuItem ->
                        val item = view.getTag(R.id.tag_item) as WifiCustomKey
                        this@CustomKeysFragment.onActionSelected(menuItem, item)
                    }
                    popupMenu.show()
                }
                // A focusable child inside a list row stops the row from receiving item clicks,
                // which would break onListItemClick.
                imageButton.isFocusable = false
            }
        }
    }
}
