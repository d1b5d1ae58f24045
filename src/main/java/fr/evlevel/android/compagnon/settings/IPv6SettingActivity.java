/*
 * Shows and edits the IPv6 connection settings and the DHCPv6 server settings on two tabbed
 * preference pages. Loading is a chain: the IPv6 configuration is fetched, then the DHCPv6
 * configuration, and only when both have arrived are they packed into one argument bundle for a
 * tab host. That host's adapter hands the bundle to both pages. Each page registers itself with
 * the activity on attach, at index 0 or 1 of mFragments, and saving reads those slots. The IPv6
 * page is sent first, and the DHCPv6 page is sent from its success callback.
 */
package fr.evlevel.android.compagnon.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ViewPagerActivity;
import fr.evlevel.android.compagnon.ui.AbstractPreferencePageFragment;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DHCPv6Configuration;
import fr.evlevel.android.fbxosapi.entity.IPv6Configuration;
import fr.evlevel.android.fbxosapi.requestdata.DHCPv6ConfigurationData;

public class IPv6SettingActivity extends AbstractEvlevelSettingActivity implements ViewPagerActivity {
    /**
     * Filled by the first load step and read only when the tab arguments are built; it stays null
     * until that request succeeds.
     */
    public IPv6Configuration.Result mIpv6Config;
    /**
     * Set by the second load step, just before configureNavigation runs, so both fields hold their
     * responses when the bundle is built.
     */
    public DHCPv6Configuration mDhcpConfig;
    /**
     * Page fragments keyed by tab position, 0 for IPv6 and 1 for DHCPv6, put here by setFragment
     * from each page's onAttach. A slot stays empty until that page has been attached, and the
     * save methods treat an empty slot as nothing to send.
     */
    public SparseArray<Fragment> mFragments = new SparseArray<>(2);

    @Override
    public void onResume() {
        super.onResume();

        Analytics.INSTANCE.setCurrentScreen(this, Analytics.Screen.Evlevel_Settings_Ipv6);
    }

    @Override
    public void startConfigurationRequest() {
        // The progress indicator stays up across both requests; it is hidden by each failure
        // branch and by configureNavigation.
        showBackgroundProgress();
        startIpv6ConfigurationRequest();
    }

    public void startIpv6ConfigurationRequest() {
        EvlevelOsService.Factory.getInstance().getConnectionIpv6Configuration().enqueue(
                this,
                new FbxCallback<IPv6Configuration.Result>() {
                    @Override
                    public void onSuccess(IPv6Configuration.Result config) {
                        mIpv6Config = config;
                        // The DHCPv6 request starts only after the IPv6 one succeeds, so a failure
                        // at either step stops the chain and no tabs are shown.
                        startDhcpv6ConfigurationRequest();
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        hideBackgroundProgress();
                        displayError(error, true);
                    }
                });
    }

    public void startDhcpv6ConfigurationRequest() {
        EvlevelOsService.Factory.getInstance().getDhcpv6Configuration().enqueue(
                this,
                new FbxCallback<DHCPv6Configuration>() {
                    @Override
                    public void onSuccess(DHCPv6Configuration config) {
                        mDhcpConfig = config;
                        // Both responses are now stored, so the tab host can be built with both
                        // configurations.
                        configureNavigation();
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        hideBackgroundProgress();
                        displayError(error, true);
                    }
                }
        );
    }

