/*
 * Shows live details of one Wi-Fi station, built on top of the LAN host details screen. The
 * activity hands its intent extras to the fragment as arguments. The fragment reads the station
 * from them and stores its host under "lanHost" before the parent is created, then adds the Wi-Fi
 * rows. updatePreferences fills the summaries and schedules refreshWifiStation, whose result
 * replaces wifiStation and lanHost and, while started, re-enters updatePreferences. onStop cancels
 * the pending refresh.
 */
package fr.evlevel.android.compagnon.settings.wifi

import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.lan.LanHostDetailsFragment
import fr.evlevel.android.compagnon.ui.DoubleStatePreference
import fr.evlevel.android.compagnon.utils.Utils
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.WifiStation

class WifiStationDetailsActivity : AbstractBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            val frag = WifiStationDetailsFragment()
            frag.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, frag)
                    .commit()
        }
    }

    class WifiStationDetailsFragment : LanHostDetailsFragment() {

        lateinit var wifiStation: WifiStation

        override fun onCreate(savedInstanceState: Bundle?) {
            // Without a "wifiStation" parcelable there is nothing to show, so creation fails at
            // once.
            wifiStation = arguments?.getParcelable("wifiStation") ?: throw IllegalStateException("Missing WifiStation object")
            // Stored before super.onCreate so the argument is already present when the parent's
            // onCreate runs.
            arguments?.putParcelable("lanHost", wifiStation.host)
            super.onCreate(savedInstanceState)
        }

        /**
         * The no-argument Handler binds to the looper of the creating thread, here the main
         * thread, so refreshes run on the UI thread.
         */
        val handler = Handler()
        /**
         * One shared Runnable instance, so removeCallbacks cancels exactly the refresh that was
         * posted.
         */
        val refresh = Runnable { refreshWifiStation() }

        override fun onStop() {
            super.onStop()
            handler.removeCallbacks(refresh)
        }

        /**
         * This is a polling loop: each successful fetch while started calls updatePreferences,
         * which posts the next refresh one second later. A failure posts nothing, so polling stops.
         */
        fun refreshWifiStation() {
            // getInt returns 0 for a missing key, so this returns early only when arguments itself
            // is null.
            val apId = arguments?.getInt("apId") ?: return
            // The station is looked up by access point id and by the MAC of the last known
            // station.
            EvlevelOsService.Factory.getInstance().getWifiAccessPointStation(apId, wifiStation.mac).enqueue(activity, object : FbxCallback<WifiStation> {
                override fun onSuccess(result: WifiStation) {
                    wifiStation = result
                    val host = wifiStation.host
                    // The inherited host rows read lanHost, so it is replaced alongside the
                    // station.
                    lanHost = host
                    // After onStop the answer is only kept: onStart shows it and polls again.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        updatePreferences()
                    }
                }

                override fun onFailure(exception: ApiException) {
                }
            })
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            super.onCreatePreferences(savedInstanceState, rootKey)
            // Parent rows come first, then the Wi-Fi rows are appended to the same screen.
            addPreferencesFromResource(R.xml.wifi_host_details)
        }

        override fun updatePreferences() {
            super.updatePreferences()
            // Any state other than authenticated shows the not-authenticated text.
            findPreference<Preference>(getString(R.string.pref_key_wifi_host_auth))?.summary = when (wifiStation.state) {
                WifiStation.State.authenticated -> getString(R.string.wifi_host_auth)
                else -> getString(R.string.wifi_host_not_auth)
            }
            findPreference<Preference>(getString(R.string.pref_key_wifi_host_active))?.summary = when {
                // An inactive value of 12 is formatted into the inactive text; 0 or less shows the
                // active text.
                wifiStation.inactive > 0 -> getString(R.string.wifi_host_inactive, wifiStation.inactive)
                else -> getString(R.string.lan_host_active)
            }
            findPreference<Preference>(getString(R.string.pref_key_wifi_host_signal))?.summary = getString(R.string.wifi_host_signal, wifiStation.signal)
            (findPreference<Preference>(getString(R.string.pref_key_wifi_host_link)) as? DoubleStatePreference)?.apply {
                // On the two-value rows, summary holds the receive side and summary2 the transmit
                // side; rows that are not DoubleStatePreference are skipped by the safe cast.
                summary = Utils.getFormatedBitRate(wifiStation.lastRx.bitrate, context)
                summary2 = Utils.getFormatedBitRate(wifiStation.lastTx.bitrate, context)
            }
            (findPreference<Preference>(getString(R.string.pref_key_wifi_host_rate)) as? DoubleStatePreference)?.apply {
                summary = Utils.getFormatedRate(wifiStation.rxRate, context)
                summary2 = Utils.getFormatedRate(wifiStation.txRate, context)
            }
            (findPreference<Preference>(getString(R.string.pref_key_wifi_host_bytes)) as? DoubleStatePreference)?.apply {
                summary = Utils.getFormatedFileSize(wifiStation.rxBytes, context)
                summary2 = Utils.getFormatedFileSize(wifiStation.txBytes, context)
            }
            // Also called from onStart and after a rename: one pending refresh at a time.
            handler.removeCallbacks(refresh)
            handler.postDelayed(refresh, 1000)
        }


    }


}
