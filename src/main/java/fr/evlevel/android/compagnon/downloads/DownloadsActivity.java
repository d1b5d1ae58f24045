/*
 * Shows a box's download tasks and RSS feeds in a three-page pager, and turns incoming intents
 * into new download tasks or feeds. The activity hosts one DownloadsTabFragment. After creation,
 * checkIntent sends the launching intent either to the RSS prompt or to handleDownloadIntent,
 * which picks a prompt by action, URI scheme and MIME type and calls into the fragment once the
 * user confirms. While started, the fragment polls the box through RefreshHandler every 3000 ms
 * and fills page 0 with all tasks, page 1 with active tasks and page 2 with feeds. Each task or
 * feed action is an asynchronous EvlevelOsService request whose callbacks refresh the lists, and a
 * confirmed intent is cleared so that running checkIntent again shows nothing.
 */
package fr.evlevel.android.compagnon.downloads;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.EvlevelAdapter;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.files.PathPickerDialog;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.entity.RssFeed;
import fr.evlevel.android.fbxosapi.requestdata.DownloadTaskData;
import fr.evlevel.android.fbxosapi.requestdata.RssFeedData;
import fr.evlevel.android.fbxosapi.utils.DocumentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DownloadsActivity extends AbstractBaseActivity
{
    /**
     * Request code for the write-storage request made when a viewed web link is handed to the
     * system download manager; onRequestPermissionsResult matches it to resume that download.
     */
    private static final int PERMISSION_RESULT_DOWNLOAD_EXTERNAL_URL = 10;

    /**
     * The single fragment in R.id.fragment_container. onCreate sets it on both paths: a new
     * instance on first launch, or the restored instance found by container id after recreation.
     * Every intent prompt delivers its result through it.
     */
    public DownloadsTabFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // On recreation the fragment manager restores the fragment itself, so adding a new one
        // here would put a second copy in the container.
        if (savedInstanceState == null)
        {
            mFragment = new DownloadsTabFragment();
            // The launching intent's extras become the fragment's arguments, which is how
            // TabsAdapter can read an "initial_items" list for page 0.
            mFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        }
        else
        {
            mFragment = (DownloadsTabFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Run once the fragment's view exists: the RSS prompt looks up its pager.
        checkIntent();
    }

    /**
     * Chooses the handler from the component the intent named. A launch through the handleRss
     * activity-alias carries the alias class name as its component. Every other launch, including
     * direct starts, goes to handleDownloadIntent, which ignores intents without a supported
     * action. The box picker calls this again after storing its choice in the intent.
     */
    public final void checkIntent()
    {
        Intent intent = getIntent();

        FbxLog.d("RSS", "=>" + intent.getComponent().getClassName());
        if ("fr.evlevel.android.compagnon.downloads.DownloadsActivity.alias.handleRss".equals(intent.getComponent().getClassName()))
        {
            handleRssIntent(intent);
        }
        else
        {
            handleDownloadIntent(intent);
        }
    }

    /**
     * Shows one confirmation prompt for the intent, chosen by its action. ACTION_SEND_MULTIPLE
     * gives a multi-link prompt, ACTION_VIEW and ACTION_SEND give a single link or file prompt,
     * and any other action returns at once. Each prompt holds a button naming the target box,
     * which opens selectEvlevelForIntentDownload. Confirming hands the work to mFragment and
     * clears the intent.
     */
    public final void handleDownloadIntent(Intent intent)
    {
        String evlevelId = intent.getStringExtra("evlevelId");
        final Configuration selectedConfiguration;
        final Configuration config;
        if (evlevelId != null)
        {
            // A "evlevelId" extra, set by the sender or by the box picker, targets that box.
            // Otherwise the current box is used and selectedConfiguration stays null, which the
            // fragment methods read as "use the current box".
            config = Configuration.getInstance(getApplicationContext()).obtainEvlevelConfig(evlevelId);
            selectedConfiguration = config;
        }
        else
        {
            config = Configuration.getInstance(getApplicationContext());
            selectedConfiguration = null;
        }

        // Shows the target box's name. Its click listener is set at the end, once the dialog it
        // must dismiss has been built.
        final AppCompatButton button = new AppCompatButton(this);
        button.setText(config.getEvlevelName());

        final AlertDialog dialog;
        Uri uri = intent.getData();
        final String action = intent.getAction();

        // Actions other than VIEW and SEND land in this branch, and only SEND_MULTIPLE goes
        // further.
        if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action))
        {
            if (!Intent.ACTION_SEND_MULTIPLE.equals(action))
            {
                return;
            }
            // A SEND_MULTIPLE without an EXTRA_STREAM list returns without a prompt and leaves the
            // downloads screen open.
            final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris == null)
            {
                return;
            }
            // The URIs are joined into one comma-separated string. It is shown in the prompt and
            // sent as the url of a single advanced request; askAdvancedDownload also counts a
            // comma in a url as several links. Two URIs a and b give "a,b".
            final String urls = TextUtils.join(",", uris.toArray(new Uri[uris.size()]));
            dialog = new AlertDialog.Builder(this)
                    .setMessage(Html.fromHtml(getString(R.string.downloads_new_task_from_intent_urls_popup_message, urls)))
                    .setTitle(R.string.downloads_new_task_popup_title)
                    .setView(Utils.makeDialogCustomView(button))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The chosen box's upload destination path is sent Base64-encoded with
                            // NO_WRAP, so the string has no line breaks. With no box chosen, the
                            // destination and the configuration are both null, and
                            // newAdvancedDownload uses the current box with a null destination.
                            String destination = selectedConfiguration != null ? Base64.encodeToString(selectedConfiguration.getUploadDestinationPath().getBytes(), Base64.NO_WRAP) : null;
                            Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByUrl, Analytics.DownloadMethod.MultipleLinks);
                            // This multi-link request passes isFolder as true and sends no
                            // credentials.
                            mFragment.newAdvancedDownload(true, null, null, urls, destination, selectedConfiguration);

                            // Clearing the intent stops a later checkIntent from prompting again
                            // for the same intent.
                            clearIntent();
                        }
                    })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling the multi-link prompt closes the whole activity. The magnet and
                    // file prompts below cancel by only closing the dialog.
                    finish();
                }
            })
            .show();
        }
        else
        {
            // ACTION_SEND carries its content in EXTRA_STREAM rather than in the intent data, so
            // the URI is read from there when the data is empty.
            if (uri == null && Intent.ACTION_SEND.equals(action))
            {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            // If neither place holds a URI there is nothing to download, and no prompt is shown.
            if (uri == null)
            {
                return;
            }
            String scheme = uri.getScheme();
            String type = intent.getType();
            FbxLog.d("DOWNLOAD", "data:" + uri.toString() + " type:" + type);
            // fileInfo supplies the display name. It is null-checked before each use, and the
            // upload branch shows an error when it is missing.
            DocumentUtils.FileInfo fileInfo = DocumentUtils.getFileInfo(getApplicationContext(), uri);
            // When the sender gave no MIME type, the file name's extension supplies one:
            // "x.torrent" becomes application/x-bittorrent and "x.nzb" becomes application/x-nzb.
            // Any other name leaves type null.
            if (type == null && fileInfo != null)
            {
                if (fileInfo.name.endsWith(".torrent"))
                {
                    type = "application/x-bittorrent";
                }
                else if (fileInfo.name.endsWith(".nzb"))
                {
                    type = "application/x-nzb";
                }
            }

            // These two flags pick the prompt. isFile covers torrent and NZB content, and
            // isHttpOrFtp covers http, https and ftp addresses.
            boolean isFile =  ("application/x-nzb".equals(type) || "application/x-bittorrent".equals(type));
            boolean isHttpOrFtp = ("http".equals(scheme) || "https".equals(scheme) || "ftp".equals(scheme));
            final Uri data = uri;
            final String mime = type;
            // Magnet links, and torrent or NZB files on an http, https or ftp address, go through
            // the single-link request as a plain URL.
            if ("magnet".equals(scheme) || (isFile && isHttpOrFtp))
            {
                final String urlString = uri.toString();
                dialog = new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(getString(R.string.downloads_new_task_from_intent_url_popup_message, urlString)))
                        .setTitle(R.string.downloads_new_task_popup_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByUrl, Analytics.DownloadMethod.FromExternal);
                                // A null selectedConfiguration makes newDownload use the current
                                // box.
                                mFragment.newDownload(urlString, selectedConfiguration);
                                clearIntent();
                            }
                        })
                        .setView(Utils.makeDialogCustomView(button))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            else
            {
                // Any other web or ftp link becomes an advanced download, and its cancel button
                // can hand the link to the device instead. Everything left is uploaded as file
                // content in the last branch: content or file URIs of any type, and torrent or NZB
                // files not on the web.
                if (!isFile && isHttpOrFtp)
                {
                    final String urlString = uri.toString();

                    // The checkbox joins the layout only for ACTION_VIEW, when this activity was
                    // picked to open a link, and the cancel handler reads it only in that case.
                    AppCompatCheckBox cb = new AppCompatCheckBox(this);

                    LinearLayout content = new LinearLayout(this);
                    content.setOrientation(LinearLayout.VERTICAL);

                    content.addView(button);
                    // action cannot be null here, because this branch requires VIEW or SEND.
                    if (action.equals(Intent.ACTION_VIEW))
                    {
                        cb.setText(R.string.downloads_do_not_ask_hhtp_downloads_checkbox);
                        content.addView(cb);
                    }

                    dialog = new AlertDialog.Builder(this)
                            .setMessage(Html.fromHtml(getString(R.string.downloads_new_task_from_intent_url_popup_message, urlString)))
                            .setTitle(R.string.downloads_new_task_popup_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String destination = selectedConfiguration != null ? Base64.encodeToString(selectedConfiguration.getUploadDestinationPath().getBytes(), Base64.NO_WRAP) : null;
                                    // The sender may set an "isFolder" extra, which defaults to
                                    // false.
                                    boolean isFolder = intent.getBooleanExtra("isFolder", false);
                                    Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByUrl, Analytics.DownloadMethod.FromExternal);

                                    mFragment.newAdvancedDownload(isFolder, null, null, urlString, destination, selectedConfiguration);
                                    clearIntent();
                                }
                            })
                            .setView(Utils.makeDialogCustomView(content))
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Cancelling a viewed link does not drop it: the link goes to
                                    // the system DownloadManager on the device instead. Cancelling
                                    // a shared link just closes the activity.
                                    if (action.equals(Intent.ACTION_VIEW))
                                    {
                                        // A checked box disables the handleHttp activity-alias, so
                                        // web links opened later no longer offer this activity.
                                        // DONT_KILL_APP keeps the running process alive through
                                        // the change.
                                        if (cb.isChecked())
                                        {
                                            ComponentName componentName = new ComponentName(getPackageName(), "fr.evlevel.android.compagnon.downloads.DownloadsActivity.alias.handleHttp");
                                            getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                        }

                                        // If write permission is already granted, the download
                                        // starts and the activity closes. Otherwise the permission
                                        // prompt appears, and onRequestPermissionsResult starts
                                        // the download after a grant while the activity stays
                                        // open.
                                        if(checkStoragePermission(PERMISSION_RESULT_DOWNLOAD_EXTERNAL_URL))
                                        {
                                            startDownloader();
                                            finish();
                                        }
                                    }
                                    else
                                    {
                                        finish();
                                    }
                                }
                            })
                            .show();
                }
                else
                {
                    // An upload needs the file's name and content, so an unreadable URI gets an
                    // error message instead of a prompt. The early return also keeps the code
                    // below from using a dialog that was never built.
                    if (fileInfo == null)
                    {
                        FbxLog.e(DownloadsActivity.class.getSimpleName(), "Invalid uri : " + uri);
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.downloads_intent_error_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }

                    dialog = new AlertDialog.Builder(this)
                            .setMessage(Html.fromHtml(getString(R.string.downloads_new_task_from_intent_file_popup_message, fileInfo.name)))
                            .setTitle(R.string.downloads_new_task_popup_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByFile, Analytics.DownloadMethod.FromExternal);

                                    // The content at data is uploaded with the resolved type,
                                    // which can still be null when neither the sender nor the file
                                    // name gave one.
                                    mFragment.newDownload(data, mime, selectedConfiguration);
                                    clearIntent();
                                }
                            })
                            .setView(Utils.makeDialogCustomView(button))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            }
        }
        // Every path that gets here has assigned dialog, because the paths without a prompt
        // returned above. The box button closes the prompt before the picker opens, and the
        // picker's choice re-runs checkIntent to build a fresh prompt for that box.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                selectEvlevelForIntentDownload();
            }
        });
    }

    /**
     * Queues the intent's data URI with the system DownloadManager and saves it under the public
     * Downloads directory. The notification stays visible while the download runs and after it
     * ends, and the description shows the host. A null URI does nothing. It runs either directly
     * from the cancel handler or after the permission grant.
     */
    public final void startDownloader()
    {
        Uri uri = getIntent().getData();
        if(uri != null)
        {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The file is named after the URI's last path segment: a link ending in /a/b.zip is
            // saved as b.zip in Downloads.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDescription(uri.getHost());

            request.setVisibleInDownloadsUi(true);
            dm.enqueue(request);
        }
    }

    /**
     * Returns true when writing to external storage is already allowed. Otherwise it asks for the
     * permission with requestCode as the request code and returns false, and the caller continues from
     * onRequestPermissionsResult.
     */
    public final boolean checkStoragePermission(final int requestCode)
    {
        // Before Android 6.0, permissions are granted at install time, so no runtime check is made
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_RESULT_DOWNLOAD_EXTERNAL_URL:
            {
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // After a grant the download starts, but unlike the direct path the activity
                    // stays open.
                    startDownloader();
                }
                else
                {
                    displayPermissionDeniedMessage(getString(R.string.permissions_denied_popup_storage_message));
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Opens the RSS page and asks to add the intent's URI as a feed. It needs the fragment's view:
     * before the pager exists, findViewById returns null, nothing is shown and the intent is kept.
     * The intent is cleared once the prompt is shown, and the prompt's cancel button closes the
     * activity.
     */
    public final void handleRssIntent(Intent intent)
    {
        Uri uri = intent.getData();
        if (uri != null)
        {
            ViewPager viewPager = findViewById(R.id.pager);
            if (viewPager != null)
            {
                // Index 2 is the RSS page in TabsAdapter.
                viewPager.setCurrentItem(2);
                mFragment.askNewRssFeed(uri.toString());
                clearIntent();
            }
        }
    }

    /**
     * Lists the registered boxes with the current one preselected. idx scans from the end down to
     * index 1 for the current uid and stops at 0 when none matches, so index 0 is the fallback.
     * With three boxes and the current one at index 1, idx goes 2, then 1. An empty list leaves
     * idx at -1, so no row is preselected.
     */
    public final void selectEvlevelForIntentDownload()
    {
        final Configuration config = Configuration.getInstance(getApplicationContext());
        final List<FbxConfiguration> freeboxes = config.getRegisteredFreeboxesList();
        int idx = freeboxes.size() - 1;
        while (idx > 0 && !freeboxes.get(idx).getEvlevelUid().equals(config.getEvlevelUid()))
        {
            idx--;
        }
        EvlevelAdapter adapter = new EvlevelAdapter(this,freeboxes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.downloads_evlevel_picker_title);
        builder.setSingleChoiceItems(adapter, idx, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Writing the chosen uid into the launching intent and re-running checkIntent
                // rebuilds the same prompt against that box. handleDownloadIntent reads the uid
                // back through the "evlevelId" extra.
                getIntent().putExtra("evlevelId", freeboxes.get(which).getEvlevelUid());
                dialog.dismiss();
                checkIntent();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Empties the extras, data and action of the launching intent, so a later checkIntent finds no
     * supported action or data and shows nothing. This also drops any "evlevelId" stored by the
     * box picker.
     */
    public final void clearIntent()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            extras.clear();
        }

        getIntent().setData(null);
        getIntent().setAction(null);
    }

    /**
     * Pager host for the two download pages and the RSS page. It receives item and action
     * callbacks from those pages, sends the matching requests, and keeps the pages fresh through
     * the 3000 ms polling cycle run by RefreshHandler.
     */
    public static class DownloadsTabFragment extends ViewPagerFragment implements DownloadsFragment.DownloadListListener, RssFeedsFragment.RssFeedListListener
    {
        /**
         * Request code for the read-storage request made before picking a torrent or NZB file. It
         * is matched in this fragment's onRequestPermissionsResult.
         */
        private static final int PERMISSION_RESULT_DOWNLOAD_POPUP = 4;
        /**
         * Request code for the document picker, matched in onActivityResult.
         */
        private static final int SELECT_FILE_TO_UPLOAD = 6468;

        /**
         * Each download fetch sets these and onCreateOptionsMenu reads them to show stop all,
         * start all and clear done. Each fetch resets all three to false and sets them again only
         * while page 1's fragment exists. Tasks in error also set mHasOngoing, although page 1
         * does not list them.
         */
        public boolean mHasOngoing = false;
        public boolean mHasPaused = false;
        public boolean mHasDone = false;

        /**
         * The handler is built here so it exists before any lifecycle callback uses it. The
         * no-argument Handler binds to the looper of the thread that creates the fragment, so the
         * polling messages are handled on that thread.
         */
        public DownloadsTabFragment()
        {
            mRefreshHandler = new RefreshHandler(this);
        }

        public Handler mRefreshHandler;
        /**
         * The last fetched task list, in reversed order. It is null before the first successful
         * fetch or when the box returned null. The bulk menu actions loop over it, and page 0 can
         * start from it.
         */
        public ArrayList<DownloadTask> mLastResults;


        /**
         * Drives polling with message what 0. Each delivery fetches RSS feeds when page 2 is
         * showing and downloads otherwise, and every successful fetch posts the next message 3000
         * ms later. Holding the fragment weakly lets a pending delayed message outlive the
         * fragment without keeping it in memory. A message posted by a fetch that ends after
         * onStop finds the fragment stopped and ends the polling; onStart starts it again.
         */
        public static class RefreshHandler extends Handler
        {
            public final WeakReference<DownloadsTabFragment> mFragmentRef;

            public RefreshHandler(DownloadsTabFragment fragment)
            {
                mFragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public void handleMessage(Message msg)
            {
                DownloadsTabFragment fragment = mFragmentRef.get();
                if (fragment != null && fragment.getView() != null && fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                {
                    ViewPager viewPager = fragment.getView().findViewById(R.id.pager);
                    // Page 2 is the RSS page. Every other page polls downloads, so the download
                    // lists keep updating on pages 0 and 1.
                    if (viewPager.getCurrentItem() == 2)
                    {
                        fragment.startGetRssFeedsRequest();
                    }
                    else
                    {
                        fragment.startGetDownloadsRequest();
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The fragment adds the download menu, so it has to opt in to options menu callbacks.
            setHasOptionsMenu(true);
        }

        @Override
        public void onStop()
        {
            super.onStop();
            // Pending refresh messages are removed so no fetch starts while stopped. A request
            // already in flight can still post a message, which handleMessage then drops.
            stopRefreshing();
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Starts the polling cycle with an immediate download fetch. Its success schedules the
            // next message, which then polls whichever page is showing.
            startGetDownloadsRequest();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.activity_downloads, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            // When the menu closes, the overlay fades out and shrinks by circular reveal; when it
            // opens, the overlay grows back. The reveal is centred and its radius is half the
            // overlay width. Before API level 21 the overlay is not animated.
            FloatingActionMenu fam = view.findViewById(R.id.fam_main_menu);
            View overlay = view.findViewById(R.id.overlay);
            fam.setOnMenuToggleListener(isOpen ->
            {
                if (!isOpen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) // API 21
                {
                    overlay.animate().alpha(0.0f).start();
                    ViewAnimationUtils.createCircularReveal(overlay, overlay.getWidth() / 2, overlay.getHeight() / 2, (float) overlay.getWidth() / 2, 0).start();
                }
            });
            // The menu button is handled here so the overlay animation can start before the menu
            // opens. A second press closes the menu.
            fam.setOnMenuButtonClickListener(menuButton ->
            {
                if (!fam.isOpened())
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) // API 21
                    {
                        overlay.animate().alpha(1.0f).start();
                        ViewAnimationUtils.createCircularReveal(overlay, overlay.getWidth() / 2, overlay.getHeight() / 2, 0, (float) overlay.getWidth() / 2).start();
                    }
                    fam.open(true);
                }
                else
                {
                    fam.close(true);
                }
            });
            // Tapping outside the open menu also closes it.
            fam.setClosedOnTouchOutside(true);

            // Three mini buttons are added in this order: new download, advanced download and new
            // feed. Each one closes the menu before opening its dialog.
            FloatingActionButton fab_new_dl = new FloatingActionButton(getContext());
            fab_new_dl.setLabelText(getString(R.string.downloads_menu_new_download));
            fab_new_dl.setId(R.id.fab_new_download);
            fab_new_dl.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_new));
            fab_new_dl.setButtonSize(FloatingActionButton.SIZE_MINI);
            fab_new_dl.setOnClickListener(button ->
            {
                fam.close(true);
                askNewDownload();
            });
            fam.addMenuButton(fab_new_dl);

            FloatingActionButton fab_new_adv_dl = new FloatingActionButton(getContext());
            fab_new_adv_dl.setLabelText(getString(R.string.downloads_menu_new_download_advanced));
            fab_new_adv_dl.setId(R.id.fab_new_download_advanced);
            fab_new_adv_dl.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_build));
            fab_new_adv_dl.setButtonSize(FloatingActionButton.SIZE_MINI);
            fab_new_adv_dl.setOnClickListener(button ->
            {
                fam.close(true);
                askAdvancedDownload();
            });
            fam.addMenuButton(fab_new_adv_dl);

            FloatingActionButton fab_new_feed = new FloatingActionButton(getContext());
            fab_new_feed.setLabelText(getString(R.string.downloads_menu_new_feed));
            fab_new_feed.setId(R.id.fab_new_feed);
            fab_new_feed.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_feed));
            fab_new_feed.setButtonSize(FloatingActionButton.SIZE_MINI);
            fab_new_feed.setOnClickListener(button ->
            {
                fam.close(true);
                askNewRssFeed();
            });
            fam.addMenuButton(fab_new_feed);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.Evlevel_Downloads);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState)
        {
            super.onViewStateRestored(savedInstanceState);

            // Restored child pages come back from the fragment manager without passing through
            // TabsAdapter.getItem. The listeners set there therefore have to be set again on each
            // restored page.
            final SparseArray<Fragment> fragments = getFragments();
            for (int i = 0; i < fragments.size(); i++)
            {
                Fragment fragment = fragments.valueAt(i);
                if (fragment instanceof DownloadsFragment)
                {
                    ((DownloadsFragment) fragment).setDownloadListListener(this);
                }
                else if (fragment instanceof RssFeedsFragment)
                {
                    ((RssFeedsFragment) fragment).setRssFeedListListener(this);
                }
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            // The RSS page is fetched at once instead of waiting up to 3000 ms for the next poll
            // tick.
            if (position == 2)
            {
                startGetRssFeedsRequest();
            }

            Activity activity = getActivity();
            if (null != activity) {
                // The menu depends on the current page, so it is rebuilt on every page change.
                activity.invalidateOptionsMenu();
            }
        }

        @Override
        public FragmentPagerAdapter getTabAdapter()
        {
            return new TabsAdapter(getChildFragmentManager());
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            super.onCreateOptionsMenu(menu, inflater);
            // The menu can be built before the view exists. It then stays empty until
            // invalidateOptionsMenu runs after a fetch or a page change.
            if (getView() == null)
            {
                return;
            }
            ViewPager viewPager = getView().findViewById(R.id.pager);
            // The RSS page gets no download menu at all.
            if (viewPager.getCurrentItem() != 2)
            {
                inflater.inflate(R.menu.downloads, menu);
                menu.findItem(R.id.menu_downloads_stop_all).setVisible(mHasOngoing);
                menu.findItem(R.id.menu_downloads_start_all).setVisible(mHasPaused);
                menu.findItem(R.id.menu_downloads_clear_done).setVisible(mHasDone);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Each bulk action sends one request per matching task with displayToast false, so no
            // toast and no immediate refresh follow, and the next poll shows the new states. The
            // loops use mLastResults from the last fetch. The result of super is returned for
            // every item, handled or not.
            switch (item.getItemId())
            {
                case R.id.menu_downloads_settings:
                    startActivity(new Intent(this.getContext(), DownloadSettingsActivity.class));
                    break;

                case R.id.menu_downloads_clear_done:
                    for (DownloadTask task : mLastResults)
                    {
                        if (task.status == DownloadTask.Status.done)
                        {
                            removeDownload(task, false, false);
                        }
                    }
                    break;

                case R.id.menu_downloads_start_all:
                    for (DownloadTask task : mLastResults)
                    {
                        // Only stopped tasks are resumed, matching the mHasPaused flag that shows
                        // this item.
                        if (task.status == DownloadTask.Status.stopped)
                        {
                            changeDownloadState(task, DownloadTask.Status.downloading, false);
                        }
                    }
                    break;

                case R.id.menu_downloads_stop_all:
                    for (DownloadTask task : mLastResults)
                    {
                        // Downloading and seeding tasks are stopped. Tasks in error also set
                        // mHasOngoing but are left as they are.
                        if (task.status == DownloadTask.Status.downloading || task.status == DownloadTask.Status.seeding)
                        {
                            changeDownloadState(task, DownloadTask.Status.stopped, false);
                        }
                    }
                    break;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Fetches all tasks from the current box and fills both download pages. Only a success
         * schedules the next poll, so after a failure polling stops until refreshNow or onStart
         * runs again.
         */
        public void startGetDownloadsRequest()
        {
            EvlevelOsService.Factory.getInstance().getDownloads().enqueue(getActivity(), new FbxCallback<List<DownloadTask>>()
            {
                @Override
                public void onSuccess(List<DownloadTask> result)
                {
                    ArrayList<DownloadTask> items = null;
                    if (result != null)
                    {
                        items = new ArrayList<>(result);
                        // The list is reversed from the order the box returned, so page 0 shows
                        // the tasks back to front.
                        Collections.reverse(items);
                    }
                    mLastResults = items;

                    mHasOngoing = false;
                    mHasDone = false;
                    mHasPaused = false;

                    DownloadsFragment fragment = (DownloadsFragment) getFragment(0);
                    if (fragment != null)
                    {
                        fragment.setItems(items);
                    }

                    // Page 1 lists downloading, stopped and seeding tasks, and the same pass sets
                    // the menu flags. For example, tasks that are done, stopped and in error set
                    // mHasDone, mHasPaused and mHasOngoing, while page 1 lists only the stopped
                    // task.
                    fragment = (DownloadsFragment) getFragment(1);
                    if (fragment != null)
                    {
                        items = null;
                        if (result != null)
                        {
                            items = new ArrayList<>(result.size());
                            for (DownloadTask task : mLastResults)
                            {
                                if (task.status == DownloadTask.Status.downloading
                                        || task.status == DownloadTask.Status.stopped
                                        || task.status == DownloadTask.Status.seeding)
                                {
                                    items.add(task);
                                    mHasOngoing = true;
                                }

                                if (task.status == DownloadTask.Status.done)
                                {
                                    mHasDone = true;
                                }

                                if (task.status == DownloadTask.Status.stopped)
                                {
                                    mHasPaused = true;
                                }

                                if (task.status == DownloadTask.Status.error)
                                {
                                    mHasOngoing = true;
                                }
                            }
                        }
                        fragment.setItems(items);
                    }

                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        activity.invalidateOptionsMenu();
                    }

                    // Removing first keeps a single chain. If refreshNow or another fetch had
                    // already queued a tick, each would otherwise schedule its own next fetch and
                    // polling would run twice as often.
                    mRefreshHandler.removeMessages(0);
                    mRefreshHandler.sendEmptyMessageDelayed(0, 3000);
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).displayError(exception, true);
                    }
                }
            });
        }

        /**
         * Fetches the feeds, fills page 2, then schedules the next poll the same way the download
         * fetch does. A failure shows the error and ends polling.
         */
        public void startGetRssFeedsRequest()
        {
            EvlevelOsService.Factory.getInstance().getDownloadFeeds().enqueue(getActivity(), new FbxCallback<List<RssFeed>>()
            {
                @Override
                public void onSuccess(List<RssFeed> result)
                {
                    RssFeedsFragment fragment = (RssFeedsFragment) getFragment(2);
                    if (fragment != null)
                    {
                        // The page gets its own copy of the list.
                        fragment.setItems(new ArrayList<>(result));
                    }

                    mRefreshHandler.removeMessages(0);
                    mRefreshHandler.sendEmptyMessageDelayed(0, 3000);
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).displayError(exception, true);
                    }
                }
            });
        }

        public final void askNewRssFeed()
        {
            final AppCompatEditText input = new AppCompatEditText(getActivity());
            // The entered text is sent as typed, with no check that it is a URL.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.downloads_new_rss_feed_popup_message)
                    .setTitle(R.string.downloads_new_rss_feed_popup_title)
                    .setView(Utils.makeDialogCustomView(input))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            newRssFeed(input.getText().toString());
                        }
                    })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        }

        /**
         * Confirms a feed URL that came from an RSS intent. Cancelling here closes the whole
         * activity, not just the dialog.
         */
        public final void askNewRssFeed(final String uri)
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.downloads_rss_add_dialog_title, uri))
                    .setTitle(R.string.downloads_new_rss_feed_popup_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            newRssFeed(uri);
                        }
                    })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getActivity().finish();
                }
            })
            .show();
        }

        /**
         * Creates the feed on the current box. On success the feed list is fetched again, which
         * also schedules the next poll; on failure the error is shown. Both outcomes dismiss the
         * activity's progress indicator.
         */
        public final void newRssFeed(String url)
        {
            EvlevelOsService.Factory.getInstance().createDownloadFeed(new RssFeedData(url)).enqueue(getActivity(), new FbxCallback<RssFeed>()
            {
                @Override
                public void onSuccess(RssFeed result)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        AbstractBaseActivity mainActivity = (AbstractBaseActivity) activity;
                        mainActivity.dismissProgress();

                        startGetRssFeedsRequest();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        AbstractBaseActivity mainActivity = (AbstractBaseActivity) activity;
                        mainActivity.dismissProgress();
                        mainActivity.displayError(exception, true);
                    }
                }
            });
        }

        /**
         * Opens the document picker if read permission is already there. Otherwise the permission
         * request continues in onRequestPermissionsResult.
         */
        public final void askForFile()
        {
            if (checkStoragePermission())
            {
                startFileChooser();
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        public final boolean checkStoragePermission()
        {
            // Before Android 6.0 the permission is granted at install time. The outcome is
            // recorded through Analytics.setStorageAccess here and again after a prompt.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Analytics.INSTANCE.setStorageAccess(true);
                return true;
            }
            else
            {
                // Calling the fragment's own requestPermissions sends the answer to this
                // fragment's onRequestPermissionsResult rather than to the activity's handler.
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_RESULT_DOWNLOAD_POPUP);
                return false;
            }
        }

        /**
         * ACTION_OPEN_DOCUMENT needs API 19, which is why askNewDownload offers the file button
         * only from KitKat on. Any type can be picked; onActivityResult keeps only torrent and NZB
         * files.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public final void startFileChooser()
        {
            Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooser.setType("*/*");
            startActivityForResult(chooser, SELECT_FILE_TO_UPLOAD);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            switch(requestCode)
            {
                case PERMISSION_RESULT_DOWNLOAD_POPUP:
                {
                    // A denial shows the storage message through the activity and records the lack
                    // of access in Analytics.
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        Analytics.INSTANCE.setStorageAccess(true);
                        startFileChooser();
                    }
                    else
                    {
                        Activity activity = getActivity();
                        if (activity instanceof AbstractBaseActivity)
                        {
                            ((AbstractBaseActivity)activity).displayPermissionDeniedMessage(getString(R.string.permissions_denied_popup_storage_message));
                        }
                        Analytics.INSTANCE.setStorageAccess(false);
                    }
                    break;
                }
                default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }
        }

        /**
         * Handles the file picker result. Torrent and NZB files are confirmed and uploaded to the
         * current box. Other types show a toast and reopen the URL prompt, and so does cancelling
         * the picker. Other request codes, and cancelled or empty results, also reach super.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            switch(requestCode)
            {
                case SELECT_FILE_TO_UPLOAD:
                {
                    if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                    {
                        FbxLog.d("Downloads", "got file " + data);
                        // The picker's result type can be null, so the file name's extension fills
                        // it in as in handleDownloadIntent: "a.nzb" gives application/x-nzb.
                        String mime = data.getType();
                        FbxLog.d("Downloads", " --- mime : " + mime);
                        final DocumentUtils.FileInfo fileInfo = DocumentUtils.getFileInfo(getContext(), data.getData());
                        if (mime == null && fileInfo != null)
                        {
                            if (fileInfo.name.endsWith(".torrent"))
                            {
                                mime = "application/x-bittorrent";
                            }
                            else if (fileInfo.name.endsWith(".nzb"))
                            {
                                mime = "application/x-nzb";
                            }
                        }
                        if ("application/x-bittorrent".equals(mime) || "application/x-nzb".equals(mime))
                        {
                            // A typed file without readable info cannot be named in the prompt, so
                            // an error is shown instead.
                            if (fileInfo == null)
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.downloads_intent_error_message)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                return;
                            }
                            final String finalMime = mime;
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(Html.fromHtml(getString(R.string.downloads_new_task_from_file_popup_message, fileInfo.name)))
                                    .setTitle(R.string.downloads_new_task_popup_title)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByFile, Analytics.DownloadMethod.BrowseFileFromApp);
                                            // A null configuration makes newDownload upload to the
                                            // current box.
                                            newDownload(data.getData(), finalMime, null);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), R.string.downloads_wrong_file_type_error_toast, Toast.LENGTH_SHORT).show();
                            askNewDownload();
                        }
                        // Returning here skips super for a handled pick.
                        return;
                    }
                    else
                    {
                        askNewDownload();
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Asks for a single URL and sends it to the current box. From KitKat on, a neutral button
         * offers a torrent or NZB file instead, through askForFile.
         */
        public final void askNewDownload()
        {
            final AppCompatEditText input = new AppCompatEditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setMessage(R.string.downloads_new_task_popup_message)
            .setTitle(R.string.downloads_new_task_popup_title)
            .setView(Utils.makeDialogCustomView(input))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByUrl, Analytics.DownloadMethod.SingleLink);
                    newDownload(input.getText().toString(), null);
                }
            })
            .setNegativeButton(android.R.string.cancel, null);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                builder.setNeutralButton(R.string.downloads_get_file_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        askForFile();
                    }
                });
            }
            builder.show();
        }

        /**
         * Sends url to the box of config, or to the current box when config is null, as it is for
         * URLs typed in askNewDownload. Polling is not paused for this request. Success shows a
         * toast and refreshes at once; failure shows the error and lets polling go on as before.
         */
        public final void newDownload(String url, Configuration config)
        {
            if (config == null)
            {
                config = Configuration.getInstance(getActivity().getApplicationContext());
            }
            EvlevelOsService.Factory.getInstance(config.getEvlevel()).addDownloadFromUrl(url).enqueue(getActivity(), new FbxCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    Activity activity;
                    if ((activity = getActivity()) != null)
                    {
                        Toast.makeText(activity.getApplicationContext(), R.string.downloads_new_task_confirmation_toast, Toast.LENGTH_SHORT).show();
                        refreshNow();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).displayError(exception, true);
                    }
                }
            });
        }

        /**
         * Uploads the content at data as a new task. Polling is paused during the upload, and both
         * outcomes restart it through refreshNow after the toast or the error.
         */
        public final void newDownload(Uri data, String mime, Configuration config)
        {
            stopRefreshing();
            Activity activity = getActivity();
            if (activity instanceof AbstractBaseActivity)
            {
                if (config == null)
                {
                    config = Configuration.getInstance(activity.getApplicationContext());
                }
                // DownloadTaskData.createFilePart builds the request part from the URI and MIME
                // type before the request is queued.
                EvlevelOsService.Factory.getInstance(config.getEvlevel()).addDownloadFromFile(DownloadTaskData.createFilePart(getContext(), data, mime)).enqueue(activity, new FbxCallback<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        Activity activity = getActivity();
                        if (activity instanceof AbstractBaseActivity)
                        {
                            ((AbstractBaseActivity) activity).dismissProgress();
                            refreshNow();
                            Toast.makeText(activity.getApplicationContext(), R.string.downloads_new_task_confirmation_toast, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception)
                    {
                        Activity activity = getActivity();
                        if (activity instanceof AbstractBaseActivity)
                        {
                            ((AbstractBaseActivity) activity).dismissProgress();
                            ((AbstractBaseActivity) activity).displayError(exception, true);
                            refreshNow();
                        }
                    }
                });
            }
        }

        /**
         * Sends a URL with options to the chosen box, or to the current box when config is null.
         * username and password are null when no credentials apply, url may list several links
         * separated by commas, and dest is passed on unchanged and may be null. Polling is paused
         * and restarted as in the upload.
         */
        public final void newAdvancedDownload(boolean isFolder, String username, String password, String url, String dest, Configuration config)
        {
            stopRefreshing();
            Activity activity = getActivity();
            if (activity instanceof AbstractBaseActivity)
            {
                if (config == null)
                {
                    config = Configuration.getInstance(activity.getApplicationContext());
                }
                EvlevelOsService.Factory.getInstance(config.getEvlevel()).addDownloadAdvanced(url, username, password, isFolder, dest).enqueue(activity, new FbxCallback<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        Activity activity = getActivity();
                        if (activity instanceof AbstractBaseActivity)
                        {
                            ((AbstractBaseActivity) activity).dismissProgress();
                            refreshNow();
                            Toast.makeText(activity.getApplicationContext(), R.string.downloads_new_task_confirmation_toast, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception)
                    {
                        Activity activity = getActivity();
                        if (activity instanceof AbstractBaseActivity)
                        {
                            ((AbstractBaseActivity) activity).dismissProgress();
                            ((AbstractBaseActivity) activity).displayError(exception, true);
                            refreshNow();
                        }
                    }
                });
            }
        }

        /**
         * Deletes the task on the current box; eraseFiles picks the request that also erases its
         * files. displayToast controls the toast, the immediate refresh and whether a failure is
         * shown, so bulk clearing stays silent.
         */
        public final void removeDownload(@NonNull final DownloadTask task, boolean eraseFiles, final boolean displayToast)
        {
            FbxCallback<Void> callback = new FbxCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    Activity activity = getActivity();
                    if (displayToast && activity != null)
                    {
                        Toast.makeText(activity.getApplicationContext(), R.string.downloads_action_done_toast, Toast.LENGTH_SHORT).show();
                        refreshNow();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (displayToast && activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).displayError(exception, true);
                    }
                }
            };

            if (eraseFiles)
            {
                EvlevelOsService.Factory.getInstance().deleteDownloadEraseFiles(task.id).enqueue(getActivity(), callback);
            }
            else
            {
                EvlevelOsService.Factory.getInstance().deleteDownload(task.id).enqueue(getActivity(), callback);
            }
        }

        /**
         * Asks the current box to move the task to status. Pause, resume and restart from the item
         * menu pass displayToast true; the bulk menu actions pass false and rely on the next poll.
         */
        public final void changeDownloadState(@NonNull DownloadTask task, DownloadTask.Status status, final boolean displayToast)
        {
            EvlevelOsService.Factory.getInstance().editDownloadState(task.id, new DownloadTaskData.Status(status)).enqueue(getActivity(), new FbxCallback<DownloadTask>()
            {
                @Override
                public void onSuccess(DownloadTask result)
                {
                    Activity activity = getActivity();
                    if (displayToast && activity != null)
                    {
                        Toast.makeText(activity.getApplicationContext(), R.string.downloads_action_done_toast, Toast.LENGTH_SHORT).show();
                        refreshNow();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (displayToast && activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).displayError(exception, true);
                    }
                }
            });
        }

        public final void askNewRatio(final DownloadTask download)
        {
            final AppCompatEditText input = new AppCompatEditText(getActivity());
            // stopRatio is held in hundredths and shown with two decimals, so 150 shows "1.50".
            // Locale.ENGLISH keeps a dot as the separator, which Double.parseDouble reads back.
            input.setText(String.format(Locale.ENGLISH, "%.2f", (float)download.stopRatio / 100.0f));
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            new AlertDialog.Builder(getActivity())
            .setTitle(R.string.downloads_details_ratio_popup_title)
            .setView(Utils.makeDialogCustomView(input))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Activity activity = getActivity();
                    // Empty input sends nothing and leaves polling as it was.
                    if (activity != null && !TextUtils.isEmpty(input.getText()))
                    {
                        // The value goes back to hundredths, rounded: "2.5" sends 250, "1.15" sends
                        // 115 and "2.567" sends 257.
                        int ratio = (int) Math.round(Double.parseDouble(input.getText().toString()) * 100);
                        // Polling is paused while the ratio is sent. Both outcomes restart it
                        // through refreshNow.
                        mRefreshHandler.removeMessages(0);
                        EvlevelOsService.Factory.getInstance().editDownloadRatio(download.id, new DownloadTaskData.Ratio(ratio)).enqueue(activity, new FbxCallback<DownloadTask>()
                        {
                            @Override
                            public void onSuccess(DownloadTask result)
                            {
                                if (getActivity() != null)
                                {
                                    refreshNow();
                                }
                            }

                            @Override
                            public void onFailure(ApiException exception)
                            {
                                Activity activity = getActivity();
                                if (activity instanceof AbstractBaseActivity)
                                {
                                    ((AbstractBaseActivity) activity).displayError(exception, true);
                                    refreshNow();
                                }
                            }
                        });
                    }
                }
            }).show();
        }

        /**
         * Marks the feed read on the current box. On success it fetches the feed list again, which
         * schedules the next poll tick, and confirms with a toast; a failure shows the error.
         */
        public final void markFeedAsRead(final RssFeed feed)
        {
            EvlevelOsService.Factory.getInstance().markDownloadFeedAsRead(feed.id).enqueue(getActivity(), new FbxCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).dismissProgress();

                        startGetRssFeedsRequest();
                        Toast.makeText(activity.getApplicationContext(), R.string.downloads_feed_mark_as_read_confirmation_toast, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        AbstractBaseActivity mainActivity = (AbstractBaseActivity) activity;
                        mainActivity.dismissProgress();
                        mainActivity.displayError(exception, true);
                    }
                }
            });
        }

        /**
         * Deletes the feed after the user confirmed it in onRssFeedActionSelected, then reloads
         * the feed list the same way markFeedAsRead does.
         */
        public final void deleteFeed(final RssFeed feed)
        {
            EvlevelOsService.Factory.getInstance().deleteDownloadFeed(feed.id).enqueue(getActivity(), new FbxCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).dismissProgress();

                        startGetRssFeedsRequest();
                        Toast.makeText(activity.getApplicationContext(), R.string.downloads_feed_delete_confirmation_toast, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        AbstractBaseActivity mainActivity = (AbstractBaseActivity) activity;
                        mainActivity.dismissProgress();
                        mainActivity.displayError(exception, true);
                    }
                }
            });
        }

        /**
         * Asks the box to fetch the feed now, then reloads the feed list as markFeedAsRead does.
         */
        public final void fetchFeed(RssFeed feed)
        {
            EvlevelOsService.Factory.getInstance().fetchDownloadFeed(feed.id).enqueue(getActivity(), new FbxCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        ((AbstractBaseActivity) activity).dismissProgress();

                        startGetRssFeedsRequest();
                        Toast.makeText(activity.getApplicationContext(), R.string.downloads_feed_fetch_confirmation_toast, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(ApiException exception)
                {
                    Activity activity = getActivity();
                    if (activity instanceof AbstractBaseActivity)
                    {
                        AbstractBaseActivity mainActivity = (AbstractBaseActivity) activity;
                        mainActivity.dismissProgress();
                        mainActivity.displayError(exception, true);
                    }
                }
            });
        }

        /**
         * Drops any pending tick and posts one for the next loop pass, so a single polling chain
         * restarts at once. The message still passes the started and view checks in handleMessage,
         * so a refresh asked for while stopped does nothing.
         */
        public final void refreshNow()
        {
            stopRefreshing();
            mRefreshHandler.sendEmptyMessage(0);
        }

        /**
         * Removes only queued ticks. A fetch already in flight still queues a new tick when it
         * succeeds.
         */
        public final void stopRefreshing()
        {
            mRefreshHandler.removeMessages(0);
        }

        /**
         * Builds the advanced download dialog, which has optional credentials, a folder mode
         * checkbox and a destination picked on the box. The OK handler reads the fields and sends
         * one advanced request to the current box.
         */
        public final void askAdvancedDownload()
        {
            final View dialogView = View.inflate(getActivity(), R.layout.dialog_advanced_download, null);
            final CheckBox needAuth = dialogView.findViewById(R.id.check_auth);
            final EditText usernameField = dialogView.findViewById(R.id.dlg_advanced_login);
            final EditText passwordField = dialogView.findViewById(R.id.dlg_advanced_pwd);
            final Button pathButton = dialogView.findViewById(R.id.btn_select_download_path);

            // The OK handler also sends credentials only when the box is checked, so text left in
            // disabled fields is ignored.
            needAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    usernameField.setEnabled(isChecked);
                    passwordField.setEnabled(isChecked);
                }
            });

            pathButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The picker is shown as a child fragment of this fragment.
                    PathPickerDialog pathPickerDialog = new PathPickerDialog();
                    pathPickerDialog.setOnPathSelectedListener(new PathPickerDialog.OnPathSelectedListener()
                    {
                        @Override
                        public void onPathSelected(EvlevelFile file)
                        {
                            if (file != null)
                            {
                                pathButton.setText(file.name);
                            }
                            else
                            {
                                pathButton.setText(R.string.downloads_advanced_dialog_destination_default_button);
                            }
                            // The tag holds the picked EvlevelFile, or null for the default
                            // destination. The OK handler reads its path.
                            pathButton.setTag(file);
                        }
                    });
                    pathPickerDialog.show(getChildFragmentManager(), null);
                }
            });

            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.downloads_advanced_dialog_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EditText urlField = dialogView.findViewById(R.id.dlg_advanced_url);
                        CheckBox folderCheckBox = dialogView.findViewById(R.id.mode_folder);
                        String url = urlField.getText().toString();
                        // A null tag sends a null destination. The tag is null when no path was
                        // picked or the picker returned no file.
                        EvlevelFile destinationFile = (EvlevelFile)pathButton.getTag();
                        String destination = destinationFile != null ? destinationFile.path : null;
                        String username = usernameField.getText().toString();
                        String password = passwordField.getText().toString();
                        boolean hasAuth = needAuth.isChecked();
                        boolean isFolder = folderCheckBox.isChecked();

                        // A comma in the URL counts as several links for analytics; the URL is
                        // sent unchanged either way.
                        if (url.contains(","))
                        {
                            Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByUrl, Analytics.DownloadMethod.MultipleLinks);
                        }
                        else
                        {
                            Analytics.INSTANCE.logDownload(Analytics.DownloadType.ByUrl, Analytics.DownloadMethod.SingleLink);
                        }
                        newAdvancedDownload(isFolder, hasAuth ? username : null, hasAuth ? password : null, url, destination, null);
                    }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        }

        /**
         * Handles a menu choice on an item of a download page. A null action only triggers a
         * refresh and returns false. Both removals ask for confirmation first, and the ratio item
         * opens askNewRatio. Unknown items return false.
         */
        @Override
        public boolean onDownloadActionSelected(@NonNull DownloadTask download, @Nullable MenuItem action)
        {

            if (action == null)
            {
                refreshNow();
                return false;
            }

            switch (action.getItemId())
            {
                case R.id.menu_download_pause:
                    changeDownloadState(download, DownloadTask.Status.stopped, true);
                    break;

                case R.id.menu_download_resume:
                    changeDownloadState(download, DownloadTask.Status.downloading, true);
                    break;

                case R.id.menu_download_restart:
                    changeDownloadState(download, DownloadTask.Status.retry, true);
                    break;

                case R.id.menu_download_remove:
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.downloads_delete_confirmation_popup_message)
                            .setTitle(R.string.downloads_delete_confirmation_popup_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    removeDownload(download, false, true);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                    break;

                case R.id.menu_download_remove_files:
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.downloads_erase_confirmation_popup_message)
                            .setTitle(R.string.downloads_delete_confirmation_popup_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    removeDownload(download, true, true);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                    break;

                case R.id.menu_download_ratio:
                    askNewRatio(download);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDownloadSelected(@NonNull final DownloadTask download)
        {
            // The task goes to the details screen as an extra under "downloadTask".
            Intent intent = new Intent(getActivity().getApplicationContext(), DownloadDetailsActivity.class);
            intent.putExtra("downloadTask", download);
            startActivity(intent);
        }

        @Override
        public boolean onRssFeedActionSelected(@NonNull final RssFeed feed, @Nullable MenuItem action)
        {
            // Mark as read and fetch run at once, while delete asks for confirmation first. True
            // is returned for any item, known or not.
            switch (action.getItemId())
            {
                case R.id.menu_feed_mark_as_read:
                    markFeedAsRead(feed);
                    break;

                case R.id.menu_feed_fetch:
                    fetchFeed(feed);
                    break;

                case R.id.menu_feed_delete:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(feed.title)
                            .setMessage(R.string.downloads_feed_delete_confirmation_popup_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    deleteFeed(feed);
                                }
                            })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
                    break;
            }
            return true;
        }

        @Override
        public void onRssFeedSelected(@NonNull RssFeed feed)
        {
            // The whole feed is passed under the "feedId" extra.
            Intent intent = new Intent(getActivity().getApplicationContext(),RssFeedDetailsActivity.class);
            intent.putExtra("feedId", feed);
            startActivity(intent);
        }

        /**
         * Builds the three pages on demand. FragmentPagerAdapter keeps built pages in the child
         * fragment manager, so getItem runs once per page unless the page was restored. That is
         * why onViewStateRestored sets the listeners again.
         */
        public class TabsAdapter extends FragmentPagerAdapter
        {
            public TabsAdapter(FragmentManager fm)
            {
                super(fm);
            }

            @Override
            public Fragment getItem(int position)
            {
                AbstractItemListPageFragment fragment;
                switch (position)
                {
                    case 0:
                    default:
                        // Page 0, and any unknown position, starts with the "initial_items" list
                        // from the fragment arguments, which come from the launching intent's
                        // extras. Without that list it starts with mLastResults.
                        Bundle arguments = getArguments();
                        ArrayList<DownloadTask> initialList = null;
                        if (arguments != null)
                        {
                            initialList = arguments.getParcelableArrayList("initial_items");
                        }
                        fragment = DownloadsFragment.newInstance(position, initialList != null ? initialList : mLastResults);
                        break;

                    // Page 1 starts empty and is filled by the next download fetch.
                    case 1:
                        fragment = DownloadsFragment.newInstance(position, null);
                        break;

                    case 2:
                    {
                        // The RSS page returns here because the DownloadsFragment cast below does
                        // not apply to it.
                        fragment = RssFeedsFragment.newInstance(position);
                        fragment.setViewPagerFragment(DownloadsTabFragment.this);
                        ((RssFeedsFragment) fragment).setRssFeedListListener(DownloadsTabFragment.this);
                        return fragment;
                    }
                }
                fragment.setViewPagerFragment(DownloadsTabFragment.this);
                ((DownloadsFragment) fragment).setDownloadListListener(DownloadsTabFragment.this);
                return fragment;
            }

            @Override
            public int getCount()
            {
                // There are three pages, indices 0 to 2, and index 2 is the RSS page that the
                // fragment checks for throughout.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                // Titles are upper-cased in the device's default locale, and unknown positions
                // have no title.
                Locale locale = Locale.getDefault();
                switch (position)
                {
                    case 0:
                        return getString(R.string.downloads_title_section_all).toUpperCase(locale);

                    case 1:
                        return getString(R.string.downloads_title_section_ongoing).toUpperCase(locale);

                    case 2:
                        return getString(R.string.downloads_title_section_rss).toUpperCase(locale);
                }
                return null;
            }
        }
    }
}