    /**
     * Puts both configurations in one bundle, under the keys the two page fragments read back in
     * onCreate, and adds the tab host to the single container of this activity's layout.
     */
    public final void configureNavigation() {
        hideBackgroundProgress();
        TabFragment frag = new TabFragment();
        Bundle args = new Bundle();
        args.putParcelable("ipv6Config", mIpv6Config);
        args.putParcelable("dhcpv6Config", mDhcpConfig);
        frag.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, frag)
                .commit();
    }

    @Override
    public boolean savePreferences() {
        showProgress();
        // Short-circuit evaluation sets the order. If the IPv6 page is registered, saveIpv6 sends
        // it and returns true, and saveDhcpv6 runs later from its success callback. If it is not
        // registered, saveIpv6 returns false and saveDhcpv6 runs at once. False therefore comes
        // back only when neither page is registered.
        return saveIpv6() || saveDhcpv6();
    }

    public final boolean saveIpv6() {
        // Index 0 is where IPv6ConfigurationFragment.onAttach registers itself.
        final IPv6ConfigurationFragment frag = (IPv6ConfigurationFragment) mFragments.get(0);
        if (frag == null) {
            return false;
        }
        // This is null when the page had no settings loaded, since getSettingsEditObject returns
        // null in that case.
        IPv6Configuration config = (IPv6Configuration) frag.getSettingsEditObject();

        EvlevelOsService.Factory.getInstance().setConnectionIpv6Configuration(config).enqueue(this,
                new FbxCallback<Void>() {
                    @Override
                    public void onSuccess(Void parsedResponse) {
                        // Chains the DHCPv6 save so the two requests go out one after the other;
                        // if this request fails, the DHCPv6 page is not sent.
                        saveDhcpv6();
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        dismissProgress();
                        displayError(exception);
                    }
                });
        // True tells savePreferences that a request is in flight, so it must not start the DHCPv6
        // save itself.
        return true;
    }

    public final boolean saveDhcpv6() {
        // Index 1 is where DHCPv6ConfigurationFragment.onAttach registers itself.
        final DHCPv6ConfigurationFragment frag = (DHCPv6ConfigurationFragment) mFragments.get(1);
        if (frag == null) {
            // With no DHCPv6 page there is nothing left to send, so the screen closes right away.
            finish();
            return false;
        }
        DHCPv6ConfigurationData data = (DHCPv6ConfigurationData) frag.getSettingsEditObject();
        EvlevelOsService.Factory.getInstance().setDhcpv6Configuration(data).enqueue(this,
                new FbxCallback<DHCPv6Configuration>() {
                    @Override
                    public void onSuccess(DHCPv6Configuration conf) {
                        dismissProgress();
                        // The activity closes only after the last request of the save chain
                        // succeeds; on failure it stays open and shows the error.
                        finish();
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        dismissProgress();
                        displayError(exception);
                    }
                });
        return true;
    }

    @Override
    public void setFragment(int position, Fragment frag) {
        // Called from each page's onAttach; a page that attaches again replaces the earlier one at
        // the same position.
        mFragments.put(position, frag);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_single_fragment;
    }

    @Override
    public void onFragmentReady(Fragment frag) {
        // Nothing to do.
    }

    /**
     * Tab host placed by configureNavigation; its arguments carry both configurations, and its
     * adapter passes them on unchanged to each page.
     */
    public static class TabFragment extends ViewPagerFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tabs, container, false);
        }

        @Override
        public FragmentPagerAdapter getTabAdapter() {
            return new TabsAdapter(getChildFragmentManager());
        }

        @Override
        public void onPageSelected(int position) {
            // Do nothing.
        }

        public class TabsAdapter extends FragmentPagerAdapter {
            public TabsAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                // Inside this inner class, getArguments refers to the enclosing TabFragment, so
                // both pages receive the same bundle and each picks out its own key. Any position
                // other than 1 yields the IPv6 page.
                switch (position) {
                    case 1:
                        DHCPv6ConfigurationFragment dhcpFrag = new DHCPv6ConfigurationFragment();
                        dhcpFrag.setArguments(getArguments());
                        dhcpFrag.setViewPagerFragment(TabFragment.this);
                        return dhcpFrag;
                    case 0:
                    default:
                        IPv6ConfigurationFragment configFrag = new IPv6ConfigurationFragment();
                        configFrag.setArguments(getArguments());
                        configFrag.setViewPagerFragment(TabFragment.this);
                        return configFrag;
                }
            }

            @Override
            public int getCount() {
                // Must match the cases in getItem and getPageTitle, and the two indices used by
                // the activity's save methods.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 1:
                        return getString(R.string.ipv6_page_dhcpv6);
                    case 0:
                        return getString(R.string.ipv6_page_general);
                    default:
                        return null;
                }
            }
        }
    }

    /**
     * DHCPv6 page: shows the server switch, the custom DNS choice and two DNS addresses, and
     * rebuilds a request object from them when saving.
     */
    public static class DHCPv6ConfigurationFragment extends AbstractPreferencePageFragment<DHCPv6Configuration> {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle arguments = getArguments();
            if (arguments != null) {
                mSettings = arguments.getParcelable("dhcpv6Config");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof ViewPagerActivity) {
                ViewPagerActivity activity = (ViewPagerActivity) context;
                // Position 1 matches the tab index in TabsAdapter and the slot saveDhcpv6 reads.
                activity.setFragment(1, this);
            }
        }

       @Override
        public void configurePreferences() {
            SwitchPreference dhcpEnable = findPreference(getString(R.string.pref_key_dhcpv6_enable));
            dhcpEnable.setChecked(mSettings.enabled);
            dhcpEnable.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            final PreferenceCategory dnsCat = findPreference(getString(R.string.pref_key_dhcpv6_dns_category));
            // The DNS address category is usable only while custom DNS is on; the checkbox
            // listener below keeps it in step.
            dnsCat.setEnabled(mSettings.useCustomDns);

            final CheckBoxPreference dnsEnable = findPreference(getString(R.string.pref_key_dhcpv6_custom_dns));
            dnsEnable.setChecked(mSettings.useCustomDns);
            dnsEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The local work happens first, then the change goes to the shared listener
                    // from the base class; when there is no shared listener, the change is
                    // accepted.
                    dnsCat.setEnabled((boolean) newValue);
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            });

            // Shows the typed address as the row summary, then defers to the shared listener in
            // the same way.
            final Preference.OnPreferenceChangeListener summariser = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };

            final EditTextPreference dnsPrimary = findPreference(getString(R.string.pref_key_dhcpv6_dns_primary));
            final EditTextPreference dnsSecondary = findPreference(getString(R.string.pref_key_dhcpv6_dns_secondary));
            dnsPrimary.setOnPreferenceChangeListener(summariser);
            dnsSecondary.setOnPreferenceChangeListener(summariser);

            // The first two entries of the DNS list fill the two fields. With a list holding one
            // address, the primary gets it and the secondary is left with a null text and summary.
            // Entries past the second are not shown.
            String dns1 = mSettings.dns.size() >= 1 ? mSettings.dns.get(0) : null;
            dnsPrimary.setSummary(dns1);
            dnsPrimary.setText(dns1);

            String dns2 = mSettings.dns.size() >= 2 ? mSettings.dns.get(1) : null;
            dnsSecondary.setSummary(dns2);
            dnsSecondary.setText(dns2);
        }

        @Override
        public Object getSettingsEditObject() {
            SwitchPreference dhcpEnable = findPreference(getString(R.string.pref_key_dhcpv6_enable));
            CheckBoxPreference dnsEnable = findPreference(getString(R.string.pref_key_dhcpv6_custom_dns));
            EditTextPreference dnsPrimary = findPreference(getString(R.string.pref_key_dhcpv6_dns_primary));
            EditTextPreference dnsSecondary = findPreference(getString(R.string.pref_key_dhcpv6_dns_secondary));

            // Reads the widgets' current state rather than mSettings, so the edits made on this
            // page are what gets sent.
            return new DHCPv6ConfigurationData(dhcpEnable.isChecked(), dnsEnable.isChecked(),
                    dnsPrimary.getText(), dnsSecondary.getText());
        }

        @Override
        public int getPreferencesResource() {
            return R.xml.dhcpv6;
        }

        @Override
        public void temporarySaveSettings(Object newSettings) {
            // Nothing to do
        }
    }

    /**
     * IPv6 page: shows the link-local address and the firewall switch, plus one editable next hop
     * per delegated prefix, built at runtime.
     */
    public static class IPv6ConfigurationFragment extends AbstractPreferencePageFragment<IPv6Configuration.Result> {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle arguments = getArguments();
            if (arguments != null) {
                mSettings = arguments.getParcelable("ipv6Config");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof ViewPagerActivity) {
                ViewPagerActivity activity = (ViewPagerActivity) context;
                // Position 0 matches the tab index in TabsAdapter and the slot saveIpv6 reads.
                activity.setFragment(0, this);
            }
        }

        @Override
        public void configurePreferences() {
            // Without loaded settings no preference is set up, and getSettingsEditObject returns
            // null to match.
            if (mSettings == null) {
                return;
            }
            // Configure local IP preference
            Preference evlevelIp = findPreference(getString(R.string.pref_key_ipv6_local_ip));
            evlevelIp.setSummary(mSettings.ipv6ll);
            evlevelIp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Copy value to clipboard.
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);

                    // A tap copies the link-local address to the clipboard, labelled with the
                    // preference title, and confirms it with a short toast; returning true marks
                    // the click as handled.
                    ClipData clip = ClipData.newPlainText(preference.getTitle(), mSettings.ipv6ll);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.ipv6_local_link_copy_toast,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            // Configure firewall preference
            CheckBoxPreference firewall = findPreference(getString(R.string.pref_key_ipv6_firewall));
            firewall.setChecked(mSettings.ipv6Firewall);
            firewall.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            PreferenceCategory delegationCategory = findPreference(getString(R.string.pref_key_ipv6_delegation_category));
            // Configure delegations preferences
            Preference.OnPreferenceChangeListener onDelegationPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary shows the new next hop through the same format string used when
                    // the row is first built.
                    preference.setSummary(getString(R.string.ipv6_delegation_summary, newValue.toString()));
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };
            // Adds one text row per delegation, keyed and titled by its prefix, so that
            // getSettingsEditObject can look each row up by that prefix again.
            for (IPv6Configuration.Delegation delegation : mSettings.delegations) {
                // Any value already stored in the default shared preferences under this prefix key
                // is removed before the row is created, so the row starts from the server's next
                // hop, which is set just below.
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                        .edit().remove(delegation.prefix).apply();
                EditTextPreference edit = new EditTextPreference(getActivity(), null,
                        R.attr.editTextPreferenceStyle, R.style.Preference_DialogPreference_EditTextPreference_Material_Custom);
                edit.setKey(delegation.prefix);
                edit.setTitle(delegation.prefix);
                edit.setSummary(getString(R.string.ipv6_delegation_summary, delegation.nextHop));
                edit.setText(delegation.nextHop);
                edit.setDialogTitle(delegationCategory.getTitle());
                // The dialog message is a string resource formatted with the prefix and then
                // parsed as HTML.
                edit.setDialogMessage(Html.fromHtml(getString(R.string.ipv6_delegation_dialog_message, delegation.prefix)));
                edit.setOnPreferenceChangeListener(onDelegationPreferenceChangeListener);
                delegationCategory.addPreference(edit);
            }
        }

        @Override
        public Object getSettingsEditObject() {
            if (mSettings == null) {
                return null;
            }
            // The fresh object holds only the fields this page edits: the firewall flag and the
            // delegations.
            IPv6Configuration conf = new IPv6Configuration();

            // Store firewall status
            CheckBoxPreference firewall = findPreference(getString(R.string.pref_key_ipv6_firewall));
            conf.ipv6Firewall = firewall.isChecked();

            // Store delegations values
            conf.delegations = new IPv6Configuration.Delegation[mSettings.delegations.length];

            int i = 0;
            for (IPv6Configuration.Delegation delegation : mSettings.delegations) {
                // Relies on configurePreferences having added a row under this prefix key.
                EditTextPreference edit = findPreference(delegation.prefix);
                IPv6Configuration.Delegation editedDelegation = new IPv6Configuration.Delegation();
                editedDelegation.prefix = delegation.prefix;
                editedDelegation.nextHop = edit.getText();
                conf.delegations[i++] = editedDelegation;
            }

            return conf;
        }

        @Override
        public int getPreferencesResource() {
            return R.xml.ipv6;
        }

        @Override
        public void temporarySaveSettings(Object newSettings) {
            // Nothing to do
        }
    }
}
