/*
 * Turns incoming Firebase data messages into app actions, picking the action from the payload's
 * "type" value. Push and profile-update messages are saved as rows in the local notification
 * table. While the app is in front they are announced by a local broadcast; in the background they
 * become a system notification if the module's sound setting allows it. Other types log the device
 * out on the server, unpair the quick key, change the stored server URL, resend the token, show a
 * six-digit OTP, or check the Play Store for a newer version. State shared between these paths
 * lives in fields that onMessageReceived and handleDataMessage set at the start of each message.
 */
package com.dornefen.dnhoffix.Notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dornefen.dnhoffix.Login;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.FloatingViewService;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.SendStuff;
import com.dornefen.dnhoffix.Utils.url;
import com.dornefen.dnhoffix.authenticator.Authenticator;
import com.dornefen.dnhoffix.authenticator.Authenticator_Dialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The database, helpers and user ids are set again for every message, so handler methods only work
 * after onMessageReceived has filled the fields.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Copied from globalClass.quickvalue for each message; stopquickkey only stops the floating
     * service when this is "1".
     */
    String quickeyvalue;
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private NotificationUtils notificationUtils;
    GlobalClass globalClass;
    Mydatabase mydatabase;
    /**
     * Table that insert writes notification rows to.
     */
    String TNAME="notification";
    String  subinfo="subinfo";
    /**
     * Action of the local broadcast sent while the app is in front; its "module" extra tells
     * listeners which module got a new row.
     */
    public static final String PUSH_NOTIFICATION = "pushnotification";
    String userid="";
    String uid="";
    String module="";
    url geturl;
    /**
     * Baseline that GetVersionCode compares with the Play Store version, one dotted part at a
     * time.
     */
    String currentVersion="1.0.0";
    /**
     * Set in handleDataMessage before GetVersionCode starts, because onPostExecute reads the
     * notification preferences from it.
     */
    SharedPreferences preference;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        globalClass=new GlobalClass(getApplicationContext());
        // The URL helper is built with the stored user id, and the logout branch reads logouturl
        // from it.
        geturl=new url(getApplicationContext(),globalClass.getStringvalue("userid"));
        mydatabase=new Mydatabase(getApplicationContext());
        globalClass.createchannel();

        // A message with no data (only a notification part) is ignored here. Any exception from
        // the handlers, including a missing "type" key, is caught and logged so the service does
        // not crash.
        if (remoteMessage != null && remoteMessage.getData().size() > 0) {
            // Only the keys: a profile update carries the new password.
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().keySet());
            try {
                 handleDataMessage(remoteMessage);
                }
              catch (Exception e) {
                Log.e(TAG, "Exception -----> : " + e.getMessage());
                }
        }
    }
    /**
     * Branches on the "type" value, ignoring case. Unknown types fall through every branch and do
     * nothing.
     */
    private void handleDataMessage(RemoteMessage data) {
        Log.e(TAG, "push json: " + data.toString());
        String type="";
        // If "type" is absent, get returns null and toString throws. The caller catches and logs
        // it.
        type=data.getData().get("type").toString();
        preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
           userid=globalClass.userid;
        uid=globalClass.id;
        // Captured now so that later stopquickkey calls, including the one in the async logout
        // response, use this message's value.
        quickeyvalue=globalClass.quickvalue;
        // "push" and "profileUpdate" need a "module" key; msg, title and url default to empty
        // strings.
        if(type.equalsIgnoreCase("push")) {
            String message = "";
            if(data.getData().containsKey("msg"))
                message = data.getData().get("msg").toString();

            String title = "";
            if(data.getData().containsKey("title"))
                title=data.getData().get("title").toString();
           String urltolink="";
            if(data.getData().containsKey("url"))
                urltolink=data.getData().get("url").toString();
            module=data.getData().get("module").toLowerCase();
            String timestamp = "";
            // Uses the sender's time when it is present and not empty; otherwise the current time
            // in milliseconds is formatted by NotificationUtils.intodateandtime.
            if(data.getData().get("time")!=null &&!data.getData().get("time").equals("")){
                timestamp=data.getData().get("time");
            }else{
                 timestamp = NotificationUtils.intodateandtime(String.valueOf(Calendar.getInstance(Locale.ENGLISH).getTimeInMillis()));
            }
            Log.e(TAG, "Time Stamp: " + timestamp);
            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            Log.e(TAG, "url: " + urltolink);
            Log.e(TAG, "type: " + type);
            Log.e(TAG, "module: " + module);
            mydatabase.createdb();
            // getmodule maps a module unknown to the allinfo table to "others", so the row is
            // filed under a known module or under "others". The imp flag is stored as "0".
            insert(getmodule(module).toLowerCase(), title, message, urltolink, type, timestamp, "0");

            // In the foreground, open screens are told through the local broadcast and no system
            // notification is shown. The row is saved in both cases.
            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                Intent pushNotification = new Intent(PUSH_NOTIFICATION);
                pushNotification.putExtra("module", getmodule(module));
                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(pushNotification);
            } else {
                // The sound table decides per module whether to notify; "others" is looked up as
                // "other".
                Boolean push=dopush(getmodule(module));
                  if(push){

                  try {
                      // Tapping the notification opens NotiByModule filtered to the resolved
                      // module.
                      Intent resultIntent = new Intent(getApplicationContext(), NotiByModule.class);
                      resultIntent.putExtra("module", getmodule(module));
                      showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);

                          } catch (Exception e) {

                      Log.e(TAG, "Exception ---->: " + e.getMessage());
                         }
                  }
                }
        }else if(type.equalsIgnoreCase("update")){
           // Runs the Play Store check off the main thread. The result is handled in
           // onPostExecute.
           new GetVersionCode().execute();
        }

        else if(type.equalsIgnoreCase("profileUpdate")) {

            String message = "";
            if (data.getData().containsKey("msg"))
                message = data.getData().get("msg").toString();

            String title = "";
            if (data.getData().containsKey("title"))
                title = data.getData().get("title").toString();
            String urltolink = "";
            if (data.getData().containsKey("url"))
                urltolink = data.getData().get("url").toString();
            // Lowercased here and lowercased again inside getmodule. A missing "module" key throws
            // a NullPointerException, and onMessageReceived catches it.
            module = data.getData().get("module").toLowerCase();
            String timestamp = "";

                // The time is always the device's current time in "dd-MM-yyyy hh:mm aa" form,
                // using the default locale; any "time" key in the payload is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
                Date currentDateandTime = Calendar.getInstance().getTime();
                timestamp = sdf.format(currentDateandTime);
            Log.e(TAG, "Time Stamp: " + timestamp);
            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            Log.e(TAG, "url: " + urltolink);
            Log.e(TAG, "type: " + type);
            Log.e(TAG, "module: " + module);
            mydatabase.createdb();
            insert(getmodule(module).toLowerCase(), title, message, urltolink, type, timestamp, "0");

             // An optional "key" value replaces the stored password under globalClass.vpassword.
             if(data.getData().containsKey("key")){
                 Log.e("New PAss","received");
                 globalClass.updateStringvalue(globalClass.vpassword,data.getData().get("key"));
             }
             // Flag that marks a pending profile update for other screens to act on.
             globalClass.updateStringvalue("updateprofile","1");
            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                Intent pushNotification = new Intent(PUSH_NOTIFICATION);
                pushNotification.putExtra("module", getmodule(module));
                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(pushNotification);
            } else {
                // The notify decision for profile updates always uses the "other" module's sound
                // setting, whatever module came in.
                Boolean push=dopush("other");
                Log.e("DEFAULTPUSH->",""+push);
                if(push){
                    try {
                        Intent resultIntent = new Intent(getApplicationContext(), NotiByModule.class);
                        resultIntent.putExtra("module", getmodule(module));
                        showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);

                    } catch (Exception e) {

                        Log.e(TAG, "Exception ---->: " + e.getMessage());
                    }
                }
            }
        }
        else  if(type.equalsIgnoreCase("logout")){
            Log.e("Logging out","->>>>>>>>>>>");
            // Logout is confirmed with the server first, and local data is only wiped when the
            // response's status is "true".
            String url=geturl.logouturl;
            String tag_json_obj = "logout_req";
            // A Volley POST sent on the shared AppController queue; the response listeners run on
            // the main thread.
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json_data = new JSONObject(response);
                        Log.e("Logoout - ",json_data.toString());
                        // Any other status, or a body that is not JSON, leaves local state
                        // untouched. Bad JSON is only printed.
                        if (json_data.getString("status").equalsIgnoreCase("true")) {
                            globalClass.unsubstopic();
                            // Order matters: the topic is unsubscribed before prefs are cleared,
                            // and stopquickkey relies on quickeyvalue captured earlier rather than
                            // on the cleared prefs.
                            globalClass.clearallsharedpref();
                            mydatabase.cleardatabase();
                            stopquickkey();
                            globalClass.enablephoneunlockreceiver();
                            // The Login screen is only started if the app is in front. The flags
                            // clear the task so the user cannot go back into the logged-in
                            // screens.
                            if(!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                                Intent i = new Intent(getApplicationContext(), Login.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("comingfrom", "");
                                startActivity(i);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Logout Error - >","OPS");
                    VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                }
            }) {

                /**
                 * Passing the request parameters
                 */
                @Override
                protected Map<String, String> getParams() {
                    // Identifies the device to the server by the stored id and the value from
                    // globalClass.getimei().
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ddId",uid);
                    params.put("ddAndroidId",globalClass.getimei());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    return headers;
                }

            };
            // The timeout is 30000 ms per attempt, with Volley's default retry count and backoff.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(jsonObjReq,tag_json_obj);
        }
        else  if(type.equalsIgnoreCase("unpair")){
            // Unpairing stops the floating quick-key service first, then blanks the secret key and
            // sets the quick value to "0".
            stopquickkey();
            globalClass.updateStringvalue(globalClass.vsecretkey,"");
            globalClass.updateStringvalue(globalClass.vquickvalue,"0");

        }
        else  if(type.equalsIgnoreCase("changeurl")){
            // The new server base URL comes from the payload's "url" key and is written to the URL
            // file; the log line reads it back.
            globalClass.updateurlfile(data.getData().get("url"));
            globalClass.logit("NewURL--->",globalClass.geturlfromfile());

        }else  if(type.equalsIgnoreCase("sendToken")){
            globalClass.checkfortokenandsend();
        }else if(type.equalsIgnoreCase("showMyOtp")){
            // Ignored unless a user is logged in.
            if (  globalClass.isloggedin()) {
                try {
                    // On a locked screen the screen is woken and the OTP goes into a short-lived
                    // notification. When unlocked, the Authenticator_Dialog activity is started
                    // instead. NEW_TASK is needed because a service has no activity task.
                    if (globalClass.islock()) {
                        globalClass.wakescreen();
                        countdown();
                    } else {
                        globalClass.logit("Show my top received --->", type);
                        Intent i = new Intent(this, Authenticator_Dialog.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);


                    }
                    // Reports "/showotppage" to the server through SendStuff on both paths. It is
                    // skipped if the branch above threw.
                    new SendStuff(getApplicationContext(),"","/showotppage");
                } catch (Exception e) {
                    globalClass.logit("SHowMyOTP", "" + e.getLocalizedMessage());
                }
            }
        }
    }
    /**
     * Stops FloatingViewService only when the quick key was enabled ("1") and the service is
     * currently running.
     */
    public void stopquickkey(){
        if(quickeyvalue.equals("1")){
            if(isMyServiceRunning( FloatingViewService.class)) {
                stopService(new Intent(getApplicationContext(), FloatingViewService.class));
            }
        }
    }
    /**
     * Scans every running service reported by ActivityManager and matches on the fully qualified
     * class name.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Shows the code as a high-priority notification with the default sound. On wearables only the
     * background is hinted.
     */
    public void NotifyByNotification(String currentotp) {
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setHintShowBackgroundOnly(true);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, GlobalClass.channelid);
        mBuilder.setContentTitle("OFFIX OTP");
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setLargeIcon(globalClass.getlargeicon());
        mBuilder.setOngoing(false);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setChannelId(GlobalClass.channelid);
        mBuilder.setContentText(currentotp);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.extend(wearableExtender);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that countdown's timer cancels, so a new OTP replaces any earlier one
        // still showing.
        mNotificationManager.notify(1234478, mBuilder.build());

    }
    public void countdown() {
        try {

            // Seconds elapsed since globalClass.servertime, used as the time input for the code.
            Long tsLong = System.currentTimeMillis() / 1000;
            Long stime = tsLong - Long.valueOf(globalClass.servertime);
             // Authenticator.roundUp is given the elapsed seconds with 50.0. Its result ends the
             // hashed string, so every message handled while it returns the same value gives the
             // same code.
             Long rtime=(long) Authenticator.roundUp(Integer.parseInt(String.valueOf(stime)), 50.0);
            long millisInFuture=((rtime-stime)*1000);
            String finaltime = String.valueOf(Authenticator.roundUp(Integer.parseInt(String.valueOf(stime)), 50.0));

            // The string joins the upper-cased user id, a fixed marker, the MD5 of the stored
            // secret key and the rounded time, and is then hashed once more.
            String finalstring=userid.toUpperCase()+"@OiMs" + GlobalClass.convertPassMd5(globalClass.getStringvalue(globalClass.vsecretkey)) + finaltime;
            String finalpass=GlobalClass.convertPassMd5(finalstring);
            // Only the digits of the hash are kept. For example, a hash starting "9a1f0c37b2"
            // keeps "910372" and more digits from later on.
            finalpass = finalpass.replaceAll("[^0-9]", "");
            // The first six digits are the OTP. A hash with fewer than six digits makes substring
            // throw, and the catch below shows the error toast.
            finalpass=finalpass.substring(0,6);
            NotifyByNotification(finalpass);
                // Remove the OTP notification after 30 seconds, then end the timer's thread
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (null != notificationManager) {
                            notificationManager.cancel(1234478);
                        }
                        t.cancel();
                    }
                }, 30000);

        } catch (Exception e1) {
            // Messages arrive on a worker thread: the toast is shown from the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Oops something got wrong try again!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent,getmodule(module));
    }
    /**
     * Returns the given module (as passed, not trimmed) when the allinfo table has a row whose
     * module equals its lowercased, trimmed form; otherwise "others". For example, "HR " finds row
     * "hr" and returns "HR ", while an unknown "xyz" returns "others".
     */
    public String getmodule(String module){
        String rm="";
        mydatabase.createdb();
        Log.e("Module--->",""+module);
        String md= module.toLowerCase();
        String[] columns = null;
        // Rows matching the module
        String selection = "module=?";
        String[] selectionArgs = { md.trim() };
        Cursor c = mydatabase.sqldb.query(
                "allinfo",  // The table to query
                columns,            // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        Log.e("Count Got--->",""+c.getCount());
        // Only whether a match exists matters; the row contents are not read.
        if(c.getCount()>0){
            rm=module;
        }else {
            rm="others";
        }
        c.close();
        return rm;

    }

    /**
     * The default is to notify when the sound table has no row for the module. When rows exist,
     * the last one decides: column 3 equal to "1" (after trim, ignoring case) means notify;
     * anything else means stay silent.
     */
    public boolean dopush(String module){
        Boolean push=true;
        // The sound table stores the catch-all module as "other", while getmodule returns
        // "others".
        if(module.equalsIgnoreCase("others")){
            module="other";
        }
        mydatabase.createdb();
        Log.e("Module--->",""+module);
        String md= module.toLowerCase();

        String[] columns = null;
        // Rows matching the module
        String selection = "module=?";
        String[] selectionArgs = { md.trim() };
        Cursor c = mydatabase.sqldb.query(
                mydatabase.sound,  // The table to query
                columns,            // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        if(c.getCount()>0){
            while (c.moveToNext()) {
                 if(c.getString(3).trim().equalsIgnoreCase("1")){
                     push=true;
                 }else {
                     push=false;
                 }

            }
        }
        c.close();

        return  push;

    }
    /**
     * Writes one row to the notification table, tagged with the current user id so rows can be
     * told apart per user.
     */
    private void insert(String module, String title, String message, String url, String type,String time,String imp) {
        mydatabase.createdb();
        ContentValues values = new ContentValues();
        values.put("module",module);
        values.put("title",title);
        values.put("message",message);
        values.put("url",url);
        values.put("type",type);
        values.put("time",time);
        // Every row is stored with read set to "1".
        values.put("read","1");
        values.put("imp",imp);
        values.put("userid",userid);
        Log.e("For USer - ",userid);
        mydatabase.sqldb.insert(
                TNAME,
                null,
                values);
        // The database is closed after each insert, which is why getmodule, dopush and insert each
        // call createdb before using sqldb.
        mydatabase.sqldb.close();
    }


    /**
     * Async task to get the latest application version from Google Play Store
     */
    private class GetVersionCode extends AsyncTask<Void, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {

            String newVersion = null;
            JSONObject json=new JSONObject();
            try {
                // Fetches the app's English Play Store page, with a 30 second timeout and a
                // desktop browser user agent.
                Document document = Jsoup
                        .connect("https://play.google.com/store/apps/details?id=" +(getApplicationContext().getPackageName()) + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (document != null) {
                    // The version is the own text of the first softwareVersion div. If the page
                    // has no such element, first() gives null, the exception is swallowed, and the
                    // JSON stays empty.
                    Elements element = document.select("div[itemprop=softwareVersion]");


                    if (element != null) {
                        newVersion = element.first().ownText();
                        json.put("newVersion",newVersion);

                        // The "what's new" section is kept as raw HTML.
                        Elements whatsnew=document.select("div[class=recent-change]");
                        String whatsnewhtml = whatsnew.html();
                        json.put("whatsNew",whatsnewhtml);


                    }
                }
            } catch (Exception e) {
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
            if (json != null) {
                // An empty result from a failed fetch has no "newVersion", so getString throws
                // JSONException and the catch only logs it.
                String newVersion=json.getString("newVersion");
                String whatsnew="<b>Whats New</b> <br><br/> "+json.getString("whatsNew");
                // Kept for the Dashboard's update dialog and Home's badge.
                globalClass.updateStringvalue("newversion", newVersion);
                globalClass.updateStringvalue("newversionmsg", json.getString("whatsNew"));
                // Versions are compared as three numeric parts: major, then minor, then patch. For
                // example, "1.0.0" against "1.2.0" has equal majors and 0 < 2, so an update is
                // available; against "0.9.9" nothing is found.
                String[] cv=currentVersion.split("\\.");
                String[] nv=newVersion.split("\\.");
                boolean updateAvailable=false;
                if (currentVersion != newVersion) {
                    if (Integer.valueOf(cv[0]) < Integer.valueOf(nv[0])) {
                        updateAvailable = true;
                    }else if (Integer.valueOf(cv[0]) == Integer.valueOf(nv[0]) && Integer.valueOf(cv[1]) < Integer.valueOf(nv[1])){
                        updateAvailable = true;
                    } else if (Integer.valueOf(cv[0]) == Integer.valueOf(nv[0]) && Integer.valueOf(cv[1]) == Integer.valueOf(nv[1]) && Integer.valueOf(cv[2]) < Integer.valueOf(nv[2])){
                        updateAvailable = true;
                    }
                }
                if (updateAvailable) {
                    // Both preferences default to true, so with no saved settings the update
                    // notification is shown with vibration.
                    Boolean notificationsenabled = preference.getBoolean("notifications_new_message", true);
                    Boolean vibrate = preference.getBoolean("notifications_new_message_vibrate", true);
                    if (notificationsenabled) {
                        // The saved ringtone is stored as a URI string and used as the
                        // notification sound.
                        String ringtone = preference.getString("notifications_new_message_ringtone", "DEFAULT_SOUND");
                        Uri alarmSound = Uri.parse(ringtone);

                        // The vibrate branch uses the app logo with a large icon. The other branch
                        // uses the launcher icon and a vibration pattern of {0L}.
                        if (vibrate == true) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext(), GlobalClass.channelid);
                            builder.setAutoCancel(true);
                            builder.setChannelId(GlobalClass.channelid);
                            builder.setSmallIcon(R.drawable.logo);
                            builder.setLargeIcon(globalClass.getlargeicon());
                            builder.setContentTitle("Update Available");
                            builder.setContentText("Click to update");
                            builder.setSound(alarmSound);
                            Intent intent1=new Intent(Intent.ACTION_VIEW);
                            // Tapping the notification opens the app's store listing through a
                            // market URI.
                            intent1.setData(Uri.parse("market://details?id=" + getPackageName()));
                            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,intent1, 0));
                            Notification notification = builder.build();
                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            // Both branches post with id 0, so a repeated check replaces the
                            // earlier update notification instead of adding another.
                            notificationManager.notify(0, notification);

                        } else {

                            NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext(), GlobalClass.channelid);
                            builder.setAutoCancel(true);
                            builder.setChannelId(GlobalClass.channelid);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle("Update Available");
                            builder.setContentText("Click to update");
                            builder.setSound(alarmSound);
                            builder.setVibrate(new long[]{0L});
                            Intent intent1=new Intent(Intent.ACTION_VIEW);
                            intent1.setData(Uri.parse("market://details?id=" + getPackageName()));
                            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent1, 0);
                            builder.setContentIntent(pi);
                            Notification notification = builder.build();

                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, notification);


                        }
                    }

                }
                Log.d("update", "Current version " + currentVersion + " playstore version " + newVersion);
            }

        } catch (JSONException e) {
                Log.e("error", e.getMessage());
            }
        }
    }

}
