/*
 * Shows one stored notification, looked up by the "id" extra, and lets the user open its link on
 * the phone or send it to the desktop whose id globalClass holds. onCreate reads the row from the
 * local notification table into fields and marks the row read. It then fills the views and builds
 * the JSON payload that sendlinktopc later posts. The menu and the help prompt both depend on the
 * url field read there. While the activity is resumed, a local receiver listens for
 * "pushnotification" broadcasts and offers a snackbar that opens the module list.
 */
package com.dornefen.dnhoffix.Notification;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.CheckConnection;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.url;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class NotiDetails extends AppCompatActivity {
    TextView title_c, module_c, time_c;
    TextView msg_c, link;
    String module;
    String title;
    /**
     * Link text from column 4 of the row; it also decides whether the open-in menu appears and is
     * the url sent inside dddata.
     */
    String url;
    String msg;
    String time;
    String id;
    Toolbar toolbar;
    /**
     * Read flag from column 7, where "1" means unread; onCreate then calls update to store "0".
     */
    String read;
    /**
     * True from onCreate and between onResume and onPause; the help prompt's dismissal is only
     * recorded while it holds.
     */
    public Boolean isloaded;
    private static final String SHOWCASE_ID = "NOTIDETAILS";
    /**
     * Target desktop id for sendlinktopc, copied from desktopid in onCreate, so a request sends
     * the value current when the screen opened.
     */
    String dddeviceid;
    String desktopid = "";
    /**
     * Set once a help prompt starts, so a later onCreateOptionsMenu call does not stack a second
     * prompt.
     */
    public boolean helpshowing;
    /**
     * Simple class name, used as the key under which globalClass tracks whether this screen's help
     * was shown.
     */
    String classname = getClass().getSimpleName();

    Mydatabase mydatabase;
    String TNAME = "notification";
    BroadcastReceiver mRegistrationBroadcastReceiver;
    GlobalClass globalClass;
    ProgressDialog pdia;
    url geturl;
    String secret, userid;
    /**
     * JSON body built once in onCreate and posted as ddData by sendlinktopc.
     */
    String dddata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notidetails);
        mydatabase = new Mydatabase(getApplicationContext());
        globalClass = new GlobalClass(NotiDetails.this);
        geturl = new url(getApplicationContext(), globalClass.getStringvalue("userid"));
        isloaded = true;
        helpshowing = false;
        // Registered only between onResume and onPause. For module "Sales" the snackbar reads "New
        // Notification - SALES", and Open passes "sales" to NotiByModule.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("pushnotification")) {
                    // new push message is received
                    final String module = intent.getExtras().getString("module");
                    globalClass.playNotificationSound();
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "New Notification - " + module.toUpperCase(), Snackbar.LENGTH_LONG)
                            .setAction("Open", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(NotiDetails.this, NotiByModule.class);
                                    i.putExtra("module", module.toLowerCase());
                                    startActivity(i);
                                }
                            });
                    snackbar.show();
                }
            }
        };

        userid = globalClass.userid;
        secret = globalClass.secretkey;
        desktopid = globalClass.desktopid;
        Log.e("DESk->", desktopid);
        // The launching intent must carry an "id" extra; NotiListSubAdapter puts the row's id
        // there.
        id = getIntent().getExtras().getString("id").trim();
        // Must run before the read check and the setText calls below, which use the fields it
        // fills.
        getnotidetails();
        // Only an unread row is written, so reopening a read notification costs no database write.
        if (read.equalsIgnoreCase("1")) {
            update();
        }
        title_c = (TextView) findViewById(R.id.title);
        module_c = (TextView) findViewById(R.id.module);
        time_c = (TextView) findViewById(R.id.time);
        msg_c = (TextView) findViewById(R.id.msg);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        link = (TextView) findViewById(R.id.link);
        title_c.setText(title);
        module_c.setText(globalClass.getfullform(module));
        time_c.setText(time);
        // msg is stored as HTML; LinkMovementMethod makes its links tappable in place.
        msg_c.setText(Html.fromHtml(msg));
        msg_c.setMovementMethod(LinkMovementMethod.getInstance());

        toolbar.setTitle("Details");
        toolbar.setTitleTextColor(NotiDetails.this.getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Three cases: an empty url gives no menu and no link text; a url that Patterns.WEB_URL
        // accepts gets the open-in menu and is shown; anything else shows "Not a valid link" with
        // no menu.
        if (url.length() == 0) {
            toolbar.getMenu().clear();
            link.setText("");
        } else {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.openinmenu);
                link.setText(url);

            } else {
                link.setText("Not a valid link");
                toolbar.getMenu().clear();
            }
        }
        // Payload for the desktop: a fixed body, the title, the url and type "openinpc". The "" +
        // title turns a null title into the text "null", so the key is still present.
        JSONObject jObjectType = new JSONObject();
        try {
            jObjectType.put("body", "Click to open url");
            jObjectType.put("title", "" + title);
            jObjectType.put("url", url);
            jObjectType.put("type", "openinpc");
            dddata = jObjectType.toString();
            dddeviceid = desktopid;
            globalClass.logit("JSON", jObjectType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the items from being added twice after the inflate in onCreate. The
        // help prompt is only shown when this menu exists, since it targets the menu's first item.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.openinmenu);
            showhelp();

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches a paused screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
        isloaded = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalClass.checkLogin(getClass().getName());
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushnotification"));
        isloaded = true;
    }

    public void sendlinktopc() {
        try {
            if (CheckConnection.isConnected(NotiDetails.this)) {
                String tag_json_obj = "login_req";
                // This local url is the push endpoint from geturl and shadows the field; the
                // notification's own link travels inside dddata.
                String url = geturl.pushurl;
                // The dialog is dismissed on every callback path: success, a non-true status, bad
                // JSON and a network error.
                pdia = new ProgressDialog(this);
                pdia.setMessage("Opening page in pc...");
                pdia.show();
                StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pdia.dismiss();
                        if (response != null) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                String status = jObj.getString("status");
                                // Only the exact string "true" counts as success; any other
                                // status, such as "false", shows the failure dialog.
                                if (status.equals("true")) {
                                    Log.e("LINK SENT", "TRUE");
                                } else {
                                    NotiDetails.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(NotiDetails.this);
                                            builder.setTitle("Sending Failed!");
                                            builder.setMessage("Sending page to your pc failed try again after sometimes.")
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            dialog.dismiss();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                Snackbar.make(findViewById(android.R.id.content), "Something went wrong!", Snackbar.LENGTH_LONG).show();
                                pdia.dismiss();
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Snackbar.make(findViewById(android.R.id.content), "Something went wrong!", Snackbar.LENGTH_LONG).show();
                        pdia.dismiss();
                        VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // ddId is the stored "id" value from globalClass, not the notification's
                        // id.
                        params.put("ddData", dddata);
                        params.put("ddDeviceId", dddeviceid);
                        params.put("ddId", globalClass.getStringvalue("id"));
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();

                        return headers;
                    }

                };
                // 30000 ms timeout per attempt, with Volley's default retry count and backoff
                // multiplier.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG).show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Columns are read by index: 1 module, 2 title, 3 msg, 4 url, 6 time, 7 read. If several rows
     * matched, the last one would win. The database is closed here, so update reopens it through
     * createdb.
     */
    public void getnotidetails() {
        mydatabase.createdb();
        Cursor c = mydatabase.sqldb.query(TNAME, null, "id=?", new String[]{id}, null, null, null);
        while (c.moveToNext()) {
            module = c.getString(1).trim();
            title = c.getString(2).trim();
            url = c.getString(4).trim();
            msg = c.getString(3).trim();
            time = c.getString(6).trim();
            read = c.getString(7).toString();
        }
        c.close();
        mydatabase.sqldb.close();
    }

    /**
     * Stores read "0" for this id. Any failure is swallowed, and the database is closed whether or
     * not the update succeeded.
     */
    public void update() {
        mydatabase.createdb();
        try {
            ContentValues cv = new ContentValues();
            cv.put("read", "0");
            mydatabase.sqldb.update("notification", cv, "id=?", new String[]{id});
        } catch (Exception e) {

        }
        mydatabase.sqldb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.openinmobile) {
            try {
                // new URL needs a protocol, so a link without one lands in the catch, which only
                // logs and shows nothing.
                URL myURL = new URL(url);
                // Opens the link in the in-app browser with JavaScript, zoom, content access and
                // file access enabled.
                new FinestWebView.Builder(this)
                        .webViewUseWideViewPort(true)
                        .webViewAllowContentAccess(true)
                        .webViewSupportZoom(true)
                        .webViewJavaScriptEnabled(true)
                        .webViewAllowFileAccess(true)
                        .stringResOpenWith(R.string.open_with)
                        .show(String.valueOf(myURL));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } else if (item.getItemId() == R.id.openinpc) {
            sendlinktopc();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showhelp() {
        try {
            // Two guards apply: helpshowing stops a second prompt in this activity instance, and
            // ifHelpNotShown lets globalClass decide per class name.
            if (!helpshowing) {
                if (globalClass.ifHelpNotShown(classname)) {
                    helpshowing = true;
                    new MaterialTapTargetPrompt.Builder(this)
                            .setTarget(findViewById(toolbar.getMenu().getItem(0).getItemId()))
                            .setPrimaryText("Open link")
                            .setIconDrawable(getResources().getDrawable(R.drawable.ic_phone_iphone_blue_24dp))
                            .setSecondaryText("If your notification have a link you can open that link using this.")
                            .setBackgroundColour(getApplicationContext().getResources().getColor(R.color.colorAccent))
                            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                @Override
                                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                    // A dismissal while isloaded is false is not recorded, so the
                                    // prompt can appear again on a later visit.
                                    if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                        if (isloaded) {
                                            globalClass.updateHelpShownSucessFully(classname);
                                        }

                                    }
                                }
                            })
                            .show();
                }
            }
        } catch (NullPointerException e) {
            // A null reference while building the prompt is only logged and no prompt appears, but
            // helpshowing stays true.
            e.printStackTrace();
        }
    }
}
