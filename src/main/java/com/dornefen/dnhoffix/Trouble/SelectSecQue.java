/*
 * Runs the security-question check for the account named by the "userid" intent extra. onCreate
 * hides the answer field and the button, then getSecurityQuestion fetches the question; the two
 * controls appear only after a successful reply, so logOutFromDevice cannot run before a question
 * is shown. logOutFromDevice posts the trimmed answer with the device id and reports through
 * updateprogress, which sets the result text and colour and swaps the button for the spinner. A
 * non-true status also fires UpdateLogoutAttempt, whose reply is only logged.
 */
package com.dornefen.dnhoffix.Trouble;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.url;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logout from other devices (from Trouble, signed out): the user's security question, the answer,
 * logOutFromDevice/; a wrong answer is counted through UpdateLogoutAttempt/.
 */
public class SelectSecQue extends AppCompatActivity {
    Toolbar toolbar;
    TextView question, result;
    EditText answer;
    Button logout;
    ProgressBar progress;
    GlobalClass globalClass;
    url geturl;
    /**
     * Taken from the launching intent rather than prefs; each of the three requests sends it as
     * ddUserId.
     */
    String userid = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_sec_que);
        globalClass = new GlobalClass(this);
        // The launching intent must carry extras, otherwise getExtras() returns null and this line
        // throws.
        userid = getIntent().getExtras().getString("userid");
        // Endpoint addresses such as getSecurityQuestion and logOutFromDevice are fields of this
        // object.
        geturl = new url(this, userid);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        question = (TextView) findViewById(R.id.question);
        result = (TextView) findViewById(R.id.result);
        answer = (EditText) findViewById(R.id.answer);
        logout = (Button) findViewById(R.id.logout);
        progress = (ProgressBar) findViewById(R.id.progress);
        toolbar.setTitle("Logout From Other Devices");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        // SRC_ATOP tints the back arrow's visible pixels white while keeping its shape.
        upArrow.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Kept hidden until a question arrives, so nothing can be submitted without one.
        answer.setVisibility(View.GONE);
        logout.setVisibility(View.GONE);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is trimmed before checking, so spaces alone count as empty; the same
                // trimmed text is what gets sent.
                if (answer.getText().toString().trim().isEmpty()) {
                    answer.setError("Empty answer");
                } else {
                    logOutFromDevice();
                }
            }
        });
        getSecurityQuestion();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void getSecurityQuestion() {
        progress.setVisibility(View.VISIBLE);
        String tag_json_obj = "get_security_question";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                geturl.getSecurityQuestion, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                try {
                    JSONObject json_data = new JSONObject(response);
                    // Compared case-sensitively; only the exact "true" reveals the answer
                    // controls.
                    if (json_data.getString("status").equals("true")) {
                        question.setText(json_data.getString("question"));
                        answer.setVisibility(View.VISIBLE);
                        logout.setVisibility(View.VISIBLE);
                    } else {
                        // optString returns "" when "msg" is missing, which leaves the question
                        // blank and the controls still hidden.
                        question.setText(json_data.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    question.setText("There was some error try again!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                progress.setVisibility(View.GONE);
                question.setText("There was some error try again!");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ddUserId", userid);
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

    public void logOutFromDevice() {
        // The button is hidden and the spinner shown while the request runs, which blocks a second
        // submit.
        updateprogress("Logging out from other devices...", View.GONE, View.VISIBLE, getResources().getColor(R.color.colorAccent));
        // Read once here so editing the field while the request is in flight does not change what
        // is sent.
        final String ans = answer.getText().toString().trim();
        String tag_json_obj = "logout_from_device";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                geturl.logOutFromDevice, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json_data = new JSONObject(response);
                    // Success and failure both show the button again, so another attempt is
                    // possible either way.
                    if (json_data.getString("status").equals("true")) {
                        updateprogress(json_data.optString("msg", "Logged out from other devices"), View.VISIBLE, View.GONE, getResources().getColor(R.color.colorPrimary));
                    } else {
                        // The server's "msg" is shown when present, otherwise the fallback text,
                        // in red.
                        updateprogress(json_data.optString("msg", "Wrong answer"), View.VISIBLE, View.GONE, getResources().getColor(R.color.colorRed));
                        // An attempt is counted only when the server answers with a non-true
                        // status; parse and network errors do not count.
                        UpdateLogoutAttempt();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateprogress("There was some error try again!", View.VISIBLE, View.GONE, getResources().getColor(R.color.colorRed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                updateprogress("There was some error try again!", View.VISIBLE, View.GONE, getResources().getColor(R.color.colorRed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ddUserId", userid);
                params.put("ddAnswer", ans);
                // ANDROID_ID of this device, or "" when the system returns null.
                params.put("ddAndroidId", globalClass.getimei());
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

    // counts a wrong answer on the server
    public void UpdateLogoutAttempt() {
        String tag_json_obj = "update_logout_attempt";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                geturl.UpdateLogoutAttempt, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is only logged; nothing on screen depends on it.
                globalClass.logit("RESPONSE-LOGOUTATTEMPT", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ddUserId", userid);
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
     * Argument order is result text, button visibility, spinner visibility, colour; callers pass
     * GONE and VISIBLE while busy and VISIBLE and GONE when finished.
     */
    public void updateprogress(String text, int logoutVisibility, int progressVisibility, int color) {
        result.setText(text);
        result.setTextColor(color);
        logout.setVisibility(logoutVisibility);
        progress.setVisibility(progressVisibility);
    }
}
