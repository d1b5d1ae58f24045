/*
 * Shows the boxes stored in Configuration, plus one box found on the local network, in a sectioned
 * list. It then takes a chosen box through pairing or reconnection. Clicking an authorized box
 * tests its connection. Clicking an unauthorized box starts authorizeTracked, then chains
 * getConnectionConfig, getSystemConfiguration, a naming dialog and, when the box has no admin
 * password, a password dialog. Each network step is enqueued with a callback, and the callbacks
 * check mActivity (set by onAttach, cleared by onDetach) before touching the UI. The adapter
 * routes per-box rename, manual address and delete actions back through onEvlevelActionSelected.
 */
package fr.evlevel.android.compagnon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import fr.evlevel.android.compagnon.settings.MiscSettingActivity;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.compagnon.wizard.StartupWizardActivity;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.EvlevelDiscoveryManager;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.Authorization;
import fr.evlevel.android.fbxosapi.entity.ConnectionConfiguration;
import fr.evlevel.android.fbxosapi.entity.InitPasswordData;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import fr.evlevel.android.fbxosapi.requestdata.AuthorizeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Screen that lists paired and discovered boxes; it overrides checkEvlevel so it can open before
 * any box has been selected.
 */
public class EvlevelDiscoveryActivity extends AbstractBaseActivity {

