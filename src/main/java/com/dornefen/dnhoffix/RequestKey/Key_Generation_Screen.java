/*
 * Shows a six-digit access code for one user that changes every 50 seconds, for at most five
 * minutes. The user id and secret behind the code come either from an unexpired row in the local
 * access table or from the server through AccessUsers, which caches them with an expiry five
 * minutes ahead. startgenerating runs two timers: countdown's timer rebuilds the code each second
 * from a server-adjusted clock, and totalfive shows the time left and, at zero, stops the code and
 * shows the request button. When the screen opens, checkandgenerate chooses between the cache and
 * the server.
 */
package com.dornefen.dnhoffix.RequestKey;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.eralp.circleprogressview.CircleProgressView;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.url;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Key_Generation_Screen extends AppCompatActivity {
    Toolbar toolbar;
    TextView time, timeremain, textView;
    GlobalClass globalClass;
    /**
     * Both are assigned before every startgenerating call, and the code ticks read them only while
     * startgenerating is true.
     */
    String userid, secret;
    url geturl;
    ProgressDialog pdia;
    Button requestkey;
    CircleProgressView progressBar;
    int progress;
    /**
     * diff is subtracted from the device clock in seconds; fsec holds the milliseconds left in the
     * current 50-second window.
     */
    Long diff, fsec;
    CountDownTimer countdowntimer, totalfive;
    String name, id;
    /**
     * Gates the code display: true from startgenerating until totalfive finishes.
     */
    Boolean startgenerating = false;
    Mydatabase mydatabase;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_generation_screen);
        globalClass = new GlobalClass(this);
        mydatabase = new Mydatabase(this);
        geturl = new url(this, globalClass.getStringvalue("userid"));
        // Both extras must be present; "userid" is the key of the cached row and is sent to the
        // server as ddUserID.
        name = getIntent().getExtras().getString("name").toUpperCase();
        id = getIntent().getExtras().getString("userid");
        toolbar = findViewById(R.id.toolbar);
        time = (TextView) findViewById(R.id.time);
        timeremain = (TextView) findViewById(R.id.timeremain);
        requestkey = (Button) findViewById(R.id.requestkey);
        textView = (TextView) findViewById(R.id.textView);
        progressBar = (CircleProgressView) findViewById(R.id.circle_progress_view);
