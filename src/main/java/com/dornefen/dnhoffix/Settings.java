/*
 * Builds the settings screen from the pref_notification XML resource and wires three rows to other
 * screens: sound management, the Play Store listing and the change log. The "manual_check" row
 * depends on the "check_updates" switch. While automatic checking is on, the row is disabled with
 * a fixed explanation. While it is off, the row is enabled and its title reports whether the
 * version string stored under "newversion" in the "USER" preferences is newer than the fixed
 * current version. That version logic runs once when the fragment is created, from the saved
 * switch value, and again each time the switch changes. Two rows built in code are then added
 * after the XML ones.
 */
package com.dornefen.dnhoffix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Html;
import android.util.Log;

import com.dornefen.dnhoffix.Changelog.ChangeList;
import com.dornefen.dnhoffix.ManageSounds.Manage_Sounds;
import com.dornefen.dnhoffix.Utils.GlobalClass;

public class Settings extends PreferenceFragment {

    GlobalClass globalClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GlobalClass is built from the hosting activity, so it is created here, once the fragment
        // is attached.
        globalClass = new GlobalClass(getActivity());
        // Home.toolbar is a static toolbar shared across screens, so clearing its menu removes
        // actions that an earlier screen had added.
        Home.toolbar.getMenu().clear();

        // The XML must declare "manage_push", "check_updates" and "manual_check", because each one
        // is looked up by key below and used without a null check.
        addPreferencesFromResource(R.xml.pref_notification);
        String versionName = "1.0.0";
        boolean[] naya = new boolean[1];
        naya[0] = false;
        final PreferenceScreen screen = getPreferenceScreen();

        getPreferenceScreen().findPreference("manage_push").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(getActivity(), Manage_Sounds.class);
                getActivity().startActivity(i);

