/*
 * Sends the device's Firebase messaging token to the server when the user unlocks the phone, until
 * one send succeeds. onReceive reacts to ACTION_USER_PRESENT and calls checkfortokenandsend. That
 * method refreshes the stored token and calls sendtokentoserver if a user is logged in and the
 * sendtokentoserver flag is set. A successful reply clears the flag and disables this receiver.
 * Any failure leaves the flag set, so the next unlock tries again.
 */
package com.dornefen.dnhoffix.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneUnlockReceiver extends BroadcastReceiver {
    GlobalClass globalClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set on each broadcast. The response callbacks read this field later.
        globalClass = new GlobalClass(context);
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            globalClass.log("Unlocked!");
            checkfortokenandsend();
        }
    }

    public void checkfortokenandsend() {

        // If fetching the token fails, the error is ignored and the previously stored token is
        // used.
        try {
            String temptk = FirebaseInstanceId.getInstance().getToken();
            globalClass.updateStringvalue("token", temptk);
        } catch (Exception e) {

        }

        if (globalClass.isloggedin()) {
            String token = globalClass.getStringvalue("token");

            if (globalClass.getBooleanvalue(GlobalClass.sendtokentoserver)) {

                // A blank stored token sends nothing. The flag stays set, so the next unlock
                // checks again.
                if (token.trim().length() > 0) {
                    try {
                        sendtokentoserver();
                    } catch (Exception x) {
                        globalClass.log("Some problem Sending Token");
                        // Sets the flag again so the next unlock retries.
                        globalClass.updateBooleanvalue(GlobalClass.sendtokentoserver, true);
                    }
                } else {
                    globalClass.log("Token - is not yet generated!");

                }
            } else {
                globalClass.log("Token - already sent!");
                // With the flag cleared there is nothing left to send, so the receiver turns
                // itself off.
                globalClass.disablephoneunlockreceiver();
            }
        } else {
            globalClass.log("Token - No user logged in.");
        }
    }

    public void sendtokentoserver() {
        globalClass.log("Sending token to server ");

        // Built for each send, so the endpoint follows the current userid.
        url u = new url(globalClass.getcontext(), globalClass.getStringvalue("userid"));

        String url = u.registerToken;
        String tag_json_obj = "register";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json_data = new JSONObject(response);
                            Log.e("Token Sending Status - ", json_data.toString());
                            String status = json_data.getString("status");
                            // Either "true" or any casing of "Success" counts as sent. Any other
                            // status leaves the flag set.
                            if (status.equals("true") || status.equalsIgnoreCase("Success")) {
                                globalClass.log("Token - Sent!");
                                globalClass.updateBooleanvalue(GlobalClass.sendtokentoserver, false);
                                globalClass.log("Sent and false - " + globalClass.getBooleanvalue(GlobalClass.sendtokentoserver));
                                globalClass.disablephoneunlockreceiver();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error while sedning token: " + error.getMessage());

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the stored token, the getimei value, the userid and id preferences, and
                // the device model.
                Map<String, String> params = new HashMap<>();
                params.put("ddFireBaseId", globalClass.getStringvalue("token"));
                params.put("ddAndroidId", globalClass.getimei());
                params.put("ddUserId", globalClass.getStringvalue("userid"));
                params.put("ddId", globalClass.getStringvalue("id"));
                params.put("ddAndroidModel", "" + Build.MODEL);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

}
