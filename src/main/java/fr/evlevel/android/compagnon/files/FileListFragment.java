/*
 * Shows the entries of one folder in a list and sends the user's choices to the host activity
 * through FileListListener. A folder arrives through setFileList, which stores the path, hands the
 * items to the base class, re-applies the sort saved in Configuration and reports the path back.
 * Two bottom bars share the screen: the split bar holds the browser menu, and the action-mode bar
 * fades in while several rows are checked. Checked rows are kept in mCheckedFiles, which survives
 * recreation. Row popups, long-press menus and the selection bar all end in notifyActionSelected,
 * and configureFileMenu decides which actions each of them shows.
 */
package fr.evlevel.android.compagnon.files;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.ToolbarMenuInflater;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileListFragment extends AbstractItemListFragment<EvlevelFile> {

    /**
     * Callbacks the host must implement to receive this fragment's events. onAttach wires them
     * only when the context implements the interface; otherwise every notify method returns false
     * and row clicks do nothing.
     */
    public interface FileListListener {
        void onFileSelected(EvlevelFile file, ArrayList<EvlevelFile> fileList);
        boolean onFileActionSelected(EvlevelFile file, MenuItem menuItem);
        /**
         * Multi-selection overload. It receives a copy of the checked files, so clearing the
         * selection afterwards does not empty the list the host holds.
         */
        boolean onFileActionSelected(ArrayList<EvlevelFile> fileList, MenuItem menuItem);
        void onPathDisplayed(String path);
    }

    /**
     * Sort keys. The chosen key is stored through Configuration and read back in onAttach,
     * setFileList and onPrepareOptionsMenu.
     */
    public enum Sort {
        alpha, type, date, size
    }

    /**
     * Null until attached to a context that implements the listener, and reset to null in
     * onDetach, so every use checks it first.
     */
    public FileListListener mFileListListener;
    /**
     * Both bars are inflated into the fragment's root in onCreateView. The split bar carries the
     * browser menu, the action-mode bar carries the file actions, and the selection callbacks fade
     * between them so only one shows at a time.
     */
    public Toolbar mSplitBar, mActionModeToolbar;
    public AppBarLayout mSplitBarLayout, mActionModeToolbarLayout;
    
    /**
     * The folder currently shown. It is null before the first setFileList, and a null or empty
     * path hides create-directory and sort in the options menu.
     */
    public String mPath;
    /**
     * Files checked during multi-selection, in the order they were checked. The list is saved and
     * restored across recreation and cleared when the action mode ends.
     */
    public ArrayList<EvlevelFile> mCheckedFiles = new ArrayList<>();
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FileListListener) {
            mFileListListener = (FileListListener) context;
            // A path that is already known is reported at once rather than waiting for the next
            // setFileList.
            if (mPath != null) {
                mFileListListener.onPathDisplayed(mPath);
            }
        }

        // On which sort is active configure the menu icons states
        if (mItems != null) {
            // Re-sorting also invalidates the activity's options menu, so the check marks follow
            // the stored sort.
            Sort fileSort = Configuration.getInstance(getActivity().getApplicationContext()).getFileSort();
            sort(fileSort);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("path", mPath);
        outState.putParcelableArrayList("checkedFiles", mCheckedFiles);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        // The bottom bars are inflated with the action bar's themed context so they take its
        // styling. The cast requires the host to be an AppCompatActivity that has a support action
        // bar.
        View.inflate(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.file_list_bottom_bars, root);
        
        mActionModeToolbar = root.findViewById(R.id.toolbar_context);
        mActionModeToolbarLayout = (AppBarLayout) mActionModeToolbar.getParent();
        mActionModeToolbar.setBackgroundResource(R.drawable.action_mode_background_bottom);
        // The action-mode bar starts transparent and invisible. onCreateActionMode fades it in and
        // onDestroyActionMode fades it out again.
        mActionModeToolbarLayout.setAlpha(0);
        mActionModeToolbarLayout.setVisibility(View.INVISIBLE);
        ToolbarMenuInflater.inflate(mActionModeToolbar, getActivity().getWindowManager().getDefaultDisplay(), R.menu.context_filesystem, true);
        
        mSplitBar = root.findViewById(R.id.split_bar);
        mSplitBarLayout = (AppBarLayout) mSplitBar.getParent();
        mSplitBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu clicks reach this fragment first, which handles the sort items. Any item it
                // does not handle falls back to the activity.
                if (!FileListFragment.this.onOptionsItemSelected(item)) {
                    return getActivity().onOptionsItemSelected(item);
                }
                return true;
            }
        });
        ToolbarMenuInflater.inflate(mSplitBar, getActivity().getWindowManager().getDefaultDisplay(), R.menu.file_browser, true);
        
        return root;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString("path");
            // The restored list replaces the empty list created at field initialisation.
            mCheckedFiles = savedInstanceState.getParcelableArrayList("checkedFiles");
        }
        
        // Without this, onPrepareOptionsMenu would not run and the split bar's items would never
        // be updated.
        setHasOptionsMenu(true);
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        final AbsListView listView = getListView();
        
        setEmptyText(getActivity().getString(R.string.filesystem_directory_empty_text));
        
        // In modal multiple mode the list starts an action mode on the first check. It ends the
        // mode when the last item is unchecked or when finish is called.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, int position, long id, boolean checked) {
                EvlevelFile item = (EvlevelFile) getListView().getItemAtPosition(position);
                if (checked) {
                    mCheckedFiles.add(item);
                } else {
                    mCheckedFiles.remove(item);
                }
                // Only a non-empty selection refreshes the menu. When the count drops to zero the
                // list finishes the mode itself.
                if (mCheckedFiles.size() > 0) {
                    mode.invalidate();
                }
            }

            @Override
            public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater();
                // The split bar fades out and only becomes invisible once the animation ends, so
                // it stays visible while it fades.
                mSplitBarLayout.animate()
                        .alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mSplitBarLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                // setListener(null) drops the end listener left by an earlier fade-out. That
                // listener stays on the animator and would otherwise hide this bar just after it
                // is shown.
                mActionModeToolbarLayout.animate()
                        .alpha(1f)
                        .setListener(null);
                mActionModeToolbarLayout.setVisibility(View.VISIBLE);
                // Clicks on the bottom bar are routed to onActionItemClicked, so they act like
                // items of the action mode's own menu.
                mActionModeToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onActionItemClicked(actionMode, item);
                    }
                });
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Only a single selection gets the file-specific actions. Zero or several checked
                // files pass null, which hides open and share.
                configureFileMenu(mActionModeToolbar.getMenu(), mCheckedFiles.size() == 1 ? mCheckedFiles.get(0) : null);
                // Item visibility is recomputed for the current display after configureFileMenu
                // has set which actions apply.
                ToolbarMenuInflater.configureItemVisibility(mActionModeToolbar, getActivity().getWindowManager().getDefaultDisplay());

                // The title takes its plural form from the list's own count. For example, three
                // checked rows pick the form for 3 and show the number 3.
                int nbChecked = getListView().getCheckedItemCount();
                mode.setTitle(getResources().getQuantityString(R.plurals.filesystem_cab_title, nbChecked, nbChecked));
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled;
                // One checked file goes to the single-file callback. Several files go to the list
                // callback as a copy, because mode.finish() below triggers onDestroyActionMode,
                // which clears mCheckedFiles.
                if (mCheckedFiles.size() == 1) {
                    handled = notifyActionSelected(item, mCheckedFiles.get(0));
                } else {
                    handled = notifyActionSelected(item, new ArrayList<>(mCheckedFiles));
                }
                
                // The selection ends after every action, whether or not the host handled it.
                mode.finish();
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The selection is emptied here, so the next action mode starts with no checked
                // files.
                mCheckedFiles.clear();
                mActionModeToolbarLayout.animate()
                        .alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mActionModeToolbarLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                // This mirrors onCreateActionMode: the action bar fades out and is hidden at the
                // end, while the split bar's stale hide listener is removed before it fades back
                // in.
                mSplitBarLayout.animate()
                        .alpha(1)
                        .setListener(null);
                mSplitBarLayout.setVisibility(View.VISIBLE);
                
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The path is reported again on resume, so the host shows the right folder after returning
        // to this screen.
        if (mFileListListener != null && mPath != null) {
            mFileListListener.onPathDisplayed(mPath);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mFileListListener = null;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The list is padded by the split bar's height so its last rows are not covered by the
        // bottom bar. Before layout the height is 0, which adds no padding.
        getListView().setPadding(0, 0, 0, mSplitBar.getHeight());

        // Configure paste menu item
        menu = mSplitBar.getMenu();
        // This cast requires the host to be a FileBrowserActivity, whose clipboard drives the
        // paste item.
        final FileBrowserActivity activity = (FileBrowserActivity) getActivity();

        MenuItem paste = menu.findItem(R.id.menu_item_file_list_overflow_paste);
        // Paste shows only when the clipboard holds at least one file and has an operation type
        // set.
        paste.setVisible(activity.mClipboard.files.size() > 0 && activity.mClipboard.operationType != null);
        MenuItem createDirectoryItem = menu.findItem(R.id.menu_item_file_list_overflow_create_directory);
        FbxLog.d("TEST", "configure option menu " + !TextUtils.isEmpty(mPath));
        // TextUtils.isEmpty treats null and "" alike, so before any folder is shown both
        // create-directory and sort stay hidden.
        createDirectoryItem.setVisible(!TextUtils.isEmpty(mPath));
        MenuItem sortItem = menu.findItem(R.id.menu_sort);
        sortItem.setVisible(!TextUtils.isEmpty(mPath));
        
        // Storage selection is only available from KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            menu.findItem(R.id.menu_select_storage).setVisible(false);
        }

            // Initialize sort actions
            Sort fileSort = Configuration.getInstance(getActivity().getApplicationContext()).getFileSort();
            // findItem returns null when an id is absent, and each of these checks guards against
            // that.
            MenuItem sortAlpha = menu.findItem(R.id.menu_sort_alpha);
            if (sortAlpha != null) sortAlpha.setChecked(fileSort == Sort.alpha);
            MenuItem sortDate = menu.findItem(R.id.menu_sort_date);
            if (sortDate != null) sortDate.setChecked(fileSort == Sort.date);
            MenuItem sortType = menu.findItem(R.id.menu_sort_type);
            if (sortType != null) sortType.setChecked(fileSort == Sort.type);
            MenuItem sortSize = menu.findItem(R.id.menu_sort_size);
            if (sortSize != null) sortSize.setChecked(fileSort == Sort.size);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_sort_alpha:
                sort(Sort.alpha);
                break;
            case R.id.menu_sort_date:
                sort(Sort.date);
                break;
            case R.id.menu_sort_size:
                sort(Sort.size);
                break;
            case R.id.menu_sort_type:
                sort(Sort.type);
                break;
            default:
                // Other ids go to the base class. If it returns false, the split bar's click
                // handler passes the item on to the activity.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Ordering shared by every sort. An entry of type dir comes before an entry of a different
     * type, then the sort's own attribute decides, and the name breaks any tie.
     */
    public static abstract class BaseFileComparator implements Comparator<EvlevelFile> {
        /**
         * The private constructor allows only the anonymous subclasses built in comparator to
         * exist.
         */
        private BaseFileComparator() {}

        public abstract int compareAttribute(EvlevelFile lhs, EvlevelFile rhs);

        @Override
        public int compare(EvlevelFile lhs, EvlevelFile rhs) {
            
            // For example, a folder named "b" against a file named "a" returns -1, so the folder
            // comes first whatever the names.
            if (lhs.type != rhs.type) {
                return lhs.type == EvlevelFile.Type.dir ? -1 : 1;
            }
            
            int res = compareAttribute(lhs, rhs);
            // String.compareTo compares character codes, so the order is case-sensitive. "Zeta"
            // comes before "alpha" because 'Z' is 90 and 'a' is 97.
            return res != 0 ? res : lhs.name.compareTo(rhs.name);
        };
    }

    /**
     * The order of a folder's files for the given sort, as the list and the image viewer show them.
     */
    public static Comparator<EvlevelFile> comparator(Sort sort) {
        // Each of the four Sort values has a case below, so null comes back only for a value that
        // no case matches.
        Comparator<EvlevelFile> comparator = null;
        switch (sort) {
        case date:
            comparator = new BaseFileComparator() {

                @Override
                public int compareAttribute(EvlevelFile lhs, EvlevelFile rhs) {
                    // Newest first. With lhs modified at 100 and rhs at 200, the result is 100,
                    // which is positive, so rhs comes first.
                    return (int) (rhs.modification - lhs.modification);
                }
            };
            break;
        case size:
            // Largest first. With rhs 2000 and lhs 500 the result is 1, which puts rhs ahead.
            comparator = new BaseFileComparator() {
                @Override
                public int compareAttribute(EvlevelFile lhs, EvlevelFile rhs) {
                    // Compare without subtracting, large sizes would overflow an int
                    return rhs.size > lhs.size ? 1 : (rhs.size < lhs.size ? -1 : 0);
                }
            };
            break;
        case type:
            comparator = new BaseFileComparator() {
                @Override
                public int compareAttribute(EvlevelFile lhs, EvlevelFile rhs) {
                    // This is reached only when both types are equal, so if lhs is a file then rhs
                    // is one too. Folders return 0 and fall back to name order.
                    if (lhs.type == EvlevelFile.Type.file) {
                        // Only an index above 0 counts as an extension. A name like ".profile" has
                        // its dot at index 0, so it is treated as having none.
                        int lhsExtIndex = lhs.name.lastIndexOf(".");
                        int rhsExtIndex = rhs.name.lastIndexOf(".");
                        if (lhsExtIndex > 0 && rhsExtIndex > 0) {
                            // For "a.txt" against "b.jpg", ".txt" is compared with ".jpg". Since
                            // ".jpg" is smaller, b.jpg comes first, and the comparison is
                            // case-sensitive.
                            return lhs.name.substring(lhsExtIndex).compareTo(rhs.name.substring(rhsExtIndex));
                        }
                        else if (lhsExtIndex > 0 || rhsExtIndex > 0) {
                            // A file without an extension comes before one with an extension.
                            // Comparing mimetypes here would make the order depend on which
                            // pairs the sort happens to compare.
                            return lhsExtIndex > 0 ? 1 : -1;
                        }
                        else {
                            // Used when both names lack an extension. A null mimetype
                            // compares as "", so such files come first.
                            return (lhs.mimetype == null ? "" : lhs.mimetype).compareTo(rhs.mimetype == null ? "" : rhs.mimetype);
                        }
                    }
                    return 0;
                }
            };
            break;
        case alpha:
            comparator = new BaseFileComparator() {
                @Override
                public int compareAttribute(EvlevelFile lhs, EvlevelFile rhs) {
                    // Alphabetical order leaves the attribute tied, so the base comparator falls
                    // through to the name.
                    return 0;
                }
            };
            break;
        default:
            break;
        }
        return comparator;
    }

    /**
     * Sorts mItems in place, refills the adapter from it and saves the choice. The save and the
     * menu refresh run even when there are no items, so the check marks still update.
     */
    public final void sort(Sort sort) {
        if (mItems != null) {
            Collections.sort(mItems, comparator(sort));
            ArrayAdapter<EvlevelFile> adapter = (ArrayAdapter<EvlevelFile>)getListAdapter();
            // Auto-notify is turned off so that clear and addAll do not each trigger a refresh.
            // The single notifyDataSetChanged then redraws the list once.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(mItems);
            adapter.notifyDataSetChanged();
        }

        Configuration.getInstance(getActivity().getApplicationContext()).setFileSort(sort);
        // Redraw menu to update checked state of sort actions
        getActivity().invalidateOptionsMenu();
    }
    
    @Override
     public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The same menu resource serves the row popup and the action-mode bar, so each item id
        // maps to the same listener action everywhere.
        getActivity().getMenuInflater().inflate(R.menu.context_filesystem, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position comes from the adapter context info of the long-pressed row.
        EvlevelFile file = (EvlevelFile) getListView().getItemAtPosition(menuInfo.position);
        return notifyActionSelected(item, file);
    }
    
    public final boolean notifyActionSelected(MenuItem menuItem, EvlevelFile file) {
        if (mFileListListener != null) {
            // The result is whatever the host returns. Without a listener the action counts as
            // unhandled.
            return mFileListListener.onFileActionSelected(file, menuItem);
        }
        return false;
    }

    public final boolean notifyActionSelected(MenuItem menuItem, ArrayList<EvlevelFile> files) {
        if (mFileListListener != null) {
            return mFileListListener.onFileActionSelected(files, menuItem);
        }
        return false;
    }

    public void setFileList(String path, ArrayList<EvlevelFile> files) {
        // Calls made while detached are ignored, because sorting and reading Configuration both
        // need the activity.
        if (getActivity() == null) return;
        mPath = path;
        setItems(files);
        
        // On which sort is active configure the menu icons states
        Sort fileSort = Configuration.getInstance(getActivity().getApplicationContext()).getFileSort();
        // Sorting here also refreshes the adapter and the menu, so a new folder always appears in
        // the stored order.
        sort(fileSort);
        
        if (mFileListListener != null) {
            mFileListListener.onPathDisplayed(mPath);
        }
    }
    
    @Override
    public ArrayAdapter<EvlevelFile> createListAdapter(ArrayList<EvlevelFile> items) {
        // The adapter gets its own copy. sort clears the adapter and refills it from mItems, which
        // would empty mItems itself if the two were the same list.
        return new FileListAdapter(getActivity(), new ArrayList<EvlevelFile>(items));
    }

    public class FileListAdapter extends ArrayAdapter<EvlevelFile> {
        
        public final SimpleDateFormat mDateFormat;        
        
        public FileListAdapter(Context context, List<EvlevelFile> objects) {
            // Passing R.id.name lets ArrayAdapter fill the name text from each item's toString.
            super(context, R.layout.cell_file, R.id.name, objects);
            // A fixed pattern and the French locale give day/month/year followed by a 24-hour
            // hour:minute, whatever the device's settings.
            mDateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.FRENCH);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = super.getView(position, convertView, parent);
            
            // The holder is cached on the cell's tag, so recycled cells skip the findViewById
            // lookups.
            FileViewHolder holder = (FileViewHolder) cell.getTag(R.id.tag_file_holder);
            if (holder == null) {
                holder = new FileViewHolder(cell);
            }
            
            EvlevelFile file = getItem(position);
            // The file is stored on the cell because the popup handler is created only once per
            // cell. Reading the tag at click time gives the file the cell shows now, not the one
            // it showed first.
            cell.setTag(R.id.tag_evlevelFile, file);

            // modification is in seconds and Date expects milliseconds. For example, 60 becomes
            // 60000.
            holder.date.setText(mDateFormat.format(new Date(file.modification * 1000L)));

            if (file.type != null) {
                switch (file.type) {
                    case dir:
                        // For example, 3 files and 2 folders make 5, which picks the plural form
                        // and the number shown.
                        int nbItems = file.filecount + file.foldercount;
                        holder.details.setText(getResources().getQuantityString(R.plurals.filesystem_folder_details, nbItems, nbItems));
                        break;
                    case file:
                        holder.details.setText(EntityResourcesUtils.EvlevelFile.getFormattedSize(getContext(), file));
                        break;
                }
    
                if (file.isImage()) {
                    Configuration conf = Configuration.getInstance(getContext().getApplicationContext());
                    // The generic photo icon shows first and stays in place until loadImage
                    // replaces it. The icon's layout width is passed to loadImage.
                    holder.icon.setImageResource(R.drawable.file_photo);
                    Utils.loadImage(getContext().getApplicationContext(), file, holder.icon, "icon", holder.icon.getLayoutParams().width, conf);
                }
                else {
                    holder.icon.setImageResource(EntityResourcesUtils.EvlevelFile.getIconResource(file));
                }
            }
            
            return cell;
        }
        
        public class FileViewHolder {
            public final TextView name, details, date;
            public final ImageView icon;
            
            public FileViewHolder(final View cell) {
                name = cell.findViewById(R.id.name);
                details = cell.findViewById(R.id.details);
                date = cell.findViewById(R.id.date);
                icon = cell.findViewById(R.id.icon);
                
                // Simulate a context menu
                View button = cell.findViewById(R.id.contextMenu);
                // Keeping the button non-focusable lets the row still receive list item clicks.
                button.setFocusable(false);
                button.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        MenuInflater inflater = popupMenu.getMenuInflater();
                        Menu menu = popupMenu.getMenu();
                        inflater.inflate(R.menu.context_filesystem, menu);
                        
                        final EvlevelFile file = (EvlevelFile) cell.getTag(R.id.tag_evlevelFile);
                        configureFileMenu(menu, file);
                        
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return notifyActionSelected(item, file);
                            }
                        });
                        popupMenu.show();
                    }
                });
                
                // The holder is tagged on the cell only after its listeners are set, so a cell
                // that has a holder is already fully wired.
                cell.setTag(R.id.tag_file_holder, this);
            }
        }
    }

    @Override
    public boolean displayGridForLandscape() {
        // In landscape the base class shows a grid instead of a list.
        return true;
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        if (mFileListListener != null) {
            EvlevelFile clickedFile = (EvlevelFile) parent.getItemAtPosition(position);
            // The listener receives the whole item list in its current order along with the
            // clicked file.
            mFileListListener.onFileSelected(clickedFile, mItems);
        }
    }
    
    public final void configureFileMenu(Menu menu, EvlevelFile file) {
        MenuItem player = menu.findItem(R.id.menu_item_file_list_allfiletypes_cast);
        if (player != null) {
            // Cast needs a single file and isAuthenticatedOnLocalEvlevel to hold. Because && binds
            // tighter than ||, a video or audio file qualifies on its own, while an image also
            // needs isLocal.
            player.setVisible(file != null && 
                    Configuration.getInstance(getActivity().getApplicationContext()).isAuthenticatedOnLocalEvlevel() && (
                    file.isImage() && Configuration.getInstance(getActivity().getApplicationContext()).isLocal() || 
                    file.isVideo() || 
                    file.isAudio()));
        }
        
        // Only handle files actions if one (and only one); cut and delete also act on several
        if (file == null) {
            menu.setGroupVisible(R.id.menu_open, false);
            menu.findItem(R.id.menu_item_file_list_allfiletypes_cut).setVisible(true);
            menu.findItem(R.id.menu_item_file_list_allfiletypes_delete).setVisible(true);
            menu.findItem(R.id.menu_item_file_list_allfiletypes_share).setVisible(false);
        }
        else {
            // Any type other than dir counts as a file. A folder hides the open group and cut, but
            // keeps delete and share.
            boolean isFile = file.type != EvlevelFile.Type.dir;
            menu.setGroupVisible(R.id.menu_open, isFile);
            menu.findItem(R.id.menu_item_file_list_allfiletypes_cut).setVisible(isFile);
            menu.findItem(R.id.menu_item_file_list_allfiletypes_delete).setVisible(true);
            menu.findItem(R.id.menu_item_file_list_allfiletypes_share).setVisible(true);
        }
    }
}
