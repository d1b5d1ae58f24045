package fr.evlevel.android.compagnon

import android.app.Activity

import fr.evlevel.android.compagnon.utils.FbxLog

/**
 * Stand-in for an analytics service. It sends and stores nothing: each event is only written to
 * the device log, and nothing leaves the app. Calls never throw, and a null activity is accepted.
 */
object Analytics {

    private const val TAG = "Analytics"

    enum class Screen {
        Tv_ProgramGrid, Tv_Records, Evlevel_Downloads, Evlevel_CallLog, Evlevel_LanBrowser,
        Evlevel_FileBrowser, Evlevel_WifiGuest, Evlevel_EvlevelState, Evlevel_Settings_Wan,
        Evlevel_Settings_Lan, Evlevel_Settings_Ipv6, Evlevel_Settings_Freeplugs,
        Evlevel_Settings_Permissions, App_Settings, App_EvlevelList
    }

    enum class BoxNameValue { Mini, One, Revolution, Delta, Pop }

    enum class DownloadType { ByUrl, ByFile }

    enum class DownloadMethod { SingleLink, MultipleLinks, FromExternal, BrowseFileFromApp }

    enum class CallLogMethodValue { delete, markAsRead, call }

    enum class CallLogValue { All, One }

    enum class LteConnectionMethodValue { Settings }

    enum class LteConnectionValue { On, Off }

    enum class WifiGuestMethodValue { Party }

    enum class WifiGuestAccessTypeValue { Full }

    enum class WifiSwitchMethodValue { EvlevelState }

    enum class WifiSwitchValue { On, Off }

    fun setCurrentScreen(activity: Activity?, screen: Screen) {
        log("screen $screen")
    }

    fun logBoxConnection(box: BoxNameValue) {
        log("box connection $box")
    }

    fun logDownload(type: DownloadType, method: DownloadMethod) {
        log("download $type $method")
    }

    fun setStorageAccess(granted: Boolean) {
        log("storage access $granted")
    }

    fun logCallLog(method: CallLogMethodValue, value: CallLogValue?) {
        log("call log $method $value")
    }

    fun setContactAccess(granted: Boolean) {
        log("contact access $granted")
    }

    fun logFileSharing(hours: Int) {
        log("file sharing $hours h")
    }

    fun logLteConnection(method: LteConnectionMethodValue, value: LteConnectionValue) {
        log("lte connection $method $value")
    }

    fun logWifiGuest(method: WifiGuestMethodValue, hours: Int, access: WifiGuestAccessTypeValue, maxUses: Int) {
        log("wifi guest $method $hours h $access $maxUses")
    }

    fun logWifiGuestDelete() {
        log("wifi guest delete")
    }

    fun logWifiSwitch(method: WifiSwitchMethodValue, value: WifiSwitchValue) {
        log("wifi switch $method $value")
    }

    fun setBoxNumber(count: Int) {
        log("box number $count")
    }

    private fun log(event: String) {
        FbxLog.d(TAG, event)
    }
}
