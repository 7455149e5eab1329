/*
 * Wraps the private "USER" preferences with string and boolean accessors and groups the shared
 * helpers for sign-in checks, push topics, notifications, permissions, screen wake, messages and
 * the server-URL file. The constructor copies many stored values into public fields once; later
 * updateStringvalue calls do not refresh those fields, so code that needs the current value calls
 * getStringvalue. The v-prefixed fields are preference key names, and two of them, vsecretkey and
 * vquickvalue, are built from the stored userid at construction. SaveSecurityQue reads the
 * question fields from prefs, so they must be stored before it is called.
 */
package com.dornefen.dnhoffix.Utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dornefen.dnhoffix.Login;
import com.dornefen.dnhoffix.Permission.Permissions;
import com.dornefen.dnhoffix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's stored details (prefs file "USER") and the helpers every screen shares.
 */
public class GlobalClass {
    public static final String pushnotification = "pushnotification";
    public static final String channelid = "offix";
    public static final String sendtokentoserver = "sendtokentoserver";
    /**
     * Kept in the app's internal files directory, read by geturlfromfile and overwritten by
     * updateurlfile.
     */
    private static final String URLFILE = "url.txt";
    /**
     * Runtime permissions checked by isallpermissiongranted; the draw-over-apps permission is
     * checked there separately.
     */
    private static final String[] PERMISSIONS = {android.Manifest.permission.CAMERA, android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * These hold key names, not values; read the values through getStringvalue.
     */
    public String vid = "id", vname = "name", vemail = "email", vpassword = "password", vdesid = "desid";
    public String vdesignation = "designation", vdivid = "divid", vdivname = "divname", vprofile = "profile";
    public String vcontactno = "contactno", vlastquestion = "lastquestion", vlogoutquestionnumber = "logoutquestionnumber";
    public String vlogoutquestionseen = "logoutquestionseen", vservertime = "servertime", vdesktopid = "desktopid";
    /**
     * vsecretkey and vquickvalue have no fixed key name; the constructor derives them from userid.
     */
    public String accesskey = "accesskey", vsecretkey, vquickvalue;

    /**
     * Snapshot values read once in the constructor and not updated afterwards.
     */
    public String userid, id, name, email, contactno, secretkey, quickvalue, desktopid, servertime;
    public String lastquestion, logoutquestionnumber, token, newversion, newversionmsg;

    Context context;
    SharedPreferences sharedPreferences;

    public GlobalClass(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        userid = getStringvalue("userid");
        // Per-user key names: a userid of "ab12" gives "ab12secretkey" and "ab12quickeyvalue".
        vsecretkey = userid + "secretkey";
        vquickvalue = userid + "quickeyvalue";
        id = getStringvalue(vid);
        name = getStringvalue(vname);
        email = getStringvalue(vemail);
        contactno = getStringvalue(vcontactno);
        secretkey = getStringvalue(vsecretkey);
        quickvalue = getStringvalue(vquickvalue);
        desktopid = getStringvalue(vdesktopid);
        servertime = getStringvalue(vservertime);
        lastquestion = getStringvalue(vlastquestion);
        logoutquestionnumber = getStringvalue(vlogoutquestionnumber);
        token = getStringvalue("token");
        newversion = getStringvalue("newversion");
        newversionmsg = getStringvalue("newversionmsg");
    }

    public Context getcontext() {
        return context;
    }

    public String getStringvalue(String key) {
        // An unset key reads as "", so callers can call equals or length on the result without a
        // null check.
        return sharedPreferences.getString(key, "");
    }

    public void updateStringvalue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Unset keys read as true: "sendtokentoserver" stays true until the server has the token.
     */
    public Boolean getBooleanvalue(String key) {
        return sharedPreferences.getBoolean(key, true);
    }

    public void updateBooleanvalue(String key, Boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void clearallsharedpref() {
        // Removes every key in "USER", including per-user keys and help-shown flags.
        sharedPreferences.edit().clear().apply();
    }

    public boolean isloggedin() {
        // Being signed in means only that the stored record id is non-empty.
        return getStringvalue(vid).length() > 0;
    }

    /**
     * Sends a signed-out user to Login, telling it which screen asked.
     */
    public void checkLogin(String className) {
        if (!isloggedin()) {
            Intent i = new Intent(context, Login.class);
            i.putExtra("comingfrom", className);
            // NEW_TASK lets a non-activity context start Login; CLEAR_TASK removes the existing
            // back stack.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
            // Only an activity context can be finished; other contexts just start Login.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    public boolean iscontractor() {
        // English-locale lowercasing keeps the match stable on any device locale; the word may
        // appear anywhere, so "Sub Contractor" also matches.
        return getStringvalue(vdesignation).toLowerCase(Locale.ENGLISH).contains("contractor");
    }

    public String getimei() {
        return checknull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void checkfortokenandsend() {
        // The flag is set to true before the send, so the receiver treats the token as not yet
        // delivered.
        updateBooleanvalue(sendtokentoserver, true);
        // The receiver is created directly and given this instance, so its send logic runs now
        // without waiting for a broadcast.
        PhoneUnlockReceiver receiver = new PhoneUnlockReceiver();
        receiver.globalClass = this;
        receiver.checkfortokenandsend();
    }

    public void enablephoneunlockreceiver() {
        setreceiverstate(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public void disablephoneunlockreceiver() {
        setreceiverstate(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void setreceiverstate(int state) {
        // DONT_KILL_APP keeps the running app alive while the receiver is enabled or disabled.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, PhoneUnlockReceiver.class),
                state, PackageManager.DONT_KILL_APP);
    }

    public void substopic() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            // Uses the userid snapshot from construction, so a GlobalClass built before sign-in
            // has an empty userid here.
            FirebaseMessaging.getInstance().subscribeToTopic(userid);
        } catch (Exception e) {
            log("Topics not subscribed: " + e.getMessage());
        }
    }

    public void unsubstopic() {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userid);
        } catch (Exception e) {
            log("Topics not unsubscribed: " + e.getMessage());
        }
    }

    public void createchannel() {
        // Notification channels exist only from Android O; older versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelid, "Offix", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public Bitmap getlargeicon() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
    }

    /**
     * Plays the ringtone chosen in settings, unless new-message sounds are switched off.
     */
    public void playNotificationSound() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset settings default to sounds on and to the system default notification tone.
        if (preference.getBoolean("notifications_new_message", true)) {
            Uri uri = Uri.parse(preference.getString("notifications_new_message_ringtone",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            // getRingtone can return null for a URI that cannot be played, so playback is skipped.
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    public void askpermission() {
        if (!isallpermissiongranted()) {
            context.startActivity(new Intent(context, Permissions.class));
        }
    }

    public String getpermissionstatus(String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return "notgranted";
    }

    public boolean isallpermissiongranted() {
        for (String permission : PERMISSIONS) {
            if (getpermissionstatus(permission).equals("notgranted")) {
                return false;
            }
        }
        // After the listed permissions, overlay permission is required only from Android M;
        // earlier versions pass this check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public boolean islock() {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public void wakescreen() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "offix:otp");
        // The timeout releases the wake lock by itself after 10000 ms, so no release call is
        // needed.
        wakeLock.acquire(10000);
    }

    public void log(String text) {
        Log.e("OFFIX", text);
    }

    public void logit(String tag, String text) {
        Log.e(tag, text);
    }

    public void toastishort(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void toastitlong(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public void snackit(Activity activity, String text) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    public String checknull(String value) {
        // The literal text "null", in any case, is treated the same as a null value.
        if (value == null || value.equalsIgnoreCase("null")) {
            return "";
        }
        return value;
    }

    /**
     * Turns a key or module code into a readable label: known codes by name, anything else with
     * "_" as spaces and each word capitalised, so a label given again comes back the same.
     */
    public String getfullform(String code) {
        // "io" is the only code with a fixed label.
        if (code.trim().equalsIgnoreCase("io")) {
            return "Inward Outward";
        }
        StringBuilder label = new StringBuilder();
        // Underscores become spaces and words are split on whitespace: "inward_outward" and "
        // inward OUTWARD " both give "Inward Outward", and an empty code gives "".
        for (String word : code.trim().replace("_", " ").split("\\s+")) {
            if (word.length() > 0) {
                label.append(label.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.ENGLISH))
                        .append(word.substring(1).toLowerCase(Locale.ENGLISH));
            }
        }
        return label.toString();
    }

    public String geturlfromfile() {
        File file = new File(context.getFilesDir(), URLFILE);
        if (!file.exists()) {
            // A missing file yields this default address.
            return "http://api.example/";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The whole file is read in one call into a buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            // read returns -1 for an empty file, so Math.max makes the result ""; surrounding
            // whitespace is trimmed.
            return new String(data, 0, Math.max(read, 0), "UTF-8").trim();
        } catch (IOException e) {
            log("URL file unreadable: " + e.getMessage());
            // A read failure gives "", unlike a missing file, which gives the default address.
            return "";
        }
    }

    public void updateurlfile(String newurl) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), URLFILE))) {
            // The trimmed address replaces the file's contents, encoded as UTF-8.
            out.write(newurl.trim().getBytes("UTF-8"));
        } catch (IOException e) {
            log("URL file not written: " + e.getMessage());
        }
    }

    public boolean ifHelpNotShown(String classname) {
        // The flag is stored per screen under the class name followed by "help"; only "1" counts
        // as shown.
        return !getStringvalue(classname + "help").equals("1");
    }

    public void updateHelpShownSucessFully(String classname) {
        updateStringvalue(classname + "help", "1");
    }

    public boolean isupdateavailable() {
        return CheckIfNewVersion();
    }

    /**
     * True when the stored store version is newer than this app's "1.0.0", part by part from the
     * major down, as Settings compares them.
     */
    public boolean CheckIfNewVersion() {
        // The running version is fixed at "1.0.0" in this method.
        String[] cv = "1.0.0".split("\\.");
        // An empty stored version compares equal and gives false. The stored value must have at
        // least three numeric parts: fewer throws ArrayIndexOutOfBoundsException, non-numbers
        // NumberFormatException. For "1.2.0", part 0 ties and part 1 gives 0 < 2, so the result is
        // true.
        String[] nv = (newversion.length() > 0 ? newversion : "1.0.0").split("\\.");
        for (int i = 0; i < 3; i++) {
            if (Integer.valueOf(cv[i]) < Integer.valueOf(nv[i])) {
                return true;
            } else if (Integer.valueOf(cv[i]) > Integer.valueOf(nv[i])) {
                return false;
            }
        }
        return false;
    }

    public static String convertPassMd5(String pass) {
        // Delegates to Login so both classes hash passwords the same way.
        return Login.convertPassMd5(pass);
    }

    /**
     * Sends the security question SecurityQuestion shows; "quesaved" becomes "1" once it is stored.
     */
    public void SaveSecurityQue() {
        // A fresh url object is built for the currently stored userid on each call.
        url u = new url(context, getStringvalue("userid"));
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, u.SecurityAdd,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (new JSONObject(response).getString("status").equals("true")) {
                                // "quesaved" is set only on a true status; an error leaves it
                                // unchanged, so callers can check it and send again.
                                updateStringvalue("quesaved", "1");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error while saving question: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ddId", getStringvalue(vid));
                params.put("ddUserId", getStringvalue("userid"));
                // Question text and number come from prefs, so both must be stored before this is
                // called.
                params.put("ddQuestion", getStringvalue(vlastquestion));
                params.put("ddQuestionNo", getStringvalue(vlogoutquestionnumber));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return new HashMap<>();
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "SecurityAdd");
    }
}
