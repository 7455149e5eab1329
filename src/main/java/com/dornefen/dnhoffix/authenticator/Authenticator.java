/*
 * Shows a time-based six-digit login key and pairs this device with an account by scanning QR
 * codes. GlobalClass preferences hold the pairing state: an empty stored secret means unpaired,
 * and onCreate and onResume use it to choose between the scan prompt and the countdown. A scan
 * result reaches onActivityResult, which sends one of two pairing POSTs. A successful full pairing
 * stores the secret, starts countdown and offers the quick key overlay service, and Reset clears
 * all of this. onResume and onPause run the timer and the push notification receiver only while
 * the screen is in front.
 */
package com.dornefen.dnhoffix.authenticator;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.eralp.circleprogressview.CircleProgressView;
import com.dornefen.dnhoffix.Notification.NotiByModule;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.RequestKey.RequestKey;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.CheckConnection;
import com.dornefen.dnhoffix.Utils.FloatingViewService;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Scanner;
import com.dornefen.dnhoffix.Utils.url;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call here posts to the same geturl.pairAccount address; the set of form parameters
 * it sends is what tells pairing, desktop-only pairing and reset apart.
 */
public class Authenticator extends AppCompatActivity {
    RelativeLayout keylayout,quickkeylayout;
    GlobalClass globalClass;
    CountDownTimer countdowntimer;
    /**
     * Seconds subtracted from the device clock to get the time used for the key, read from the
     * stored server time preference.
     */
    Long diff;
    FloatingActionButton scancode;
    /**
     * Request code for the overlay permission screen, kept apart from REQUEST_CODE (0), which the
     * scanner uses, so onActivityResult can tell the two results apart.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    ImageView imageView;
    CircleProgressView progressBar;
    TextView result,textView4,time;
    /**
     * scanorreset is either "scan" or "reset" and decides what the floating button does. mysecret
     * is the double MD5 of the lower-cased user id, and a scanned code's salt must equal it.
     */
    String userid="",substr,scanorreset="scan",mysecret="";
    String quickeyvalue="";
    String secret,salt,desktopId;
    url geturl;
    /**
     * Percent of the current 50-second window that has passed; each second adds 2, so the circle
     * fills once per window.
     */
    int progress;
    /**
     * Milliseconds left in the current 50-second window.
     */
    Long fsec;
    ProgressBar progressload;
    BroadcastReceiver mRegistrationBroadcastReceiver;
    Toolbar toolbar;
    Switch quickkey;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticator);
        globalClass = new GlobalClass(this);
        // Built after GlobalClass because it takes the stored user id.
        geturl = new url(getApplicationContext(),globalClass.getStringvalue("userid"));
        // Receives local "pushnotification" broadcasts and offers a Snackbar action that opens the
        // notification list filtered by module. It is registered in onResume and unregistered in
        // onPause.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushnotification")) {
                    // The module name is shown upper-cased and passed on lower-cased. A broadcast
                    // without a "module" extra would make module null here.
                    final String module = intent.getExtras().getString("module");
                    globalClass.playNotificationSound();
                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "New Notification - "+module.toUpperCase(), Snackbar.LENGTH_LONG)
                            .setAction("Open", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Authenticator.this,NotiByModule.class);
                                    i.putExtra("module",module.toLowerCase());
                                    startActivity(i);
                                }
                            });

                    snackbar.show();
                }
            }
        };
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressload = (ProgressBar) findViewById(R.id.progress);
        keylayout = (RelativeLayout) findViewById(R.id.keylayout);
        quickkeylayout = (RelativeLayout) findViewById(R.id.quickkeylayout);
        toolbar.setTitle("Key");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        quickkey = (Switch) findViewById(R.id.quickkey);
        // The key area stays hidden until the paired branch below shows it.
        keylayout.setVisibility(View.GONE);
        textView4 = (TextView) findViewById(R.id.textView4);
        scancode = (FloatingActionButton) findViewById(R.id.scancode);
        imageView = (ImageView) findViewById(R.id.imageView4);
        result = (TextView) findViewById(R.id.result);
        progressBar = (CircleProgressView) findViewById(R.id.circle_progress_view);
        progressBar.setTextEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        time = (TextView) findViewById(R.id.time);
        scancode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // countdown switches this to "reset" once a key is showing. A successful Reset
                // switches it back, so the same button either scans or unpairs.
                if(scanorreset.equalsIgnoreCase("scan")){
                    startActivityForResult(new Intent(Authenticator.this,Scanner.class),REQUEST_CODE);
                }else if(scanorreset.equalsIgnoreCase("reset")){
                    final AlertDialog.Builder alertbox = new AlertDialog.Builder(Authenticator.this);
                    alertbox.setMessage("This will unpair this device.");
                    alertbox.setTitle("Unpair");
                    alertbox.setCancelable(false);
                    alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Reset makes the network call. The dialog closes at once, and the UI
                            // changes only when the response arrives.
                            Reset();
                            arg0.dismiss();
                        }
                    });
                    alertbox.setNegativeButton("No",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertbox.show();
                }
            }
        });
        userid = globalClass.userid;
        quickeyvalue = globalClass.quickvalue;
        // Two MD5 passes over the lower-cased user id. This value is sent as the salt by Reset and
        // PairOnlyDesktop, and a full pairing QR's salt must match it.
        mysecret = convertPassMd5(convertPassMd5(globalClass.getStringvalue("userid").toLowerCase()));
        secret = globalClass.secretkey;
        desktopId = globalClass.desktopid;
        globalClass.log("Secret Key - "+mysecret);
        globalClass.log("Desktop ID - "+globalClass.getStringvalue(globalClass.vdesktopid));
        // An empty stored secret is the only unpaired signal. The paired branch sets no timer
        // here; onResume, which runs right after onCreate, starts it.
        if(secret.equalsIgnoreCase("")){
            time.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            textView4.setText("Not paired");
            scanorreset = "scan";
            result.setText(getString(R.string.device_notpaired_msg));
            keylayout.setVisibility(View.GONE);
            quickkeylayout.setVisibility(View.GONE);
        }else{
            keylayout.setVisibility(View.VISIBLE);
            // The stored quick key flag "1" means the overlay should be running. If the system has
            // stopped the service, it is started again and the user is asked to allow auto start.
            if(quickeyvalue.equals("1")){
                if(!isMyServiceRunning(FloatingViewService.class)){
                    startService(new Intent(Authenticator.this, FloatingViewService.class));
                    AlertDialog.Builder builder = new AlertDialog.Builder(Authenticator.this);
                    builder.setTitle("Quick Key Service!");
                    builder.setMessage("We think our service is getting closed by your operating system.If you have any kind of security app then allow Auto Start to our app we need that permission to show you the quick key.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // This runs before the change listener is attached, so restoring the saved state
                // starts no service and writes no preference.
                quickkey.setChecked(true);
            }else{
                quickkey.setChecked(false);
            }
        }
        // Turning the switch on starts the overlay service and saves "1" when drawing over other
        // apps is allowed. On Android M and later without that permission, it opens the permission
        // screen, and onActivityResult finishes the job. Turning it off stops the service and
        // saves "0". Programmatic setChecked calls elsewhere also trigger this listener.
        quickkey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(Authenticator.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent,CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                        }else{
                            startService(new Intent(Authenticator.this, FloatingViewService.class));
                            globalClass.updateStringvalue(globalClass.vquickvalue,"1");
                        }
                    }else{
                        startService(new Intent(Authenticator.this, FloatingViewService.class));
                        globalClass.updateStringvalue(globalClass.vquickvalue,"1");
                    }
                }else{
                    stopService(new Intent(Authenticator.this,FloatingViewService.class));
                    globalClass.updateStringvalue(globalClass.vquickvalue,"0");
                }
            }
        });
    }
    /**
     * Rounds num up to the next multiple of m. For example, roundUp(123, 50) is ceil(2.46) * 50 =
     * 150, and roundUp(150, 50) stays 150.
     */
    public static int roundUp(int num, double m) {
        return (int) (Math.ceil((num / m)) * m);
    }
    /**
     * Matches by fully qualified class name against every service the system reports as running.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.oimskeymenu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }else if(item.getItemId() == R.id.requestkey){
            Intent i = new Intent(Authenticator.this,RequestKey.class);
            startActivity(i);
        }
        // Both handled items still go to the superclass so it can run its default handling.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Switches the screen to its paired look and starts a timer that ticks every second until the
     * current 50-second window ends. Each tick works out the key again from the clock, so the key
     * is correct whether the timer runs from here, from onResume or from onFinish.
     */
    public void countdown(){
        textView4.setText("OFFIX");
        scanorreset ="reset";
        // A failure to set the delete icon is ignored, so the tint and text below are still
        // applied.
        try{
            scancode.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp));
        }catch (Exception e){

        }
        scancode.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));
        result.setText("Enter this code in browser to login.");
        time.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The stored string must parse as a long; Long.valueOf throws on an empty or non-numeric
        // value.
        diff = Long.valueOf(globalClass.getStringvalue(globalClass.vservertime));
        Long tsLong = System.currentTimeMillis()/1000;
        Long stime = tsLong - diff;
        // The offset time goes through String and Integer.parseInt, so it must fit in an int. For
        // example, stime 123 gives rtime 150 and a first run of 27000 ms.
        Long rtime = (long) roundUp(Integer.parseInt(String.valueOf(stime)),50);
        // At an exact multiple of 50 the window ends now: run a whole window instead of none.
        fsec = rtime > stime ? ((rtime - stime)*1000) : 50000;
        countdowntimer = new CountDownTimer(fsec, 1000) {
            public void onTick(long millisUntilFinished) {
                time.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Each tick reads globalClass.servertime, while the first window above reads the
                // stored preference.
                diff = Long.valueOf(globalClass.servertime);
                Long tsLong = System.currentTimeMillis()/1000;
                Long stime = tsLong - diff;
                Long rtime = (long) roundUp(Integer.parseInt(String.valueOf(stime)),50);
                fsec = ((rtime - stime)*1000);
                // Example: stime 123 leaves 27 seconds, so progress is 100 - 27*2 = 46. At an
                // exact multiple of 50 no time is left, and progress is 100.
                progress=100-((int) (fsec/1000))*2;
                progressBar.setProgress(progress);
                // The 6-digit key is derived from the user id, the secret and the current 50-second window
                String finaltime = String.valueOf(roundUp(Integer.parseInt(String.valueOf(stime)),50));
                // The secret is hashed again here. It was already reduced to 16 hex characters of
                // its MD5 when it was paired.
                String finalstring = userid.toUpperCase()+"@OiMs"+convertPassMd5(secret)+finaltime;
                // Keeps only the decimal digits of the 32-character MD5 hex and takes the first
                // six. This needs at least six digits among those hex characters.
                substr = convertPassMd5(finalstring).replaceAll("[^0-9]", "").substring(0, 6);
                time.setText(substr);
            }
            // Restarts the same timer object, which runs again for the duration it was built with.
            // If the field is still null, a new timer is built through countdown.
            public void onFinish() {
                if(countdowntimer!=null){
                    countdowntimer.cancel();
                    countdowntimer.start();
                }else{
                    countdown();
                }
            }
        }.start();
    }
    /**
     * Returns the MD5 of the string's bytes in the platform default charset, as lowercase hex
     * left-padded with zeros to 32 characters. It returns null only if MD5 is unavailable.
     */
    public static String convertPassMd5(String pass){
        String password = null;
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(pass.getBytes());
            // The signum of 1 makes the digest read as positive, so no minus sign appears.
            // BigInteger drops leading zero nibbles, which the loop below restores.
            pass = new BigInteger(1, mdEnc.digest()).toString(16);
            while (pass.length() < 32) {
                pass = "0" + pass;
            }
            password = pass;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return password;
    }
    static final int REQUEST_CODE = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Both request codes are checked with separate ifs, not else-if, but one result can match
        // only one of them.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            Log.e("RESULT->",RESULT_OK+"");
            // The overlay settings screen returns no result code: the permission itself tells.
            if (resultCode==RESULT_OK || Settings.canDrawOverlays(this)) {
                quickkey.setChecked(true);
                globalClass.updateStringvalue(globalClass.vquickvalue,"1");
                startService(new Intent(Authenticator.this, FloatingViewService.class));
            } else {
                quickkey.setChecked(false);
                globalClass.updateStringvalue(globalClass.vquickvalue,"0");
            }
        }
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    // The scanner returns the decoded text in "DATA" and the barcode format in
                    // "CODETYPE". Only QR codes are parsed.
                    final String dataText = data.getExtras().get("DATA").toString();
                    if(data.getExtras().get("CODETYPE").toString().equalsIgnoreCase("QR_CODE")){
                        JSONObject jsonObject = new JSONObject(dataText);
                        // A missing salt or desktopId throws JSONException, which shows the
                        // invalid QR dialog in the catch below.
                        salt = jsonObject.getString("salt");
                        desktopId = jsonObject.getString("desktopId");
                        // The number of JSON keys picks the flow. With two keys, only a desktop is
                        // paired. With three keys and a "secret", the whole account is paired. Any
                        // other count does nothing more, though salt and desktopId are already
                        // overwritten.
                        if(jsonObject.length()==2){
                            Log.e("SALT->",salt);
                            Log.e("DESK->",desktopId);
                            Log.e("Pairing Stratred->","YES");
                            PairOnlyDesktop();
                        }else if(jsonObject.length()==3){
                            secret = jsonObject.getString("secret");
                            // A full pairing is sent only if the QR was made for this account: its
                            // salt must equal the double MD5 of the user id.
                            if(mysecret.equals(salt)){
                                if(CheckConnection.isConnected(Authenticator.this)){
                                    // The stored and posted secret is the first 16 hex characters
                                    // of the MD5 of the scanned secret, not the raw value.
                                    secret = convertPassMd5(secret).substring(0,16);
                                    PairAccount();
                                }else{
                                    // The red HTML colour works because setprogress parses its
                                    // text as HTML.
                                    setprogress("<font color=red>"+getString(R.string.we_need_internet)+"</font>",false);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Authenticator.this);
                                    builder.setTitle("Oops!!");
                                    builder.setMessage(R.string.we_need_internet).setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }else{
                                setprogress("<font color=red>"+getString(R.string.account_mismatch_error)+"</font>",false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(Authenticator.this);
                                builder.setTitle("Pairing Failed");
                                builder.setMessage(R.string.account_mismatch_error).setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }else{
                        setprogress("<font color=red>"+getString(R.string.invalid_qr)+"</font>",false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Invalid QR Code");
                        builder.setMessage(R.string.invalid_qr).setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    setprogress("<font color=red>"+getString(R.string.invalid_qr)+"</font>",false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Invalid QR Code");
                    builder.setMessage("This QR Code doesnt seems to be valid.Try to generate again.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // checkLogin gets this activity's class name each time the screen comes back to the front.
        globalClass.checkLogin(getClass().getName());
        // This reads globalClass.secretkey, as onCreate did. A timer already built is cancelled
        // and started again from the start of its fixed duration instead of being rebuilt.
        if(!globalClass.secretkey.equalsIgnoreCase("")){
            if(countdowntimer!=null){
                countdowntimer.cancel();
                countdowntimer.start();
                Log.e("HEREONRESUME","ENDING CURRENT STARTING COUNTDOWN");
            }else{
                Log.e("HEREONRESUME","STARTING COUNTDOWN");
                countdown();
            }
        }
        // Must stay paired with the unregister in onPause, so the receiver is registered only once
        // while visible.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushnotification"));
    }
    /**
     * Posts the hashed secret, salt and desktopId. On a "true" status it saves the secret and
     * desktopId, shows the key area, starts a fresh countdown and offers the quick key. Any other
     * status leaves the state as it was, with the spinner hidden.
     */
    public void PairAccount(){
        setprogress("Pairing",true);
        String url = geturl.pairAccount;
        String  tag_json_obj = "sendpair";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json_data = new JSONObject(response);
                    setprogress("",false);
                    if(json_data.getString("status").equalsIgnoreCase("true")){
                        // The old timer is cancelled before countdown builds a new one, so two
                        // timers don't update the same views.
                        if(countdowntimer!=null){
                            countdowntimer.cancel();
                        }
                        Snackbar.make(findViewById(android.R.id.content), "Paired successfully", Snackbar.LENGTH_LONG)
                                .show();
                        setprogress("Paired successfully",false);
                        // Saving the secret here is what onCreate and onResume later read as
                        // "paired".
                        globalClass.updateStringvalue(globalClass.vsecretkey,secret);
                        globalClass.updateStringvalue(globalClass.vdesktopid,desktopId);
                        keylayout.setVisibility(View.VISIBLE);
                        quickkeylayout.setVisibility(View.VISIBLE);
                        countdown();
                        enablequickkey();
                    }
                } catch (JSONException e) {
                    setprogress("Pairing error!",false);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(findViewById(android.R.id.content), "Oops something went wrong!", Snackbar.LENGTH_LONG)
                        .show();
                setprogress("Pairing error!",false);
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secret", secret);
                params.put("salt", salt);
                params.put("desktopId",desktopId);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // Sets a 30-second timeout per attempt, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /**
     * Asks the server to unpair, sending mysecret as the salt along with desktopId and the stored
     * "id". On a "true" status it clears the saved secret, puts back the scan button and the
     * unpaired text, and turns the quick key off.
     */
    public void Reset() {
        setprogress("Resetting",true);
        String url = geturl.pairAccount;
        String  tag_json_obj = "resetpair";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                globalClass.logit("RESPONSE-RESET",response);
                // The spinner is hidden before parsing, so it is gone even when the status is not
                // "true".
                setprogress("",false);
                try {
                    JSONObject json_data = new JSONObject(response);
                    if(json_data.getString("status").equalsIgnoreCase("true")){
                        if(countdowntimer!=null){
                            countdowntimer.cancel();
                        }
                        Snackbar.make(findViewById(android.R.id.content), "Reset successfully", Snackbar.LENGTH_LONG)
                                .show();
                        setprogress("Reset successfully",false);
                        globalClass.updateStringvalue(globalClass.vsecretkey,"");
                        time.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        textView4.setText("Not paired");
                        keylayout.setVisibility(View.GONE);
                        scancode.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
                        scanorreset = "scan";
                        result.setText(getString(R.string.device_notpaired_msg));
                        scancode.setImageDrawable(getResources().getDrawable(R.drawable.ic_qrcode_scan_black_24dp));
                        quickkeylayout.setVisibility(View.GONE);
                        // The preference is written and the service stopped here.
                        // setChecked(false) below also triggers the switch listener, which does
                        // both again.
                        globalClass.updateStringvalue(globalClass.vquickvalue,"0");
                        stopService(new Intent(Authenticator.this,FloatingViewService.class));
                        quickkey.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setprogress("Reset error!",false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(findViewById(android.R.id.content), "Oops something went wrong!", Snackbar.LENGTH_LONG)
                        .show();
                setprogress("Reset error!",false);
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("salt", mysecret);
                params.put("desktopId",desktopId);
                params.put("ddId",globalClass.getStringvalue("id"));
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /**
     * Registers only the desktop with the server using this device's salt. On success it saves
     * desktopId and leaves the secret and countdown untouched.
     */
    public void PairOnlyDesktop(){
        setprogress("Pairing Desktop...",true);
        String url = geturl.pairAccount;
        String  tag_json_obj = "paironlydesktop";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json_data = new JSONObject(response);
                    Log.e("JSONRESPONSE->PAIRING",json_data.toString());
                    if(json_data.getString("status").equalsIgnoreCase("true")){
                        Snackbar.make(findViewById(android.R.id.content), "Desktop paired successfully", Snackbar.LENGTH_LONG)
                                .show();
                        setprogress("Desktop paired successfully",false);
                        globalClass.updateStringvalue(globalClass.vdesktopid,desktopId);
                    }else{
                        setprogress("Desktop pairing error!",false);
                        Snackbar.make(findViewById(android.R.id.content), "There was some error try again.", Snackbar.LENGTH_LONG)
                                .show();
                    }
                } catch (JSONException e) {
                    setprogress("Desktop pairing error!",false);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setprogress("Desktop pairing error!",false);
                Snackbar.make(findViewById(android.R.id.content), "Oops something went wrong!", Snackbar.LENGTH_LONG)
                        .show();
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("salt", mysecret);
                params.put("desktopId",desktopId);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /**
     * Offers the floating quick key after a successful pairing. "Yes" runs the same permission
     * check as the switch listener, and without overlay permission it defers to onActivityResult.
     */
    public void enablequickkey(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable Quick Key");
        builder.setMessage("This will enable a quick key which will show you the key even when the app is not open.").setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(Authenticator.this)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent,CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                            }else{
                                // setChecked(true) triggers the switch listener, which starts the
                                // service and saves "1", so the two lines below repeat that work.
                                quickkey.setChecked(true);
                                startService(new Intent(Authenticator.this, FloatingViewService.class));
                                globalClass.updateStringvalue(globalClass.vquickvalue,"1");
                            }
                        }else{
                            quickkey.setChecked(true);
                            startService(new Intent(Authenticator.this, FloatingViewService.class));
                            globalClass.updateStringvalue(globalClass.vquickvalue,"1");
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops key updates while hidden; onResume starts the timer again.
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Text goes through Html.fromHtml, so callers can pass font colour markup. An empty string
     * clears the status line. show decides whether the loading spinner appears.
     */
    public void setprogress(String text,boolean show){
        result.setText(Html.fromHtml(text));
        if(show){
            progressload.setVisibility(View.VISIBLE);
        }else{
            progressload.setVisibility(View.GONE);
        }

    }
}
