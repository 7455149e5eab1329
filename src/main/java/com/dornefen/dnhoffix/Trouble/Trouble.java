/*
 * Lets a user recover account access by picking one of three radio options and pressing a button:
 * reset the password, reset two-step verification, or log out from other devices. For the two
 * reset options, validateimei posts the device value and the user id to a check endpoint. A "true"
 * status leads to an in-app dialog flow, either newpasswordbox then UpdateProfile or askpassword
 * then Reset. Any other status falls back to an emailed link through ResetPasswordLink or
 * ResetKeyLink. Fields shared between the callbacks carry state from one step to the next, and
 * every request switches the screen between busy and idle through updateprogress.
 */
package com.dornefen.dnhoffix.Trouble;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
 * Its state lives in package-private fields so that the anonymous click, dialog and Volley
 * callbacks below can read and write it between steps.
 */
public class Trouble extends AppCompatActivity {
    TextView discription,userid;
    /**
     * View id of the checked radio button. It starts as R.id.resetpassword, so pressing the button
     * before touching the group takes the password-reset branch; an id matching none of the three
     * options makes the button do nothing.
     */
    int selected;
    /**
     * Filled from the check response when resetting the key and then sent by Reset, so it stays
     * empty unless validateimei succeeded on that branch.
     */
    String desktopId = "";
    /**
     * Holds the "key" string from the check response, not anything the user typed; askpassword
     * compares the hashed input against it.
     */
    String password = "";
    /**
     * Written by the new-password dialog just before UpdateProfile is called, and read later when
     * Volley builds that request's body.
     */
    String snewpassword = "";
    /**
     * Account id returned by the check request, sent back with the new password as ddId.
     */
    String id = "";
    Button go;
    Toolbar toolbar;
    private RadioGroup radioGroup;
    private RadioButton radioButton;
    url geturl;
    GlobalClass globalClass;
    ProgressBar progress;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trouble);
        globalClass = new GlobalClass(this);


        userid = (TextView) findViewById(R.id.userid);
        progress = (ProgressBar) findViewById(R.id.progress);
        // Precondition: the launching Intent must carry a "userid" extra, otherwise getExtras or
        // getString yields null and toUpperCase throws. The id is shown uppercase, so "abc"
        // appears as "ABC", and every request reads it back from this view.
        userid.setText(getIntent().getExtras().getString("userid").toUpperCase());
        go = (Button) findViewById(R.id.go);
        // Matches the radio button that the layout is expected to have checked at start, so the
        // handlers act on it without a change event.
        selected = R.id.resetpassword;


        // The url helper is built once from the uppercase, trimmed id; each request method reads
        // its endpoint from this instance.
        geturl = new url(this,userid.getText().toString().trim());
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        discription = (TextView) findViewById(R.id.description);
        discription.setText("This is usefull when you have forgotten your password.");
        toolbar.setTitle("Select Option");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        // SRC_ATOP tints only the arrow's opaque pixels white, leaving its transparent background
        // unchanged.
        upArrow.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        radioGroup = (RadioGroup) findViewById(R.id.radiogrp);

        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                        // Keeps selected in step with the group so that the button handler and the
                        // later response callbacks branch on the current choice.
                        selected = radioGroup.getCheckedRadioButtonId();
                        radioButton = (RadioButton) findViewById(selected);

                        // Resets the color first because updateprogress may have left the
                        // description red after a failed request.
                        discription.setTextColor(getResources().getColor(R.color.colorBlack));
                        if(selected == R.id.resetpassword){
                            discription.setText("This is usefull when you want to reset your password.");

                        }else if(selected == R.id.resetkey){
                            discription.setText("This is usefull when you want to reset your 2 step verification process.");
                        }else if(selected == R.id.logoutfromdevices){
                            discription.setText("This is usefull when you want to logout from all other devices.");
                        }


                    }
                });
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both reset options start with the same check request; inside its response,
                // selected is tested again to choose the next step.
                if(selected == R.id.resetpassword) {
                    validateimei();
                }else if(selected == R.id.resetkey) {
                    validateimei();
                }else if(selected == R.id.logoutfromdevices) {
                    // Logout sends no request here and only hands the displayed user id to
                    // SelectSecQue.
                    Intent i = new Intent(Trouble.this ,SelectSecQue.class);
                    i.putExtra("userid", userid.getText().toString());
                    startActivity(i);
                }



            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; the event is still passed to super and its
        // return value is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    public void newpasswordbox(){
        // Wrapping the custom layout in a scroll view keeps both password fields reachable when
        // the keyboard shrinks the dialog.
        boolean wrapInScrollView = true;
        // autoDismiss(false) keeps the dialog open after a button press, so each callback must
        // dismiss it itself; cancelable(false) blocks back and outside taps.
        new MaterialDialog.Builder(this)
                .title("New password")
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.newpassword, wrapInScrollView)
                .positiveText("Save")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view = dialog.getCustomView();
                        EditText pass1 = (EditText) view.findViewById(R.id.newpassword);
                        EditText pass2 = (EditText) view.findViewById(R.id.cnewpassword);

                        TextInputLayout in1  = (TextInputLayout) view.findViewById(R.id.inputnp);
                        TextInputLayout in2  = (TextInputLayout) view.findViewById(R.id.inputcnp);
                        // The trimmed texts are compared, but pass1 is stored untrimmed. For
                        // example, "abc " and "abc" pass the check, and "abc " is what gets sent.
                        if(pass1.getText().toString().trim().equals(pass2.getText().toString().trim())) {
                            snewpassword = pass1.getText().toString();
                            // The dialog is dismissed before UpdateProfile starts; on a mismatch
                            // it stays open with the same error on both fields.
                            dialog.dismiss();
                            UpdateProfile();

                        }else{
                            in1.setError("Both password should match");
                            in2.setError("Both password should match");
                        }
                    }
                })
                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    public void askpassword(){
        // As with the new-password dialog, manual dismissal lets a wrong entry keep the dialog
        // open with an error instead of closing it.
        new MaterialDialog.Builder(this)
                .title("Enter your current password")
                .autoDismiss(false)
                .cancelable(false)
                .content("To save all your changes we need your current password.")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)

                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText("Proceed!")
                .input("Password", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {


                        // The typed text is trimmed and passed to GlobalClass.convertPassMd5, the
                        // helper class's method rather than this class's static method of the same
                        // name. The result must equal the key saved by validateimei; only a match
                        // closes the dialog and runs Reset.
                        if(GlobalClass.convertPassMd5(input.toString().trim()).equals(password)){

                            dialog.dismiss();
                            Reset();

                        }else{
                            dialog.getInputEditText().setError("Invalid Password!");
                        }

                    }
                })
                .show();
    }

    /**
     * Runs the shared check for both reset options and routes the outcome. A "true" status opens
     * the matching dialog; any other status sends the matching email-link request; network or
     * parse failures show a red message.
     */
    public void validateimei(){
        try {


            // Without a connection no request is built; only the Snackbar is shown and the screen
            // stays idle.
            if (CheckConnection.isConnected(this)) {

                String tag_json_obj = "reset_password_req";

                String url = geturl.validateIMEI;
                // Busy state: the button is hidden, the progress bar is shown and the radio group
                // is disabled until a callback restores them.
                updateprogress("Sending request...",View.GONE,View.VISIBLE,getResources().getColor(R.color.colorAccent));
                StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        // Idle is restored before parsing, so the screen is usable when a dialog
                        // appears; the follow-up request methods switch back to busy themselves.
                        updateprogress("",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));

                        if (response != null) {
                            JSONObject json_data = null;
                            try {
                                json_data = new JSONObject(response);
                                Log.e("Loginf data", json_data.toString());
                                // getString throws JSONException when "status" is missing, which
                                // lands in the catch below. The comparison is case-sensitive, so
                                // only the exact text "true" leads to a dialog, and anything else
                                // goes to the email-link fallbacks.
                                if (json_data.getString("status").equals("true")) {
                                    if (selected == R.id.resetpassword) {
                                        // The id must be stored before the dialog opens, because
                                        // UpdateProfile reads it later without checking.
                                        id=json_data.getString("id");
                                        newpasswordbox();
                                    }else if(selected == R.id.resetkey) {
                                        // Both values come from the same response; a missing field
                                        // throws before askpassword is shown, so no half-filled
                                        // state leads to the dialog.
                                        desktopId = json_data.getString("desktopId");
                                        password = json_data.getString("key");
                                        askpassword();
                                    }else if(selected == R.id.logoutfromdevices) {
                                        Toast.makeText(getApplicationContext(),"Sending Request Logout",Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    if (selected == R.id.resetpassword) {
                                        ResetPasswordLink();
                                    }else if(selected == R.id.resetkey) {
                                        ResetKeyLink();
                                    }else if(selected == R.id.logoutfromdevices) {
                                        Toast.makeText(getApplicationContext(),"Sending Request Logout",Toast.LENGTH_LONG).show();
                                    }

                                }


                            } catch (JSONException e) {
                                // A body that is not JSON, or that lacks a required field, shows
                                // the red retry message; selected and the stored fields stay
                                // unchanged.
                                e.printStackTrace();
                                updateprogress("There was some error try again!!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                            }

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                        updateprogress("There was some error try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        // Volley form-encodes this map as the POST body when the request is sent,
                        // so the values are read at send time, not when the request is built.
                        params.put("ddAndroidId", globalClass.getimei());
                        params.put("ddUserId", userid.getText().toString());
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Returns an empty map, so no headers beyond Volley's defaults are added.
                        HashMap<String, String> headers = new HashMap<String, String>();
                        return headers;
                    }
                };


                // First timeout of 30000 ms, with Volley's default retry count and backoff
                // multiplier; a slow server may therefore receive the same POST again.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


                // The request goes onto the app-wide queue under this tag; the response callbacks
                // then run on the main thread, which lets them touch the views directly.
                AppController.getInstance().addToRequestQueue(jsonObjReq,
                        tag_json_obj);
            }else{
                Snackbar.make(findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG).show();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts the desktop id with a value derived from the user id to the pair endpoint. On a "true"
     * status it clears the two locally stored per-user values and reports success; otherwise it
     * shows a red retry message. It is reached only after askpassword has matched the key.
     */
    public void Reset(){
        updateprogress("Resetting 2 step verification...",View.GONE,View.VISIBLE,getResources().getColor(R.color.colorAccent));
        Log.e("DESKTOPID->",desktopId);
        String  url = geturl.pairAccount;

        String tag_json_obj = "resetpair";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    JSONObject json_data = new JSONObject(response);
                    Log.e("JSONDATA->", json_data.toString());
                    // Unlike the check request, this comparison ignores case, so "TRUE" also
                    // counts as success.
                    if (json_data.getString("status").equalsIgnoreCase("true")) {
                        // The stored key names are rebuilt from the uppercase user id. For
                        // example, "ABC" gives "ABCquickeyvalue" and "ABCsecretkey", and an empty
                        // string is then stored under both names.
                        globalClass.userid = userid.getText().toString().toUpperCase();
                        globalClass.quickvalue = globalClass.userid + "quickeyvalue";
                        globalClass.secretkey = globalClass.userid+"secretkey";
                        globalClass.updateStringvalue(globalClass.secretkey,"");
                        globalClass.updateStringvalue(globalClass.quickvalue,"");
                        Log.e("USERID->", "->" + globalClass.userid);
                        Log.e("Quick->", "->" + globalClass.quickvalue);
                        Log.e("Secret->", "->" + globalClass.secretkey);

                        updateprogress("Your 2 step verification reset is successfull!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));
                    } else {
                        updateprogress("There was some error try again!!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    updateprogress("There was some error try again!!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateprogress("There was some error try again!!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());


            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // The hash is applied twice to the lowercase id. "ABC" is hashed as "abc", and
                // that 32-digit hex string is hashed again.
                params.put("salt", convertPassMd5(convertPassMd5(userid.getText().toString().toLowerCase())));
                params.put("desktopId", desktopId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };


        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        AppController.getInstance().addToRequestQueue(jsonObjReq,
                tag_json_obj);
    }
    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex, padded to 32 digits. getBytes
     * uses the platform default charset, so non-ASCII input depends on that charset.
     */
    public static String convertPassMd5(String pass) {
        String password = null;
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(pass.getBytes());
            // Signum 1 reads the 16-byte digest as a positive number, and toString(16) drops
            // leading zeros. For example, a digest whose first byte is 0x0a prints only 31 digits
            // before padding.
            password = new BigInteger(1, mdEnc.digest()).toString(16);
            // left-pad to the full 32 hex digits
            while (password.length() < 32) {
                password = "0" + password;
            }
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return password;
    }
    /**
     * Sends the new password and the account id from the check step to the profile endpoint. It
     * reports success only on a status of exactly "true"; any other status, a parse failure or a
     * network error shows the same red message.
     */
    public void UpdateProfile(){
        try {


            if (CheckConnection.isConnected(this)) {

                String tag_json_obj = "login_req";

                String url = geturl.updateProfile;
                Log.e("URL -  -",url);
                updateprogress("Updating your password...",View.GONE,View.VISIBLE,getResources().getColor(R.color.colorAccent));
                StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        if (response != null) {
                            JSONObject json_data = null;
                            try {
                                json_data = new JSONObject(response);
                                Log.e("Loginf data", json_data.toString());
                                if (json_data.getString("status").equals("true")) {
                                    updateprogress("Your password has been updated successfully!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));

                                } else {
                                    updateprogress("There was some problem updating your password try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                updateprogress("There was some problem updating your password try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                            }

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                        updateprogress("There was some problem updating your password try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        // Both values were set before this method ran: id by validateimei,
                        // snewpassword by the dialog just before the call.
                        params.put("ddPassword", snewpassword);
                        params.put("ddId", id);
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        return headers;
                    }
                };


                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


                AppController.getInstance().addToRequestQueue(jsonObjReq,
                        tag_json_obj);
            }else{
                Snackbar.make(findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG).show();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Fallback when the check did not return "true": it asks the server to email a password reset
     * link. This endpoint signals success with "success" rather than "true".
     */
    public void ResetPasswordLink(){
        try {


            if (CheckConnection.isConnected(this)) {

                String tag_json_obj = "login_req";

                // The endpoint comes from the helper's getmeterurl() plus a fixed path, unlike the
                // other requests, which read ready-made fields.
                String url =geturl.getmeterurl()+"login/resetPassword";
                Log.e("URL -  -",url);
                updateprogress("Sending password reset link to your email...",View.GONE,View.VISIBLE,getResources().getColor(R.color.colorAccent));
                StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        if (response != null) {
                            JSONObject json_data = null;
                            try {
                                json_data = new JSONObject(response);
                                Log.e("Loginf data", json_data.toString());
                                if (json_data.getString("status").equals("success")) {
                                    updateprogress("Password reset link has been sent to your email successfully!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));
                                } else {
                                    // On failure the server's own "msg" text is shown in red; if
                                    // "msg" is missing, getString throws and the catch shows the
                                    // generic message.
                                    updateprogress(json_data.getString("msg"),View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                updateprogress("There was some error try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));
                            }

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateprogress("There was some error try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                        VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());


                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        // Only the displayed user id is sent; no device value is included.
                        params.put("userId", userid.getText().toString());
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        return headers;
                    }
                };


                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


                AppController.getInstance().addToRequestQueue(jsonObjReq,
                        tag_json_obj);
            }else{
                Snackbar.make(findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG).show();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same flow as ResetPasswordLink, but aimed at the resetKey path, so the email link resets
     * two-step verification instead of the password.
     */
    public void ResetKeyLink(){
        try {


            if (CheckConnection.isConnected(this)) {

                String tag_json_obj = "login_req";

                // Shares its base with ResetPasswordLink and differs only in the path suffix.
                String url = geturl.getmeterurl()+"login/resetKey";
                Log.e("URL -  -",url);
                updateprogress("Sending 2 step verification reset link to your email...",View.GONE,View.VISIBLE,getResources().getColor(R.color.colorAccent));
                StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        if (response != null) {
                            JSONObject json_data = null;
                            try {
                                json_data = new JSONObject(response);
                                Log.e("Loginf data", json_data.toString());
                                if (json_data.getString("status").equals("success")) {
                                    updateprogress("2 step verification reset link has been sent to your email successfully!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));
                                } else {
                                    // As with the password link, a failure status shows the
                                    // server's "msg" text, and a missing "msg" falls into the
                                    // catch.
                                    updateprogress(json_data.getString("msg"),View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                updateprogress("There was some error try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorAccent));
                            }

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                        updateprogress("There was some error try again!",View.VISIBLE,View.GONE,getResources().getColor(R.color.colorRed));
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("userId", userid.getText().toString());
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        return headers;
                    }
                };


                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


                AppController.getInstance().addToRequestQueue(jsonObjReq,
                        tag_json_obj);
            }else{
                Snackbar.make(findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG).show();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Central switch between busy and idle states. Callers pass GONE for the button and VISIBLE
     * for progress while a request runs, and the reverse with a result message and color when it
     * ends.
     */
    public void updateprogress(String text,int goVisibility,int progressVisibility,int color){

        discription.setText(text);
        discription.setTextColor(color);
        go.setVisibility(goVisibility);
        progress.setVisibility(progressVisibility);
        // The radio group's enabled flag follows the button, so it is enabled exactly when the
        // button is visible and disabled for both GONE and INVISIBLE.
        if(goVisibility == View.VISIBLE){
            radioGroup.setEnabled(true);
        }else{
            radioGroup.setEnabled(false);
        }


    }
}
