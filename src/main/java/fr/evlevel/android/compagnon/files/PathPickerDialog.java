/*
 * Shows a dialog that lets the user walk through folders on the device and pick one. The shown
 * folder is kept in mCurrentFile, which is null at the top level, listed with an empty path. The
 * folders passed through on the way down are kept in mFileStack. Tapping a row pushes the current
 * folder and lists the tapped one, and Back pops it again or returns to the top. Every listing
 * goes through startFileListRequest, whose reply fills the list with directories only, sorted by
 * name, and takes the title from mCurrentFile. Selecting hands mCurrentFile to the listener and
 * closes the dialog, and the new-folder button creates a folder inside mCurrentFile and relists
 * it.
 */
package fr.evlevel.android.compagnon.files;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class PathPickerDialog extends DialogFragment {
    public interface OnPathSelectedListener {
        void onPathSelected(EvlevelFile file);
    }

    /**
     * May stay null, in which case selecting a path only closes the dialog.
     */
    public OnPathSelectedListener mOnPathSelectedListener;

    /**
     * Null means the top level, which is listed with an empty path; its path and name are read
     * when listing, titling and creating folders.
     */
    public EvlevelFile mCurrentFile;
    /**
     * Holds the ancestors of mCurrentFile, with its parent on top; null is never pushed, so the
     * top level itself is never on the stack.
     */
    public Stack<EvlevelFile> mFileStack = new Stack<>();
    /**
     * Kept as a field because startFileListRequest enables or disables it, so it must be assigned
     * before the first listing starts.
     */
    public View mNewFolderButton;

    public PathPickerDialog() {
        // No dialog title bar is used; the folder name goes into the R.id.path text view through
        // setTitle instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void setOnPathSelectedListener(OnPathSelectedListener onPathSelectedListener) {
        mOnPathSelectedListener = onPathSelectedListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.dialog_path_picker, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View backButton = view.findViewById(R.id.back_btn);

        final ListView listView = view.findViewById(R.id.item_list);
        listView.setEmptyView(view.findViewById(R.id.item_list_no_item));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listing starts before mCurrentFile changes; the title is read from
                // mCurrentFile only in the reply callback, not here.
                EvlevelFile file = (EvlevelFile) parent.getItemAtPosition(position);
                startFileListRequest(file.path);
                // At the top level there is no folder to push, so Back from the first level falls
                // to the empty-stack branch and returns to the top.
                if (mCurrentFile != null) {
                    mFileStack.push(mCurrentFile);
                }
                mCurrentFile = file;
                backButton.setEnabled(true);
                backButton.setAlpha(1f);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: top, then A, then B leaves the stack as [A] with B current; Back pops A
                // and lists it; Back again finds the stack empty, clears mCurrentFile, lists the
                // top and disables itself.
                if (!mFileStack.empty()) {
                    mCurrentFile = mFileStack.pop();
                    startFileListRequest(mCurrentFile.path);
                } else {
                    mCurrentFile = null;
                    startFileListRequest("");
                    v.setEnabled(false);
                    v.setAlpha(0.3f);
                }
            }
        });

        // The dialog opens at the top level, where there is nothing to go back to.
        backButton.setEnabled(false);
        backButton.setAlpha(0.3f);

        view.findViewById(R.id.select_path_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the top level mCurrentFile is null, so the listener can receive null.
                if (mOnPathSelectedListener != null) {
                    mOnPathSelectedListener.onPathSelected(mCurrentFile);
                }
                dismiss();
            }
        });

        mNewFolderButton = view.findViewById(R.id.new_folder_btn);
        mNewFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDirectory();
            }
        });

        // On recreation the folder in mCurrentFile is relisted if it still holds one; otherwise
        // the top level is listed.
        if (savedInstanceState == null) {
            startFileListRequest("");
        } else {
            startFileListRequest(mCurrentFile != null ? mCurrentFile.path : "");
        }
    }

    /**
     * The button is enabled only while a non-empty path is listed, which is when mCurrentFile
     * holds a folder, so its path can be read here.
     */
    public final void createDirectory() {
        AppCompatEditText input = new AppCompatEditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filesystem_new_folder_popup_title)
                .setMessage(R.string.filesystem_new_folder_popup_message)
                .setView(Utils.makeDialogCustomView(input))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is sent exactly as typed, with no check here, and the folder is
                        // created inside the folder currently shown.
                        FileOperationData.CreateDirectory data = new FileOperationData.CreateDirectory(mCurrentFile.path, input.getText().toString());
                        EvlevelOsService.Factory.getInstance().createDirectory(data).enqueue(getActivity(), new FbxCallback<String>() {
                            @Override
                            public void onSuccess(String data) {
                                // The picker may have been dismissed before the reply came, and then
                                // has no list to refresh.
                                if (getView() != null) {
                                    // Relisting makes the new folder appear in the list.
                                    startFileListRequest(mCurrentFile.path);
                                }
                            }

                            @Override
                            public void onFailure(ApiException exception) {
                                // The error is shown only when the host activity can display it;
                                // otherwise the failure is dropped.
                                if (getActivity() instanceof AbstractBaseActivity) {
                                    ((AbstractBaseActivity) getActivity()).displayError(exception);
                                }
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Reads getView() with no null check, so callers must run only while the view exists; both
     * callbacks check this first.
     */
    public final void setTitle(String title) {
        ((TextView) getView().findViewById(R.id.path)).setText(title);
    }

    public final void startFileListRequest(String path) {
        // A folder cannot be created at the top level, because that listing has an empty path.
        mNewFolderButton.setEnabled(!TextUtils.isEmpty(path));

        // The spinner stays visible until a reply hides it; if the view is gone by then, the reply
        // returns without touching it.
        getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        EvlevelOsService.Factory.getInstance().listFiles(path).enqueue(getActivity(), new FbxCallback<List<EvlevelFile>>() {
            @Override
            public void onSuccess(List<EvlevelFile> data) {
                final View rootView = getView();
                // A reply that arrives after the dialog has been closed has no view to fill, so it
                // is ignored.
                if (rootView == null) {
                    return;
                }
                rootView.findViewById(R.id.list_container).setVisibility(View.VISIBLE);

                if (mCurrentFile != null) {
                    setTitle(mCurrentFile.name);
                } else {
                    setTitle(getString(R.string.path_picker_default_title));
                }

                // Only entries of type dir are kept, so files are never shown and only folders can
                // be opened or picked.
                List<EvlevelFile> dirList = new ArrayList<>();
                for (EvlevelFile file : data) {
                    if (file.type == EvlevelFile.Type.dir) {
                        dirList.add(file);
                    }
                }

                // The sort is case-sensitive String.compareTo, so "Zeta" comes before "alpha"
                // because upper-case letters have lower code points.
                Collections.sort(dirList, new Comparator<EvlevelFile>() {
                    @Override
                    public int compare(EvlevelFile file1, EvlevelFile file2) {
                        return file1.name.compareTo(file2.name);
                    }
                });

                // Each reply builds a new adapter that replaces the previous list.
                FileAdapter adapter = new FileAdapter(getActivity(), dirList);

                ListView listView = rootView.findViewById(R.id.item_list);
                listView.setAdapter(adapter);

                rootView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(ApiException exception) {
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }
                // The folder asked for stays the current one and is shown empty, so the title, the
                // back button and the selection all match it.
                setTitle(mCurrentFile != null ? mCurrentFile.name : getString(R.string.path_picker_default_title));
                ListView listView = rootView.findViewById(R.id.item_list);
                listView.setAdapter(new FileAdapter(getActivity(), new ArrayList<EvlevelFile>()));
                rootView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                if (getActivity() instanceof AbstractBaseActivity) {
                    ((AbstractBaseActivity) getActivity()).displayError(exception);
                }
            }
        });
    }

    /**
     * Uses ArrayAdapter's default rendering: each row is a one-line text view showing the entry's
     * toString().
     */
    public class FileAdapter extends ArrayAdapter<EvlevelFile> {
        public FileAdapter(Context context, List<EvlevelFile> files) {
            super(context, android.R.layout.simple_list_item_1, files);
        }
    }
}
