/*
 * Fetches a download's log from the box once the view exists and puts the whole text in one
 * TextView; a failed request goes to the activity's error display.
 */
package fr.evlevel.android.compagnon.downloads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractPageFragment;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;

/**
 * The log of the download whose id is in the "downloadId" argument.
 */
public class DownloadLogFragment extends AbstractPageFragment {

    /**
     * Sets no arguments, so "downloadId" must be put into the arguments before the view is
     * created, because getLogs reads it from there.
     */
    public static DownloadLogFragment newInstance() {
        return new DownloadLogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getLogs();
    }

    /**
     * Fetches the log and shows it.
     */
    public void getLogs() {
        // Without a view the answer would have nowhere to go, so no request is made.
        if (getView() == null) {
            return;
        }
        EvlevelOsService.Factory.getInstance().getDownloadLog(getArguments().getLong("downloadId")).enqueue(getActivity(), new FbxCallback<String>() {
            @Override
            public void onSuccess(String log) {
                // The view may be gone by the time the answer comes back.
                View view = getView();
                if (view != null) {
                    ((TextView) view.findViewById(R.id.log)).setText(log);
                }
            }

            @Override
            public void onFailure(ApiException e) {
                // Also false once the fragment is detached and getActivity returns null.
                if (getActivity() instanceof AbstractBaseActivity) {
                    ((AbstractBaseActivity) getActivity()).displayError(e);
                }
            }
        });
    }
}