                // Returning false leaves the click unmarked as handled, so the framework's default
                // handling still runs after the activity is started.
                return false;
            }
        });
        SwitchPreference myPref = (SwitchPreference) findPreference("check_updates");
        myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {


                // During onPreferenceChange the switch still reports its old state, because
                // returning true is what commits newValue. So when the user turns automatic
                // checking on, switched is false and the manual row is disabled. This matches the
                // startup branch below, where a stored true also disables it.
                boolean switched = ((SwitchPreference) preference).isChecked();
                if(!switched) {
                    getPreferenceScreen().findPreference("manual_check").setEnabled(false);
                    getPreferenceScreen().findPreference("manual_check").setTitle("Check updates manually");
                    getPreferenceScreen().findPreference("manual_check").setSummary("When auto update is on you dont need to check manually");
                }
                else{
                    getPreferenceScreen().findPreference("manual_check").setEnabled(true);

                    String currentVersion="1.0.0";
                    String newVersion = getActivity().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("newversion", "1.0.0");

                    // Each string is split on literal dots, so "1.2.0" yields {"1","2","0"}, and
                    // the parts are parsed as integers.
                    String [] cv = currentVersion.split("\\.");
                    String [] nv = newVersion.split("\\.");

                    // Compare major, minor and patch parts of the stored store version
                    boolean bool = false;
                    if(currentVersion != newVersion){
                        // Parts are compared from the left, and the first smaller part decides.
                        // For example, against a stored "1.2.0", the major parts are 1 and 1 and
                        // so are equal, then the minor parts give 0 < 2, so bool becomes true.
                        if(Integer.valueOf(cv[0]) < Integer.valueOf(nv[0])){
                            bool = true;
                        }
                        else if(Integer.valueOf(cv[0]) == Integer.valueOf(nv[0])){
                            if(Integer.valueOf(cv[1]) < Integer.valueOf(nv[1])){
                                bool = true;
                            }
                            else if(Integer.valueOf(cv[1]) == Integer.valueOf(nv[1])) {
                                if (Integer.valueOf(cv[2]) < Integer.valueOf(nv[2])) {
                                    bool = true;
                                }
                            }
                        }
                    }

                    if(bool == true){
                        // Html.fromHtml turns the font tag into coloured text, so the title shows
                        // red when an update exists.
                        getPreferenceScreen().findPreference("manual_check").setTitle(Html.fromHtml("<font color='#ff0000'>New version available</font>"));
                        getPreferenceScreen().findPreference("manual_check").setSummary("Click to update to version - "+newVersion);
                    }
                    else{
                        getPreferenceScreen().findPreference("manual_check").setTitle(Html.fromHtml("<font color='#488fd2'>No updates available</font>"));
                        getPreferenceScreen().findPreference("manual_check").setSummary("You are running the latest version");
                    }

                    Log.d("update","Current version "+ currentVersion + " playstore version "+ newVersion );
                    naya[0] = bool;
                }

                // Returning true lets the switch save newValue to the default shared preferences.
                return true;
            }
        });

        getPreferenceScreen().findPreference("manual_check").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme opens the Play Store page for this app's own package name.
                intent.setData(Uri.parse("market://details?id=" +getActivity().getPackageName()));
                startActivity(intent);
                return false;
            }
        });



        // PreferenceFragment keeps switch values in the default shared preferences, so this reads
        // the state saved from the last change. A missing value counts as on.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(preference.getBoolean("check_updates", true)){
            getPreferenceScreen().findPreference("manual_check").setEnabled(false);
            getPreferenceScreen().findPreference("manual_check").setTitle("Check updates manually");
            getPreferenceScreen().findPreference("manual_check").setSummary("When auto update is on you dont need to check manually");

        }
        else
        {
            getPreferenceScreen().findPreference("manual_check").setEnabled(true);

            String currentVersion="1.0.0";
            SharedPreferences sPref =  getActivity().getSharedPreferences("USER", Context.MODE_PRIVATE);
            // If no version has been stored, the default "1.0.0" equals the current version, so
            // every part compares equal and "No updates available" is shown.
            String newVersion = sPref.getString("newversion", "1.0.0");



            boolean bool = false;
            String [] cv = currentVersion.split("\\.");
            String [] nv = newVersion.split("\\.");

            if(currentVersion != newVersion){
                if(Integer.valueOf(cv[0]) < Integer.valueOf(nv[0])){
                    bool = true;
                }
                else if(Integer.valueOf(cv[0]) == Integer.valueOf(nv[0])){
                    if(Integer.valueOf(cv[1]) < Integer.valueOf(nv[1])){
                        bool = true;
                    }
                    else if(Integer.valueOf(cv[1]) == Integer.valueOf(nv[1])) {
                        if (Integer.valueOf(cv[2]) < Integer.valueOf(nv[2])) {
                            bool = true;
                        }
                    }
                }
            }

            if(bool == true){
                getPreferenceScreen().findPreference("manual_check").setTitle(Html.fromHtml("<font color='#ff0000'>New version available</font>"));
                getPreferenceScreen().findPreference("manual_check").setSummary("Click to update to version - "+newVersion);
            }
            else{
                getPreferenceScreen().findPreference("manual_check").setTitle(Html.fromHtml("<font color='#488fd2'>No updates available</font>"));
                getPreferenceScreen().findPreference("manual_check").setSummary("You are running the latest version");
            }

            Log.d("update","Current version "+ currentVersion + " playstore version "+ newVersion );
            naya[0] = bool;
        }

        // Rows created in code take the screen's context so that they are styled like the rows
        // inflated from XML.
        Preference appVersionPref = new Preference(screen.getContext());
        appVersionPref.setKey("app_version");
        appVersionPref.setTitle("Application version");
        appVersionPref.setSummary("v" + versionName);

        Preference allChangesList = new Preference(screen.getContext());
        allChangesList.setKey("all_change_log");
        allChangesList.setTitle("Change logs");
        allChangesList.setSummary("Click to view all the application changes.");
        allChangesList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(getActivity(), ChangeList.class);
                getActivity().startActivity(i);
                return false;
            }
        });

        // addPreference appends rows to the end of the screen, so the change-log row comes after
        // the XML rows and the version row comes last.
        screen.addPreference(allChangesList);
        screen.addPreference(appVersionPref);

    }
}