    /**
     * The fragment is added only on first creation; on recreation the FragmentManager restores the
     * existing one, and adding it again would stack a second list in the container.
     */
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new EvlevelListFragment()).commit();
        }
    }

    public boolean checkEvlevel() {
        // No need to check that a evlevel has been selected
        return true;
    }


    /**
     * The list items are FbxConfiguration objects. The fragment owns the discovery manager, at
     * most one discovered local box, a reference to the attached activity and the authorization
     * help dialog.
     */
    public static class EvlevelListFragment extends AbstractItemSectionListFragment<FbxConfiguration> implements EvlevelAdapter.OnEvlevelActionSelectedListener {

        /**
         * Created lazily by startEvlevelDiscovery and reused for every later scan, which stops it
         * before starting again.
         */
        public EvlevelDiscoveryManager mEvlevelDiscoveryManager;
        /**
         * Set by the discovery callback to the first reported box and reset to null each time
         * discovery restarts; loadFreeboxes merges it into the displayed list.
         */
        public FbxConfiguration mDiscoveredLocalEvlevel;
        /**
         * Non-null only between onAttach and onDetach, and only when the host is an
         * AbstractBaseActivity; many methods and callbacks return early or skip UI work while it
         * is null.
         */
        public AbstractBaseActivity mActivity;
        /**
         * Last help dialog created by startAuthorization; the pairing callbacks dismiss it on
         * failure or on completion, and onDetach dismisses it too.
         */
        public AlertDialog mHelpPopup;

        @Override
        public void onCreate( Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the framework never invokes onCreateOptionsMenu or
            // onOptionsItemSelected for this fragment.
            setHasOptionsMenu(true);
        }

        @Override
        public void onAttach( Context context) {
            super.onAttach(context);
            if (context instanceof AbstractBaseActivity) {
                mActivity = (AbstractBaseActivity) context;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (mHelpPopup != null) {
                // Make sure to dismiss dialog to not leak listener
                mHelpPopup.dismiss();
            }
            // A discovery still running would report to a fragment that is gone.
            if (mEvlevelDiscoveryManager != null) {
                mEvlevelDiscoveryManager.stopEvlevelDiscovery();
            }
            // Clearing the reference makes network callbacks that arrive after detachment take
            // their null branches instead of touching a finished activity.
            mActivity = null;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The screen is reported to analytics only when hosted by MainEvlevelActivity, not
            // during the startup wizard.
            if (getActivity() instanceof MainEvlevelActivity) {
                Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.App_EvlevelList);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_evlevel_discovery, container, false);
        }

        @Override
        public void configureView(View view, Bundle savedInstanceState) {
            // Discovery is started before the list loads, so the registered boxes appear at once;
            // loadFreeboxes runs again from the discovery callback once a local box is reported.
            startEvlevelDiscovery();
            loadFreeboxes();
        }

        @Override
        public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.evlevel_discovery, menu);
            // When the fragment is not attached, the settings item keeps the visibility set by the
            // menu resource.
            if (mActivity != null) {
                Configuration config = Configuration.getInstance(mActivity.getApplicationContext());
                boolean boxAlreadyPaired = config.checkCurrentEvlevel();
                menu.findItem(R.id.menu_settings).setVisible(!boxAlreadyPaired);                // Hide settings use case during wizard only.
            }
        }

        @Override
        public boolean onOptionsItemSelected( MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_scan) {
                // A rescan clears the discovered box, so the list briefly shows only registered
                // boxes until discovery reports again.
                startEvlevelDiscovery();
                loadFreeboxes();
                return true;
            } else if (id == R.id.menu_apply) {
                return true;
            } else if (id == R.id.menu_settings) {
                startActivity(new Intent(mActivity.getApplicationContext(), MiscSettingActivity.class));
                return true;
            } else if (id == R.id.menu_qrcode) {
                Intent barcodeIntent = new Intent(mActivity.getApplicationContext(), StartupWizardActivity.class);
                // Request code 1337 is the one onActivityResult matches to recognise this wizard's
                // result.
                startActivityForResult(barcodeIntent, 1337);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,  Intent data) {
            // Only RESULT_OK from the wizard closes this screen. Any other result, including a
            // cancel, goes to the superclass and the list stays shown.
            if (requestCode == 1337 && resultCode == Activity.RESULT_OK) {
                returnToMainActivity();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Rebuilds the displayed list from Configuration and does nothing while detached. It works
         * on a new ArrayList, so inserting the discovered box does not add it to the list
         * Configuration returned.
         */
        public final void loadFreeboxes() {
            if (mActivity == null) {
                // don't attempt to load anything
                return;
            }

            Configuration config = Configuration.getInstance(mActivity.getApplicationContext());
            ArrayList<FbxConfiguration> registredFreeboxes = new ArrayList<>(config.getRegisteredFreeboxesList());
            // The analytics box count is taken before the discovered box is merged, so it counts
            // registered boxes only.
            Analytics.INSTANCE.setBoxNumber(registredFreeboxes.size());

            if (mDiscoveredLocalEvlevel != null) {
                // If there is a discovered evlevel and it's not in the list, display it
                boolean isKnown = false;
                for (FbxConfiguration evlevel : registredFreeboxes) {
                    // Boxes are matched by uid. When the discovered box is already registered, the
                    // registered entry is kept and the discovered object is dropped.
                    if (evlevel.getEvlevelUid().equals(mDiscoveredLocalEvlevel.getEvlevelUid())) {
                        isKnown = true;
                        break;
                    }
                }
                if (!isKnown) {
                    // Index 0 is only provisional; the sort that follows decides the final
                    // position.
                    registredFreeboxes.add(0, mDiscoveredLocalEvlevel);
                }
                // Sort box list so local Evlevel is displayed first
                Collections.sort(registredFreeboxes, new Comparator<FbxConfiguration>() {
                    @Override
                    public int compare(FbxConfiguration fbx1, FbxConfiguration fbx2) {
                        // Local boxes sort before remote ones, and ties are broken with
                        // String.compareTo on the name, which is case sensitive. For example, a
                        // local box "Zeta" comes before a remote "Alpha", and among remote boxes
                        // "B" comes before "a" because uppercase letters sort first.
                        if (fbx1.isLocal() != fbx2.isLocal()) {
                            return fbx1.isLocal() ? -1 : 1;
                        }
                        return fbx1.getName().compareTo(fbx2.getName());
                    }
                });
            }

            // Without a discovered box no sort runs, and the registered boxes keep the order
            // Configuration returned them in.
            setItems(registredFreeboxes);
        }

        @Override
        public StickyListHeadersAdapter createListAdapter( ArrayList<FbxConfiguration> items) {
            // Passing this fragment as listener is what sends row context-menu actions back to
            // onEvlevelActionSelected.
            return new DiscoveryEvlevelAdapter(getActivity(), items, this);
        }

        @Override
        public void onListItemClick( ListView l, View view, int position, long id) {
            FbxConfiguration evlevel = (FbxConfiguration) l.getItemAtPosition(position);

            // An authorized box is reconnected when it has valid connection info or is local, and
            // otherwise an error is shown. An unauthorized box always goes through
            // startAuthorization.
            if (evlevel.isAuthorized()) {
                if (evlevel.isConnectionInfoValid() || evlevel.isLocal()) {
                    EvlevelOsService.Factory.removeConfiguration(evlevel.getEvlevelUid()); // clean the service for next time.
                    testConnection(evlevel);
                } else {
                    // getActivity is used rather than mActivity, and a null check covers a click
                    // that lands after the fragment was detached.
                    AbstractBaseActivity parentActivity = (AbstractBaseActivity) getActivity();
                    if (parentActivity != null) { // avoid crash on fast click
                        parentActivity.displayError(new Exception(getString(R.string.evlevel_discovery_invalid_connection_info)));
                    }
                }
            } else {

                startAuthorization(evlevel);
            }
        }

        /**
         * Does nothing while detached. Otherwise it reuses the single manager, stopping any scan
         * in progress before starting a new one.
         */
        public final void startEvlevelDiscovery() {
            if (mActivity == null) {
                return;
            }
            // Restart discovery if it is already running
            if (mEvlevelDiscoveryManager != null){
                mEvlevelDiscoveryManager.stopEvlevelDiscovery();
            }
            else{
                mEvlevelDiscoveryManager = new EvlevelDiscoveryManager();
            }

            // Cleared so that a box found by an earlier scan is not shown if this scan finds
            // nothing.
            mDiscoveredLocalEvlevel = null;
            mEvlevelDiscoveryManager.startEvlevelDiscovery(getActivity(),new EvlevelDiscoveryManager.EvlevelDiscoveryCallback() {
                @Override
                public void onEvlevelDiscovered( List<FbxConfiguration> boxes) {
                    // Discovery stops on the first report, and only the first box of that report
                    // is kept before the list is rebuilt.
                    mEvlevelDiscoveryManager.stopEvlevelDiscovery();
                    // We assume there is only one local Evlevel active at a time.
                    mDiscoveredLocalEvlevel = boxes.get(0);
                    loadFreeboxes();
                }

                @Override
                public void onDiscoveryFailed(Exception e) {
                    // Errors are shown only while attached; the list stays as loaded from
                    // Configuration.
                    if (mActivity != null){
                        mActivity.displayError(e);
                    }

                }
            });
        }

        /**
         * Shows a model-specific animated help dialog, then requests authorization from the box.
         * This method uses mActivity and getContext directly, so it expects the fragment to be
         * attached.
         */
        public final void startAuthorization( FbxConfiguration evlevel) {
            // Removing the cached service makes getInstance build a fresh one for this box, with
            // no state left from an earlier attempt.
            EvlevelOsService.Factory.removeConfiguration(evlevel.getEvlevelUid()); // clean the service for next time.

            ImageView img = new ImageView(mActivity);
            AnimationDrawable animation = null;
            SystemConfiguration.ModelInfo.BoxName boxName = evlevel.getBoxModel();
            // An unknown model and any enum value not listed in the switch both fall back to the
            // generic helper animation.
            if (boxName == null) {
                animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.app_auth_helper,getContext().getTheme());
            } else {
                switch (boxName) {
                    case v7:
                        animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.app_auth_helper_v7,getContext().getTheme());
                        break;
                    case v8:
                        animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.app_auth_helper_v8,getContext().getTheme());
                        break;
                    case mini_1:
                    case mini_2:
                        animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.app_auth_helper_mini,getContext().getTheme());
                        break;
                    case onebox_1:
                    case onebox_2:
                        animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.app_auth_helper_one,getContext().getTheme());
                        break;
                    default:
                        animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.app_auth_helper,getContext().getTheme());
                        break;
                }
            }
            // The drawable is attached to the ImageView before start is called, so the animation
            // runs inside the dialog view.
            img.setImageDrawable(animation);
            animation.start();

            // Start with displaying popup for users helper for authorization.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.discovery_helper_popup_message)
                    .setView(Utils.makeDialogCustomView(img));
            mHelpPopup = builder.create();
            mHelpPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss( DialogInterface dialog) {
                    // Nothing to do on dismiss.
                }
            });
            // The dialog stays open for the whole tracked authorization and the steps chained
            // after it.
            mHelpPopup.show();

            // get the appInfo from manifest
            String appVersion;
            try {
                // The versionName of this app's own package is read; the checked
                // NameNotFoundException is rethrown unchecked.
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // it's not possible so trap it as RunTime exception
                throw new RuntimeException(e.getMessage());
            }

            // AuthorizeData carries the app name, the version read above and a device label formed
            // as model, " - ", serial.
            AuthorizeData appInfo = new AuthorizeData(mActivity.getApplicationContext(), getString(R.string.app_name), appVersion, Build.MODEL + " - " + Build.SERIAL);

            // Do the authorization tracking
            EvlevelOsService.Factory.getInstance(evlevel).authorizeTracked(appInfo).enqueue(getActivity(), new FbxCallback<Authorization>() {
                @Override
                public void onSuccess( final Authorization authorization) {
                    // automatically continue with getting the current API domain
                    getConnectionConfig(evlevel);
                }

                @Override
                public void onFailure(ApiException error) {
                    // Close dialog, else we'll just be displaying help for automatic authorization
                    mHelpPopup.dismiss();
                    if (mActivity != null){ // Activity may be null because of rotation during tracking authorization
                        mActivity.displayError(error);
                    }

                }
            });
        }

        /**
         * Second pairing step, and a no-op while detached. It copies the HTTPS endpoint onto the
         * in-memory box before fetching the system configuration.
         */
        public final void getConnectionConfig( final FbxConfiguration evlevel) {
            if (mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance(evlevel).getConnectionConfiguration().enqueue(getActivity(), new FbxCallback<ConnectionConfiguration.Result>() {
                @Override
                public void onSuccess( ConnectionConfiguration.Result result) {
                    if (mActivity!= null){ // Activity may be null because of rotation during tracking authorization
                        // When HTTPS is not available, the box keeps the connection info it
                        // already had and the chain still continues.
                        if (result.httpsAvailable) {
                            evlevel.setSecureConnectionInfo(result.apiDomain, result.httpsPort);
                        }
                        getSystemConfiguration(evlevel);
                    }
                }

                @Override
                public void onFailure(ApiException error) {
                    // The rollback runs before the dialog is dismissed and before the detach
                    // check, so the stored configuration is undone even when the fragment is gone.
                    rollbackEvlevel(evlevel);
                    // Close dialog, else we'll just be displaying help for automatic authorization
                    mHelpPopup.dismiss();
                    if (mActivity != null){ // Activity may be null because of rotation during tracking authorization
                        mActivity.displayError(error);
                    }

                }
            });
        }

        /**
         * Last network step for both pairing and reconnection. A box not yet registered gets
         * registered and named; an already registered box just returns to the main screen.
         */
        public final void getSystemConfiguration(final FbxConfiguration evlevel) {
            if (mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance(evlevel).getSystemConfiguration().enqueue(getActivity(), new FbxCallback<SystemConfiguration>() {
                @Override
                public void onSuccess( SystemConfiguration result) {
                    if (mActivity != null) { // Activity may be null because of rotation during tracking authorization
                        Configuration config = Configuration.getInstance(mActivity.getApplicationContext());
                        try {
                            // Registration order matters: the box is added, made current, given
                            // its board name, and only then are services initialised for the new
                            // current box.
                            if (!config.getRegisteredFreeboxes().contains(evlevel.getEvlevelUid())) {
                                config.addEvlevel(evlevel);
                                config.setCurrentEvlevel(evlevel.getEvlevelUid());
                                config.setBoardName(result.getModelInfo().getName());
                                config.initServices();
                                Analytics.INSTANCE.setBoxNumber(mItems.size());
                                // Dismiss dialog
                                mHelpPopup.dismiss();
                                // Authorization done, call back to displayed box asking for a name.
                                askEvlevelName(evlevel, false);
                            } else {
                                // No need to ask name for an existing evlevel.
                                returnToMainActivity();
                            }
                        } finally {
                            // Whatever branch, set the system configuration in all cases.
                            config.setSystemConfiguration(result);
                        }
                    }
                }

                @Override
                public void onFailure(ApiException error) {
                    // A box paired before, being reconnected, stays paired; only a new pairing is undone.
                    if (!Configuration.getInstance(getContext()).getRegisteredFreeboxes().contains(evlevel.getEvlevelUid())) {
                        rollbackEvlevel(evlevel);
                    }
                    if (mHelpPopup != null) {
                        mHelpPopup.dismiss();
                    }
                    if (mActivity != null){
                        // Activity may be null because of rotation during tracking authorization
                        mActivity.displayError(error);
                    }
                }
            });
        }

        /**
         * Deletes the stored configuration for the uid. When still attached, it reloads the
         * current box from Configuration, restarts discovery and rebuilds the list; when detached,
         * only the deletion happens.
         */
        public final void rollbackEvlevel(FbxConfiguration evlevel) {
            // Un-configure the Evlevel OS Service if transaction failed.
            Configuration config = Configuration.getInstance(getContext());
            config.deleteEvlevelConfiguration(evlevel.getEvlevelUid());
            if (mActivity == null){
                // Rolled back in a transaction but we're detached, can't re-init service.
                return;
            }
            // Try to set it back to previous evlevel
            config = Configuration.getInstance( mActivity.getApplicationContext());
            config.loadCurrentEvlevel();

            startEvlevelDiscovery();
            loadFreeboxes();

        }

        /**
         * With editOnly false (pairing), the dialog cannot be cancelled and OK continues to the
         * main screen or to the password dialog. With editOnly true (user rename), it can be
         * cancelled and OK only refreshes the list.
         */
        public final void askEvlevelName(final FbxConfiguration evlevel, final boolean editOnly) {
            final AppCompatEditText input = new AppCompatEditText(mActivity);

            // The current name is a hint, not text, so pressing OK without typing yields an empty
            // string, and the name is left unchanged.
            input.setHint(evlevel.getName());
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.discovery_ask_name_popup_title)
                    .setMessage(R.string.discovery_ask_name_popup_message)
                    .setView(Utils.makeDialogCustomView(input))
                    .setCancelable(editOnly)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int whichButton) {
                            if (mActivity == null) {
                                // fragment is detached, nothing to do.
                                return;
                            }
                            String evlevelName = input.getText().toString();
                            // Ensure the configurationService exist since it can happen it has been recycled by system and asynchronous callback happen later
                            Configuration config = Configuration.getInstance(mActivity.getApplicationContext()).obtainEvlevelConfig(evlevel.getEvlevelUid());
                            if (!TextUtils.isEmpty(evlevelName)) {
                                config.setEvlevelName(evlevelName);
                            }
                            Configuration evlevelConfiguration = Configuration.getInstance(getActivity().getApplicationContext());
                            if (!editOnly) {
                                // We were asking a name for a newly paired Evlevel, return to MainActivity
                                evlevelConfiguration.loadCurrentEvlevel();
                                // A box without an admin password goes to initAdminPassword, and
                                // the screen closes only after that dialog is answered.
                                if(evlevel.isPasswordSet()){
                                    returnToMainActivity();
                                }else{
                                    initAdminPassword(evlevel);
                                }
                            } else {
                                // We were asking in response to user action, so just update the list.
                                loadFreeboxes();
                                // The current box is reloaded only when the renamed box is the
                                // current one, so its new name is picked up.
                                if (evlevel.getEvlevelUid().equals(evlevelConfiguration.getEvlevelUid())) {
                                    evlevelConfiguration.loadCurrentEvlevel();
                                }
                            }
                        }
                    });
            AlertDialog askNameDialog = builder.create();
            askNameDialog.show();
        }

        /**
         * Open a dialog to ask for a new admin password.
         */
        public final void initAdminPassword( final FbxConfiguration evlevel) {
            // The password_dialog layout supplies the text field under android.R.id.edit and the
            // show_password checkbox.
            View dialogView = View.inflate(getActivity(), R.layout.password_dialog, null);
            final EditText passwordField = dialogView.findViewById(android.R.id.edit);
            passwordField.setSingleLine();
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTransformationMethod(new PasswordTransformationMethod());

            CheckBox checkbox = dialogView.findViewById(R.id.show_password);
            // A null transformation shows the text in clear; unchecking installs a new
            // PasswordTransformationMethod, which masks it again.
            checkbox.setOnCheckedChangeListener((v, isChecked) -> passwordField.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod()));

            // Build the YES/NO dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.no_admin_password_popup_message))
                    .setTitle(R.string.error_require_permissions_popup_title)
                    .setView(Utils.makeDialogCustomView(dialogView))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The text is sent exactly as typed; this code checks neither its length
                        // nor whether it is empty.
                        String password = passwordField.getText().toString();
                        EvlevelOsService.Factory.getInstance(evlevel)
                                .initPassword(new InitPasswordData(password))
                                .enqueue(getActivity(), new FbxCallback<Void>() {
                                    @Override
                                    public void onSuccess( Void data) {
                                        evlevel.invalidateSession(); // Password update needs to reset session.
                                        if (mActivity != null) { // Activity may be null because of rotation during the request
                                            EvlevelListFragment.this.returnToMainActivity();
                                        }
                                    }

                                    @Override
                                    public void onFailure(ApiException error) {
                                        // On failure the error is shown and the screen stays open;
                                        // the dialog itself has already been dismissed by the OK
                                        // press.
                                        FragmentActivity parentActivity = getActivity();
                                        if (parentActivity instanceof AbstractBaseActivity) {
                                            ((AbstractBaseActivity) parentActivity).displayError(error);
                                        }
                                    }

                                });
                    })
                    .setNegativeButton(R.string.no_admin_password_popup_cancel_button, (dialog, which) -> EvlevelListFragment.this.returnToMainActivity())
                    .setOnCancelListener((dialog) -> EvlevelListFragment.this.returnToMainActivity());
            // Pressing the negative button or cancelling the dialog leaves without setting a
            // password, through the same returnToMainActivity used after a successful set.
            AlertDialog yesNoDialog = builder.create();
            yesNoDialog.show();
        }

        /**
         * Lets the user enter an address and port for an authorized box. For a secure box, the API
         * domain and HTTPS port are pre-filled and the address field is locked; otherwise both
         * fields start empty.
         */
        public final void askEvlevelPort( final FbxConfiguration evlevelInfo) {
            View portPickerView = View.inflate(mActivity, R.layout.dialog_manual_ip, null);
            final EditText portEditText = portPickerView.findViewById(R.id.edittext_active_port);
            final EditText ipEditText = portPickerView.findViewById(R.id.edittext_active_ip);
            final ImageView helpIcon = portPickerView.findViewById(R.id.ic_active_picker_help);

            if (evlevelInfo.isSecure()) {
                helpIcon.setVisibility(View.VISIBLE);
                ipEditText.setEnabled(false);
                ipEditText.setText(evlevelInfo.getApiDomain());
                portEditText.setText(Integer.toString(evlevelInfo.getSecurePort()));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(evlevelInfo.getName())
                    .setMessage(getString(evlevelInfo.isSecure() ? R.string.discovery_force_secure_port_popup_message : R.string.discovery_force_port_popup_message))
                    .setView(Utils.makeDialogCustomView(portPickerView))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int whichButton) {
                            // Nothing happens unless the fragment is attached and both fields are
                            // non-empty.
                            if (mActivity!= null && !TextUtils.isEmpty(ipEditText.getText().toString()) && !TextUtils.isEmpty(portEditText.getText().toString())) {

                                // A separate FbxConfiguration is loaded from the box's stored
                                // preferences. The stored box is changed only if testConnection
                                // succeeds and saves this copy.
                                final FbxConfiguration tempEvlevel = new FbxConfiguration(Configuration.getInstance(mActivity.getApplicationContext()).getPreferences(evlevelInfo.getEvlevelUid()));

                                // The entered address and port go through setSecureConnectionInfo
                                // whether or not the box is secure.
                                tempEvlevel.setSecureConnectionInfo(ipEditText.getText().toString(), Integer.parseInt(portEditText.getText().toString()));
                                EvlevelOsService.Factory.removeConfiguration(evlevelInfo.getEvlevelUid()); // test the new address, not the box's kept service
                                testConnection(tempEvlevel);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null);

            AlertDialog portPickerDialog = builder.create();
            portPickerDialog.show();
        }

        /**
         * Checks that the box answers at its current address. On success, the configuration is
         * saved and made current before the chain goes on to getSystemConfiguration; on failure,
         * the service is discarded and the error is shown.
         */
        public void testConnection( final FbxConfiguration tempEvlevel) {
            EvlevelOsService.Factory.getInstance(tempEvlevel).getConnectionConfiguration().enqueue(getActivity(), new FbxCallback<ConnectionConfiguration.Result>() {
                @Override
                public void onSuccess( ConnectionConfiguration.Result result) {
                    if (mActivity!= null) {
                        mActivity.dismissProgress();
                        Configuration config = Configuration.getInstance(mActivity.getApplicationContext());
                        // The tested configuration is written to the preferences under its uid,
                        // which replaces the stored connection info of that box.
                        tempEvlevel.saveToPreferences(config.getPreferences(tempEvlevel.getEvlevelUid()));
                        config.setCurrentEvlevel(tempEvlevel.getEvlevelUid());
                        if (result.httpsAvailable) {
                            // When HTTPS is available, the domain and port reported by the box are
                            // stored, and the security flag follows the tested configuration's
                            // isSecure.
                            config.setEvlevelHttpsConfig(result.apiDomain, result.httpsPort);
                            config.setSecurityEnabled(tempEvlevel.isSecure());
                        }
                        config.initServices();
                        // The chain continues with the box as reloaded from Configuration, not
                        // with tempEvlevel.
                        getSystemConfiguration(config.getEvlevel());
                    }
                }

                @Override
                public void onFailure(ApiException error) {
                    // The service of the address that failed is not kept.
                    EvlevelOsService.Factory.removeConfiguration(tempEvlevel.getEvlevelUid());
                    if (mActivity!= null) {
                        // Services are initialised again after the failed address's service was
                        // removed.
                        Configuration.getInstance(mActivity.getApplicationContext()).initServices();
                        mActivity.dismissProgress();
                        mActivity.displayError(error);
                    }
                }

            });

            // Progress is shown once the request is enqueued, and both callbacks dismiss it.
            mActivity.showProgress(true);
        }

        /**
         * After confirmation, a box with push enabled first has its notification target removed;
         * any other box is deleted at once.
         */
        public final void askDeleteEvlevel(  final FbxConfiguration evlevelInfo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(evlevelInfo.getName())
                    .setMessage(R.string.discovery_unpair_confirmation_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int whichButton) {
                            if (mActivity == null) {
                                // fragment is detached, nothing to do.
                                return;
                            }
                            // Let's check if notification were enabled to remove target subscription, before deleting evlevel.
                            Configuration config = Configuration.getInstance(mActivity.getApplicationContext()).obtainEvlevelConfig(evlevelInfo.getEvlevelUid());
                            // obtainEvlevelConfig makes sure a configuration exists for the uid
                            // before the push flag is read.
                            if (config.isPushEnabled()) {
                                unsubscribeNotifications(evlevelInfo);
                            } else {
                                deleteEvlevel(evlevelInfo);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null);

            AlertDialog deleteDialog = builder.create();
            deleteDialog.show();
        }

        /**
         * The app's uuid is used as the notification target id. The box is deleted whether or not
         * the target deletion succeeds.
         */
        public final void unsubscribeNotifications( final FbxConfiguration evlevelInfo) {
            Configuration config = Configuration.getInstance(getContext());
            String appId = config.getAppUuid();
            EvlevelOsService.Factory.getInstance(evlevelInfo).deleteNotificationTarget(appId).enqueue(getActivity(), new FbxCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // Target deleted, go ahead with evlevel delete.
                    deleteEvlevel(evlevelInfo);
                }

                @Override
                public void onFailure(ApiException error) {
                    // Assume subscription deleting errors are not fatal, will delete the evlevelInfo anyway.
                    deleteEvlevel(evlevelInfo);
                }
            });
        }

        /**
         * Deletes the stored configuration. If the deleted box was current and the host is
         * MainEvlevelActivity, that activity is restarted; otherwise only the list is rebuilt.
         */
        public final void deleteEvlevel( final FbxConfiguration evlevelInfo) {
            Configuration config = Configuration.getInstance(mActivity.getApplicationContext());
            // Whether the box is current is checked before the delete, while Configuration still
            // reports its uid as current.
            boolean isCurrent = evlevelInfo.getEvlevelUid().equals(config.getEvlevelUid());
            config.deleteEvlevelConfiguration(evlevelInfo.getEvlevelUid());
            // Refresh displayed box
            if (isCurrent && getActivity() instanceof MainEvlevelActivity) {
                // Deleting the current box from MainEvlevelActivity restarts that activity so it
                // does not keep showing the removed box.
                getActivity().finish();
                // A new MainEvlevelActivity is started after the current one is finished.
                startActivity(new Intent(getActivity().getApplicationContext(), MainEvlevelActivity.class));
            } else {
                loadFreeboxes();
            }
        }

        /**
         * Hosts that are AbstractMenuActivity navigate back. Any other host finishes with
         * RESULT_OK, so a caller that started it for a result sees success.
         */
        public final void returnToMainActivity() {
            if (mActivity instanceof AbstractMenuActivity) {
                mActivity.onBackPressed();
            } else {
               mActivity.setResult(Activity.RESULT_OK);
               mActivity.finish();
            }
        }

        /**
         * Returning false for an unknown item id leaves that item for other handlers.
         */
        @Override
        public boolean onEvlevelActionSelected( MenuItem item, FbxConfiguration evlevel) {
            int id = item.getItemId();
            if (id == R.id.menu_name) {
                askEvlevelName(evlevel, true);
            } else if (id == R.id.menu_ip) {
                askEvlevelPort(evlevel);
            } else if (id == R.id.menu_delete) {
                askDeleteEvlevel(evlevel);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Rows come from EvlevelAdapter, and sticky section headers split local boxes from all
         * other boxes.
         */
        public static class DiscoveryEvlevelAdapter extends EvlevelAdapter implements StickyListHeadersAdapter {

            public DiscoveryEvlevelAdapter( Context context, List<FbxConfiguration> objects, OnEvlevelActionSelectedListener listener) {
                super(context, objects, listener);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass row is expected to carry an EvlevelInfoViewHolder under the
                // R.id.holder tag, which this method reads back.
                convertView = super.getView(position, convertView, parent);
                FbxConfiguration evlevel = getItem(position);
                EvlevelInfoViewHolder viewHolder = (EvlevelInfoViewHolder) convertView.getTag(R.id.holder);
                if (!evlevel.isAuthorized()) {
                    viewHolder.uri.setText(R.string.evlevel_discovery_authorize_subtitle); // Display this message whatever the connectivity status is.
                    viewHolder.contextButton.setVisibility(View.GONE);  // cannot do any context actions on a non authorized evlevel
                } else {
                    viewHolder.contextButton.setVisibility(View.VISIBLE);
                }


                return convertView;
            }

            @Override
            public View getHeaderView(int position,  View convertView,  ViewGroup parent) {
                HeaderViewHolder viewHolder;
                // A recycled header already holds its HeaderViewHolder as its plain tag, set in
                // the holder's constructor.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_list_section_header, parent, false);
                    viewHolder = new HeaderViewHolder(convertView);
                } else {
                    viewHolder = (HeaderViewHolder) convertView.getTag();
                }
                // set header text as the section title
                viewHolder.text.setText(getSectionTitle(position));
                return convertView;
            }

            /**
             * Maps header id 0 to the local section title and any other id to the all-boxes title.
             */
            public final String getSectionTitle(int position) {
                int sectionPosition = (int) getHeaderId(position);
                switch (sectionPosition) {
                    case 0:
                        return getContext().getString(R.string.evlevel_discovery_section_locale);
                    default:
                        return getContext().getString(R.string.evlevel_discovery_section_all_boxes);
                }
            }

            @Override
            public long getHeaderId(int position) {
                // Sticky headers group consecutive rows with the same id. Local rows get 0 and the
                // rest get 1, and loadFreeboxes sorts local rows first only after a box has been
                // discovered.
                return getItem(position).isLocal() ? 0 : 1;
            }

            /**
             * The holder stores itself as the view's tag, which is how getHeaderView finds it on
             * reuse.
             */
            public class HeaderViewHolder {

                public final TextView text;

                private HeaderViewHolder( View view) {
                    text = view.findViewById(R.id.title);
                    view.setTag(this);
                }

            }

        }

    }
}
