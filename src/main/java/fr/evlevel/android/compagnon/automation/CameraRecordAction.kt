/*
 * Handles the actions on one camera record, addressed by its stream URL: downloading, sharing and
 * deleting. Download and share first store the URL in pendingStreamUrl, then run their
 * AfterPermission step, which reads it back. A caller that receives a storage permission result
 * can therefore call that step later without the URL. A download is handed to FileDownloadService
 * as a foreground service. A share fetches the file into the app cache through
 * Utils.downloadCameraFile and then opens a chooser. Deletion goes straight to the box API and
 * reports through the two lambdas.
 */
package fr.evlevel.android.compagnon.automation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.FileDownloadService
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.Utils
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.EvlevelFile
import java.io.File

/**
 * What can be done with one camera record: download it to the device, share it, delete it. A
 * download waiting for the storage permission is kept until the permission result comes.
 */
class CameraRecordAction {
    /**
     * Stream URL of the last download or share asked for. Each new request overwrites it, and the
     * AfterPermission steps return without doing anything while it is null.
     */
    private var pendingStreamUrl: String? = null

    /**
     * On Android 10 and later, or when the permission is already granted, the download starts at
     * once. Otherwise DOWNLOAD_PERMISSION_REQUEST goes with the permission request, so the result
     * can be matched back to this download.
     */
    fun downloadCameraRecord(activity: FragmentActivity, streamUrl: String) {
        pendingStreamUrl = streamUrl
        // Public storage needs the write permission only before Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            downloadCameraRecordAfterPermission(activity)
        } else {
            requestStoragePermission(activity, HomeCameraHistoryFragment.DOWNLOAD_PERMISSION_REQUEST)
        }
    }

    /**
     * The record goes through the download service, as the box's files do.
     */
    fun downloadCameraRecordAfterPermission(activity: FragmentActivity) {
        // Nothing has been asked for yet, so no download is started.
        val streamUrl = pendingStreamUrl ?: return
        val intent = Intent(activity, FileDownloadService::class.java)
        intent.action = "cameraFile"
        // The service gets the record as an EvlevelFile built by recordFile, plus the box uid kept
        // in Configuration.
        intent.putExtra("evlevelFile", recordFile(streamUrl))
        intent.putExtra("evlevelUid", Configuration.getInstance(activity).evlevelUid)
        // A service started this way must call startForeground soon after it starts, as Android
        // requires from version 8 on.
        ContextCompat.startForegroundService(activity, intent)
        Toast.makeText(activity, R.string.camera_record_download_started, Toast.LENGTH_SHORT).show()
    }

    /**
     * The shared copy is kept in the app's cache, so no permission is needed.
     */
    fun shareCameraRecord(activity: FragmentActivity, streamUrl: String) {
        pendingStreamUrl = streamUrl
        shareCameraRecordAfterPermission(activity)
    }

    fun shareCameraRecordAfterPermission(activity: FragmentActivity) {
        val streamUrl = pendingStreamUrl ?: return
        // The local copy takes the last segment of the URL as its name, inside cache/camera, which
        // mkdirs creates if it is missing. For example, a URL ending in /rec/1234.mp4 is saved as
        // cache/camera/1234.mp4.
        val file = recordFile(streamUrl)
        val dir = File(activity.cacheDir, "camera")
        dir.mkdirs()
        val localFile = File(dir, file.name)
        // The application context is used for the download and the provider URI, so neither
        // depends on the activity.
        val context = activity.applicationContext
        // Both results are posted to the main looper, because the activity and its dialogs may
        // only be touched there.
        val mainHandler = Handler(Looper.getMainLooper())
        // The callbacks come from a worker thread.
        Utils.downloadCameraFile(context, file, DocumentFile.fromFile(localFile), object : FbxCallback<Uri> {
            override fun onSuccess(result: Uri?) {
                mainHandler.post {
                    // The activity may have closed during the download, and the chooser is then
                    // not opened.
                    if (activity.isFinishing) return@post
                    val send = Intent(Intent.ACTION_SEND)
                    send.type = file.mimetype
                    // The file is passed as a content URI from the app's FileProvider authority.
                    // The read grant below lets the receiving app open it, which it could not do
                    // with a private cache path.
                    send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "fr.evlevel.android.compagnon.provider", localFile))
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(Intent.createChooser(send, activity.getString(R.string.camera_record_share_title)))
                }
            }

            override fun onFailure(e: ApiException?) {
                mainHandler.post { activity.displayError(e) }
            }
        }, null)
    }

    /**
     * Call this from the permission result handler with its grant array. The block runs only when
     * the first permission was granted. An empty array, which Android gives when the request was
     * interrupted, counts as denied. The denial message shows only when the activity is an
     * AbstractBaseActivity.
     */
    fun onStoragePermission(activity: FragmentActivity, grantResults: IntArray, block: () -> Unit) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            block()
        } else {
            (activity as? AbstractBaseActivity)?.displayPermissionDeniedMessage(activity.getString(R.string.camera_record_permission_denied))
        }
    }

    /**
     * Asks the box to delete the record named by camera id and stream URL. The request is enqueued
     * against the activity, and the outcome goes to success or to failure with the error.
     */
    fun deleteCameraRecord(activity: FragmentActivity, cameraId: Long, streamUrl: String, success: () -> Unit, failure: (ApiException) -> Unit) {
        EvlevelOsService.getInstance().deleteCameraRecord(cameraId, streamUrl).enqueue(activity, object : FbxCallback<Void> {
            override fun onSuccess(result: Void?) {
                success()
            }

            override fun onFailure(e: ApiException) {
                failure(e)
            }
        })
    }

    /**
     * Builds the file entity both paths need: the URL as path, its last segment as name, and
     * always the MP4 video type.
     */
    private fun recordFile(streamUrl: String) = EvlevelFile().apply {
        path = streamUrl
        name = Uri.parse(streamUrl).lastPathSegment
        mimetype = "video/mp4"
    }

    /**
     * The history fragment reads the permission results, so the request is made through it when it
     * is there: a request made by the activity never reaches a fragment.
     */
    private fun requestStoragePermission(activity: FragmentActivity, requestCode: Int) {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fragment = findHistoryFragment(activity.supportFragmentManager)
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode)
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    /**
     * Searches the fragment tree depth first, child managers included. The first resumed history
     * fragment found is returned, so the result comes back to a page on screen; null means none is
     * resumed.
     */
    private fun findHistoryFragment(manager: FragmentManager): HomeCameraHistoryFragment? {
        for (fragment in manager.fragments) {
            if (fragment is HomeCameraHistoryFragment && fragment.isResumed) return fragment
            findHistoryFragment(fragment.childFragmentManager)?.let { return it }
        }
        return null
    }
}
