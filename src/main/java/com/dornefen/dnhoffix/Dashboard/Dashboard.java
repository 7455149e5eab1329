/*
 * Shows a grid of modules with their pending counts and each module's share of the total. The grid
 * is fetched by a POST request and cached in the local tables "allinfo" and "subinfo". A
 * successful response sets a server clock offset, clears both tables, is parsed by Jparser into
 * subinfo rows and per-module sums, and is then written to allinfo. show redraws the grid only
 * from allinfo, so offline starts, failures and push broadcasts show the last cached data. onPause
 * and onResume cancel and restart a running load, add and remove the broadcast receiver, and gate
 * the two-step help prompts.
 */
package com.dornefen.dnhoffix.Dashboard;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dornefen.dnhoffix.Home;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.AnyScan;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.CheckConnection;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.url;
import com.dornefen.dnhoffix.authenticator.Authenticator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class Dashboard extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    ProgressDialog progressDialog;
    String id = "";
    String url = "";
    SwipeRefreshLayout swipeRefreshLayout;
    String uid = "";
    private List<ModuleModal> moduleModalList = new ArrayList<>();
    private ModuleAdapter moduleAdapter;
    RecyclerView recycler;
    FloatingActionButton scanall;
    Mydatabase mydatabase;
    String allinfo = "allinfo";
    String subinfo = "subinfo";
    /**
     * These parallel arrays hold module names, sums and a unused-by-show percentage slot. Index i
     * in each refers to the same module, and Jparser and show both replace them.
     */
    String[] marray, perarray, valuearray;
    /**
     * Sum of all module values. It is the divisor for every percentage, and each load or redraw
     * resets it before adding to it.
     */
    int totalsum = 0;
    JSONObject j = null;
    Activity activity;
    /**
     * This is the Volley tag for the dashboard request. onPause cancels every request with this
     * tag.
     */
    static String tag_json_obj = "load_dashboard_online";
    GlobalClass globalClass;
    url geturl;
    String currentVersion;
    /**
     * This is true only between onResume and onPause. The help prompts test it so that a dismissal
     * caused by leaving the screen does not count as the help being seen.
     */
    Boolean isloaded = false;
    boolean reload = false;
    public boolean helpshowing = false;
    String classname = getClass().getSimpleName();

    BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        helpshowing = false;
        currentVersion = "1.0.0";
        globalClass = new GlobalClass(getActivity());
        geturl = new url(getActivity(), globalClass.getStringvalue("userid"));
        mydatabase = new Mydatabase(getActivity());

        activity = getActivity();
        // The changelog is fetched online only when the local changelog count is zero or less.
        if (mydatabase.checkdatabaseforchangelog() <= 0) {
            mydatabase.GETChangeLOGOnline();
        }

        Boolean updates = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean
                ("check_updates", true);

        String msg = globalClass.newversionmsg;
        String version = globalClass.newversion;

        // The user can turn off the update check with the "check_updates" preference, which
        // defaults to on. The dialog cannot be cancelled, so the user has to update or exit.
        if (updates && globalClass.CheckIfNewVersion()) {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
            alertbox.setMessage(msg);
            alertbox.setTitle("Update Available - " + version);
            alertbox.setIcon(R.drawable.logo);
            alertbox.setCancelable(false);
            alertbox.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    final Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    // Opens this app's own store page by package name, using the market: scheme.
                    launchIntent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            });
            alertbox.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    getActivity().finish();
                }
            });
            alertbox.show();
        }

        // The receiver is registered in onResume and removed in onPause. Any "pushnotification"
        // broadcast, whatever its module extra, redraws the grid from cached rows in white with no
        // animation.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushnotification")) {
                    intent.getExtras().getString("module");
                    show("white", "0");
                }
            }
        };

        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        // The column count depends on the screen width in dp; see Utility.calculateNoOfColumns.
        int numberOfColumns = Utility.calculateNoOfColumns(getActivity());
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
        recycler.setItemAnimator(new DefaultItemAnimator());


        scanall = (FloatingActionButton) view.findViewById(R.id.scanall);
        scanall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(globalClass.getcontext(), AnyScan.class);
                getActivity().startActivity(i);
            }
        });

        // Contractors see no scan button, and loaddashboardmenu gives them no authenticate menu.
        if (globalClass.iscontractor()) {
            scanall.setVisibility(View.INVISIBLE);
        }


        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        id = globalClass.id;
        uid = globalClass.userid;
        // Opens sqldb for the load or redraw that follows.
        mydatabase.createdb();

        try {
            if (CheckConnection.isConnected(getActivity()) == false) {
                Snackbar.make(activity.findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG)
                        .show();
                // Offline at start, the grid is drawn in red from whatever the last successful
                // load cached.
                show("red", "0");
            } else {
                dashload();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The toolbar menu is set up whether or not the load above started.
        loaddashboardmenu();


        return view;

    }


    @Override
    public void onResume() {
        super.onResume();

        // showhelp runs before isloaded is set, so a prompt dismissed in this short gap is not
        // counted.
        showhelp();
        isloaded = true;
        // A load that onPause cancelled is made again.
        if (reload) {
            reload = false;
            dashload();
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushnotification"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);

        // Cancels the pending dashboard request so its callbacks do not run against a paused
        // fragment; onResume loads again if one was still running.
        AppController.getInstance().getRequestQueue().cancelAll(tag_json_obj);
        // The spinner is still on only while a load is running, because every finish path of
        // dashload turns it off. This captures whether the cancelled request needs a reload.
        reload = swipeRefreshLayout.isRefreshing();
        isloaded = false;
    }

    public static class Utility {
        public static int calculateNoOfColumns(Context context) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // For example, 1080 px at density 3 is 360 dp, which gives 2 columns of at least 180
            // dp each. The integer cast drops the remainder, so 500 dp also gives 2 columns.
            float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
            int noOfColumns = (int) (screenWidthDp / 180);
            return noOfColumns;
        }
    }

    public void loaddashboardmenu() {

        // Home.toolbar is shared with other screens, so its menu is cleared first to stop items
        // building up each time the dashboard is shown.
        Home.toolbar.getMenu().clear();
        if (globalClass.iscontractor() == false) {

            Home.toolbar.inflateMenu(R.menu.authenticate);
            Home.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (item.getItemId() == R.id.authen) {
                        Intent i = new Intent(getActivity(), Authenticator.class);
                        startActivity(i);
                    }
                    // Returning false reports that the click was not consumed, even after
                    // Authenticator has been started.
                    return false;
                }
            });


        }

    }


    public void dashload() {
        // Jparser adds each module's sum onto totalsum, so it has to start from zero for each
        // load.
        totalsum = 0;

        // The spinner is turned on here, and each response and error path turns it off again.
        // onPause relies on this to detect a load in flight.
        swipeRefreshLayout.setRefreshing(true);



        url = geturl.dashboardurl;

        globalClass.log("URL - " + url);

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                globalClass.log("Response- " + response);


                if (response.length() == 0) {

                    Snackbar.make(activity.findViewById(android.R.id.content), "Something went wrong.", Snackbar.LENGTH_LONG)
                            .show();
                    show("red", "0");
                    swipeRefreshLayout.setRefreshing(false);
                    Log.e("ERROR RESPONE", "BOOM");
                } else {
                    try {
                        JSONObject json_data = new JSONObject(response);

                        if (json_data.has("status")) {


                            // Stores local seconds minus server seconds. For example, a local time
                            // of 1000100 and a server "time" of 1000000 store "100" under
                            // vservertime.
                            Long tsLong = System.currentTimeMillis() / 1000;
                            Long stime = Long.valueOf(json_data.getString("time").toString());
                            Long diff = tsLong - stime;
                            globalClass.updateStringvalue(globalClass.vservertime, diff + "");
                            // Both tables are emptied before parsing so that the cache holds only
                            // this response. If Jparser then fails, allinfo stays empty, and show
                            // in the catch block finds no module rows.
                            clearrecords();

                            Jparser(response);

                            moduleModalList.clear();

                            // marray has j.length() slots but only j.length()-2 modules are
                            // filled. The null check skips the two trailing empty slots.
                            for (int c = 0; c < marray.length; c++) {

                                if (marray[c] != null && valuearray[c] != null) {

                                    // Modules with a zero sum are still cached in allinfo, but
                                    // they get no grid tile.
                                    insert(marray[c], valuearray[c]);

                                    if (valuearray[c].equals("0") || valuearray[c].equals(null)) {

                                    } else {

                                        // Integer division rounds down. Sums of 3 and 7 give 30
                                        // and 70, while sums of 1, 1 and 1 give 33 each, so the
                                        // shares can add up to less than 100.
                                        int per = Integer.parseInt(valuearray[c]) * 100 / totalsum;
                                        ModuleModal mm = new ModuleModal(marray[c], String.valueOf(per), valuearray[c]);
                                        moduleModalList.add(mm);

                                    }
                                }

                            }
                            // show rebuilds the list from allinfo, so the tiles built in the loop
                            // above are replaced. Only this successful path passes animate "1".
                            show("white", "1");
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            Snackbar.make(activity.findViewById(android.R.id.content), "Something went wrong.", Snackbar.LENGTH_LONG)
                                    .show();
                            show("red", "0");
                            swipeRefreshLayout.setRefreshing(false);
                            mydatabase.refreshsoundlist();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Snackbar.make(activity.findViewById(android.R.id.content), "Something went wrong.", Snackbar.LENGTH_LONG)
                                .show();
                        show("red", "0");
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Snackbar.make(activity.findViewById(android.R.id.content), "Something went wrong.", Snackbar.LENGTH_LONG)
                        .show();
                show("red", "0");
                swipeRefreshLayout.setRefreshing(false);
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
            }
        }) {

            /**
             * Passing the POST parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The user id sent to the server is the stored value under the key held in
                // globalClass.vid, not the uid field.
                params.put("ddUserId", globalClass.getStringvalue(globalClass.vid));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }
        };

        // Each attempt waits 30 s, with Volley's default retry count and backoff.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);


    }


    public void show(String color, String animate) {
        mydatabase.createdb();
        moduleModalList.clear();
        totalsum = 0;
        // Every cached row is read, with the module name in column 1 and the value in column 2,
        // both read by position.
        Cursor c = mydatabase.sqldb.query(allinfo, null, null, null, null, null, null);
        int i = 0;
        marray = new String[c.getCount()];
        perarray = new String[c.getCount()];
        valuearray = new String[c.getCount()];
        while (c.moveToNext()) {

            marray[i] = c.getString(1).trim();
            valuearray[i] = c.getString(2).trim();
            // The total is taken from the untrimmed text, while valuearray keeps the trimmed text.
            totalsum += Integer.parseInt(c.getString(2));

            i++;

        }
        c.close();
        for (int j = 0; j < marray.length; j++) {

            if (marray[j] != null && valuearray[j] != null) {

                if (valuearray[j].equals("0") || valuearray[j].equals(null)) {

                } else {

                    int per = Integer.parseInt(valuearray[j]) * 100 / totalsum;
                    ModuleModal mm = new ModuleModal(marray[j], String.valueOf(per), valuearray[j]);
                    moduleModalList.add(mm);

                }
            }

        }


        // A new adapter is built on every redraw with the given color and animate flags. The
        // ModuleModal list is shared with it, so the next clear also empties the list this adapter
        // holds.
        moduleAdapter = new ModuleAdapter(activity, moduleModalList, color, animate);
        recycler.setAdapter(moduleAdapter);
        moduleAdapter.notifyDataSetChanged();


        // A grid with no tiles, either because nothing is cached or because every value is zero,
        // is reported with a long toast.
        if (moduleAdapter.getItemCount() == 0) {
            globalClass.toastitlong("Nothing pending");

        }


    }

    @Override
    public void onRefresh() {

        try {
            if (CheckConnection.isConnected(getActivity()) == false) {
                Snackbar.make(activity.findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG)
                        .show();
                show("red", "0");
                // Offline, the spinner that the pull gesture started is turned off here, because
                // dashload, which would do it, is not called.
                swipeRefreshLayout.setRefreshing(false);
            } else {
                dashload();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void insert(String module, String value) {
        ContentValues values = new ContentValues();
        // Module names and values are lowercased before they are cached in allinfo.
        values.put("module", module.toLowerCase());
        values.put("value", value.toLowerCase());

        // There is no createdb here, so sqldb must already be open; clearrecords opens it just
        // before this is called.
        mydatabase.sqldb.insert(allinfo, null, values);
        Log.e("INSERTMOD-DASHBOARD->", module.toLowerCase() + " - >" + value.toLowerCase());


    }

    public void insertsub(String module, String label, String value) {
        ContentValues values = new ContentValues();
        values.put("module", module.toLowerCase());
        // The label keeps its case, while module and value are lowercased.
        values.put("label", label);
        values.put("value", value.toLowerCase());

        mydatabase.sqldb.insert(subinfo, null, values);

    }


    public void Jparser(String results) throws JSONException {

        try {

            j = new JSONObject(results);
            marray = new String[j.length()];
            perarray = new String[j.length()];
            valuearray = new String[j.length()];


            // Only the numeric keys "0" to length-3 are read as modules. This leaves room for two
            // other keys, such as the "status" and "time" that onResponse reads. A five-key object
            // gives modules "0", "1" and "2".
            for (int i = 0; i < j.length() - 2; i++) {
                int sum = 0;
                String key = String.valueOf(i);

                JSONObject moduleObject = new JSONObject(j.getString(key));
                JSONArray entries = moduleObject.getJSONArray("value");

                for (int c = 0; c < entries.length(); c++) {
                    JSONObject entry = (JSONObject) entries.get(c);
                    // An entry whose label contains "Colors" or that has a "skip" key is dropped
                    // completely. If it is the last entry, it adds nothing to the sum.
                    if (entry.getString("label").contains("Colors") || entry.has("skip")) {
                        continue;
                    } else {
                        // Every entry except the last becomes a subinfo row. The last entry
                        // carries the module's count and is only added to the sum. For entries
                        // [a:2, b:5, total:7], a and b are stored and the sum becomes 7.
                        if (c == entries.length() - 1) {
                        } else {
                            insertsub(moduleObject.getString("module").trim(), entry.getString("label"), entry.getString("value"));
                        }
                        if (c == entries.length() - 1) {
                            sum += Integer.parseInt(entry.optString("value"));
                        }
                    }


                }
                totalsum += sum;

                marray[i] = moduleObject.getString("module").trim();
                valuearray[i] = String.valueOf(sum).trim();


            }


        } catch (JSONException e) {
            e.printStackTrace();
            // The caller shows the failure instead of a grid from part of the answer.
            throw e;
        }
    }


    /**
     * Deletes every row from both cache tables. It opens the database itself, so the inserts that
     * follow can use sqldb directly.
     */
    private void clearrecords() {

        mydatabase.createdb();
        String query1 = "DELETE FROM " + allinfo;
        mydatabase.sqldb.execSQL(query1);

        String query2 = "DELETE FROM " + subinfo;
        mydatabase.sqldb.execSQL(query2);
    }

    /**
     * Runs two prompts in a chain: authenticate first, then scan. Help is marked as shown only
     * after the second prompt is dismissed while the fragment is resumed. If it is interrupted,
     * the prompts appear again on a later resume.
     */
    public void showhelp() {
        try {
            // helpshowing stops a second prompt chain from starting on a later resume of the same
            // view. onCreateView resets it, so the prompts can return after the view is recreated.
            if (helpshowing == false) {
                if (globalClass.ifHelpNotShown(classname)) {
                    helpshowing = true;

                    new MaterialTapTargetPrompt.Builder(getActivity())
                            .setTarget(getActivity().findViewById(R.id.authen))
                            .setPrimaryText("Offix OTP")
                            .setSecondaryText("Use this to pair and unpair your device and to get login OTP.")
                            .setBackgroundColour(getActivity().getApplicationContext().getResources().getColor(R.color.colorAccent))
                            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                @Override
                                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                    // The scan prompt follows only when the first prompt is
                                    // dismissed while the fragment is resumed; a dismissal after
                                    // onPause ends the chain.
                                    if (state == MaterialTapTargetPrompt.STATE_DISMISSED && isloaded) {

                                        new MaterialTapTargetPrompt.Builder(getActivity())
                                                .setTarget(getActivity().findViewById(R.id.scanall))
                                                .setPrimaryText("Scan")
                                                .setSecondaryText("You can scan any qrcode or barcode using this.")
                                                .setBackgroundColour(getActivity().getApplicationContext().getResources().getColor(R.color.colorAccent))
                                                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                                    @Override
                                                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED && isloaded) {
                                                            globalClass.log(classname + " Setting to true");
                                                            globalClass.updateHelpShownSucessFully(classname);
                                                        }
                                                    }
                                                })
                                                .show();


                                    }
                                }
                            }).show();

                }
            }
        } catch (NullPointerException n) {
            // getActivity() returns null once the fragment is detached. The resulting
            // NullPointerException is caught here, and the help is not shown.
            n.printStackTrace();
        }

    }


}