progressBar.setTextEnabled(false);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("Key");
        // Hidden until the key times out or a response cannot be parsed.
        requestkey.setVisibility(View.INVISIBLE);
        requestkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessUsers();
            }
        });
        textView.setText(name + " KEY");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        checkandgenerate();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void countdown() {
        requestkey.setVisibility(View.INVISIBLE);
        diff = Long.valueOf(globalClass.getStringvalue(globalClass.vservertime));
        Long tsLong = System.currentTimeMillis() / 1000;
        // Device seconds minus diff give the clock on which the 50-second windows are counted.
        Long stime = tsLong - diff;
        // Rounding up to a multiple of 50 gives the end of the current window; for example, stime
        // 1012 gives rtime 1050 and fsec 38000.
        Long rtime = Long.valueOf(roundUp(Integer.parseInt(String.valueOf(stime)), 50));
        // At an exact multiple of 50 the window ends now: run a whole window instead of none.
        fsec = rtime > stime ? (rtime - stime) * 1000 : 50000;
        countdowntimer = new CountDownTimer(fsec, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (startgenerating) {
                    time.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    diff = Long.valueOf(globalClass.servertime);
                    Long tsLong = System.currentTimeMillis() / 1000;
                    Long stime = tsLong - diff;
                    Long rtime = Long.valueOf(roundUp(Integer.parseInt(String.valueOf(stime)), 50));
                    // Recomputed from the clock on every tick, so the shown code follows the real
                    // window boundaries even when the timer's own period drifts from them.
                    fsec = (rtime - stime) * 1000;
                    // seconds left in the 50-second slot, scaled to 0-100
                    progress = 100 - (int) (fsec / 1000) * 2;
                    progressBar.setProgress(progress);
                    // The window end is the time input to the code, so every tick within one
                    // window yields the same six digits and each new window yields new ones.
                    String finaltime = String.valueOf(roundUp(Integer.parseInt(String.valueOf(stime)), 50));
                    String finalstring = userid.toUpperCase() + "@OiMs" + globalClass.convertPassMd5(secret) + finaltime;
                    // Only the digit characters of the hash string are kept, and the first six are
                    // shown.
                    String substr = globalClass.convertPassMd5(finalstring).replaceAll("[^0-9]", "").substring(0, 6);
                    time.setText(substr);
                }
            }

            @Override
            public void onFinish() {
                if (countdowntimer != null) {
                    countdowntimer.cancel();
                }
                // Restarting the same timer keeps the ticks going until totalfive's onFinish or
                // onDestroy cancels it.
                countdowntimer.start();
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalClass.checkLogin(getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers restart or run on their own: stop them with the screen.
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        if (totalfive != null) {
            totalfive.cancel();
        }
    }

    int roundUp(int num, double m) {
        // Rounds up to the next multiple of m: num 1012 with m 50 gives ceil(20.24) * 50 = 1050,
        // and an exact multiple such as 1000 stays 1000.
        return (int) (Math.ceil((double) num / m) * m);
    }

    public void AccessUsers() {
        pdia = new ProgressDialog(this);
        pdia.setTitle("Getting Key");
        pdia.setMessage("Please Wait...");
        pdia.setCancelable(false);
        // Not cancelable, so the user waits until one of the two listeners cancels it.
        pdia.show();

        String url = geturl.getAccessKey;
        String tag_json_obj = "dashboard_req";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                globalClass.logit("RESPONSE", response);
                JSONObject j = null;
                try {
                    j = new JSONObject(response);
                    if (j.getString("status").equalsIgnoreCase("true")) {
                        userid = j.getString("UserID").toUpperCase();
                        secret = j.getString("AccessKey");
                        Calendar c = Calendar.getInstance();
                        // The cached expiry is five minutes from now in epoch millis, matching the
                        // 300000 ms passed to startgenerating below.
                        c.add(Calendar.MINUTE, 5);
                        // Cached under this screen's id, so checkandgenerate can reuse the secret
                        // if the screen reopens within five minutes.
                        mydatabase.insertintoaccesstable(id, userid, secret, String.valueOf(c.getTimeInMillis()));

                        startgenerating(300000);

                    } else if (j.getString("status").equalsIgnoreCase("false")) {
                        // Shows the server's msg text, and Okay closes the screen; a status that
                        // is neither true nor false gets no dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(globalClass.getcontext());
                        builder.setTitle("Oops!");
                        builder.setMessage(j.getString("msg"))
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    // Parse failures, including a missing key, let the user retry with the request
                    // button instead of closing the screen.
                    globalClass.snackit(Key_Generation_Screen.this, "Oops Try Again!");
                    requestkey.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
                pdia.cancel();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors end the screen once the user taps Okay.
                AlertDialog.Builder builder = new AlertDialog.Builder(globalClass.getcontext());
                builder.setTitle("Oops!");
                builder.setMessage("Something Went Wrong ! Try again after sometime.")
                        .setCancelable(false)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                pdia.cancel();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // ddUserID is the user whose key is wanted; ddAccessUserID is the "id" value
                // stored in globalClass.
                params.put("ddUserID", id);
                params.put("ddAccessUserID", globalClass.getStringvalue("id"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }

        };

        // 30-second timeout per attempt, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj
        );
    }

    public void startgenerating(long milli) {
        textView.setText(name + " KEY");
        // The flag is set before countdown starts, so the first tick already shows a code.
        startgenerating = true;
        countdown();
        totalfive = new CountDownTimer(milli, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {


                // For example, 185000 ms left gives 3 minutes and 5 seconds, shown as "03 : 05";
                // the fixed leading 0 on minutes fits because the lifetime is at most five
                // minutes.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / 1000) / 60);
                if (seconds < 10) {
                    timeremain.setText("0" + minutes + " : " + "0" + seconds);
                } else {
                    timeremain.setText("0" + minutes + " : " + seconds);
                }
            }

            @Override
            public void onFinish() {
                startgenerating = false;
                if (countdowntimer != null) {
                    countdowntimer.cancel();
                }
                // Code generation has stopped; the request button starts a fresh AccessUsers call.
                timeremain.setText("Time Over!");
                time.setText("Request Again!");
                requestkey.setVisibility(View.VISIBLE);

            }
        }.start();
    }

    public void checkandgenerate() {
        mydatabase.createdb();
        Cursor c = mydatabase.sqldb.query(mydatabase.accesstable, null, "id=?",
                new String[]{
                        id
                }, null, null, null);
        if (c.getCount() > 0) {
            Calendar cal = Calendar.getInstance();
            while (c.moveToNext()) {
                // Column 4 is parsed as an expiry in epoch millis and compared with the current
                // time; columns 2 and 3 supply the user id and secret.
                long lasttime = Long.parseLong(c.getString(4));
                if (cal.getTimeInMillis() < lasttime) {
                    userid = c.getString(2).toUpperCase();
                    secret = c.getString(3);
                    // The key runs only for what is left of its five minutes; for example, 120000
                    // ms if it was cached three minutes ago.
                    long diff = lasttime - cal.getTimeInMillis();
                    startgenerating(diff);
                } else {
                    globalClass.logit("Deleteing " + name, " From Saved One");
                    // An expired row is removed, along with any other row for this id, before a
                    // new key is requested.
                    mydatabase.sqldb.delete(mydatabase.accesstable, "id=?", new String[]{
                            id
                    });
                    AccessUsers();
                }
            }
        } else {
            // No cached row exists, so the key comes from the server.
            AccessUsers();
        }
        c.close();
    }
}
