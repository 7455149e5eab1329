/*
 * Runs a login screen that collects a user id and password, has the user pick a Google account,
 * and posts the credentials with device details to a login endpoint through Volley. On API 23 and
 * later it first sends the user to the overlay-permission settings if that permission is missing.
 * Both the login button and the keyboard Done action run the same gate: both phone-state and
 * accounts permissions must be granted, then an account must be picked, then logincheck sends the
 * request. The accountName field is shared: onActivityResult sets it, the gate reads it, and
 * getParams sends it. On a successful reply the profile fields go into GlobalClass storage, a
 * sound-settings row is seeded on first run, and the screen moves on to SecurityQuestion and
 * closes itself.
 */
package com.dornefen.dnhoffix;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.google.android.gms.common.AccountPicker;
import com.dornefen.dnhoffix.Trouble.SecurityQuestion;
import com.dornefen.dnhoffix.Trouble.Trouble;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.CheckConnection;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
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
 * Holds the form widgets and the chosen account as fields, because the anonymous listeners and the
 * request callbacks read them after onCreate has returned.
 */
public class Login extends AppCompatActivity {
    /**
     * Request code for the account picker opened by getEmail; its result goes on to a login
     * attempt.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    /**
     * Request code for the overlay settings screen. onActivityResult matches only codes 1 and 789,
     * so returning from that screen takes none of its branches.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    TextInputLayout input_password, input_userid;
    EditText userid, password;
    Button login;
    TextView trouble, email, error;
    String suserid, spassword;
    String TNAME = "mydetail";
    /**
     * POST form keys read by the server; getParams pairs each with its value.
     */
    public final static String tag_userid = "ddUserId";
    public final static String tag_userpass = "ddPsw";
    public final static String tag_token = "ddFireBaseId";
    public final static String tag_model = "ddAndroidModel";
    public final static String tag_androidid = "ddAndroidId";
    ProgressBar progress;
    url geturl;
    String loginurl = "";
    Mydatabase mydatabase;
    String androidid = "";
    String accountName = "";
    String comingfrom = "";
    ProgressDialog pdia;
    GlobalClass globalClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard closed when the screen first opens, even though the form has
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        globalClass = new GlobalClass(this);
        mydatabase = new Mydatabase(this);
        comingfrom = getIntent().getExtras().getString("comingfrom", "");

        // canDrawOverlays exists only from API 23, so older devices skip the check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            }
        }

        email = (TextView) findViewById(R.id.email);
        progress = (ProgressBar) findViewById(R.id.progress);
        error = (TextView) findViewById(R.id.error);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a picker limited to Google accounts under code 789; unlike getEmail, its
                // result only records the account and does not start a login.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                startActivityForResult(intent, 789);
            }
        });

        trouble = (TextView) findViewById(R.id.trouble);
        trouble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only id is rejected, but the untrimmed text is what gets
                // passed on to Trouble.
                if (userid.getText().toString().trim().length() > 0) {
                    Intent i = new Intent(Login.this, Trouble.class);
                    i.putExtra("userid", userid.getText().toString());
                    startActivity(i);
                } else {
                    userid.setError("Empty userid");
                    userid.requestFocus();
                }
            }
        });

        input_password = (TextInputLayout) findViewById(R.id.input_password);
        input_userid = (TextInputLayout) findViewById(R.id.input_userid);
        userid = (EditText) findViewById(R.id.userid);
        password = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.loginbtn);

        // Returning true only for IME_ACTION_DONE consumes that action; other editor actions fall
        // through to the default handling.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // If either permission is missing, both are requested under code 1 and nothing
                    // else happens, so the login waits for another press once they are granted.
                    if (ActivityCompat.checkSelfPermission(Login.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Login.this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        // With no account chosen yet the picker opens first; its code-1 result
                        // calls logincheck itself, so one press still ends in a login attempt.
                        if (accountName.length() == 0) {
                            getEmail();
                        } else {
                            logincheck();
                        }
                    } else {
                        ActivityCompat.requestPermissions(Login.this, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.GET_ACCOUNTS}, 1);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(Login.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Login.this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    if (accountName.length() == 0) {
                        getEmail();
                    } else {
                        logincheck();
                    }
                } else {
                    ActivityCompat.requestPermissions(Login.this, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.GET_ACCOUNTS}, 1);
                }
            }
        });
        globalClass.askpermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("EMail - ", "get emails");
        // Code 1 comes from getEmail and goes straight on to logincheck; code 789 comes from
        // tapping the email view and only stores the name. A cancel under either code shows a
        // prompt and leaves any earlier accountName in place.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            email.setText(accountName);
            logincheck();
        } else if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_CANCELED) {
            email.setText("Select one of the account");
        } else if (requestCode == 789 && resultCode == RESULT_CANCELED) {
            email.setText("Select one of the account");
        } else if (requestCode == 789 && resultCode == RESULT_OK) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            email.setText(accountName);
        }
    }

    void getEmail() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_EMAIL);
    }

    /**
     * Builds the endpoint from the trimmed user id, clears any old error, and hides the keyboard.
     * It then validates the fields and checks the connection before queueing the POST. The reply
     * is handled later on the main thread through the listeners below.
     */
    public void logincheck() {
        geturl = new url(globalClass.getcontext(), userid.getText().toString().trim());
        error.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(userid.getWindowToken(), 0);
        // Copied into final locals and fields so the anonymous request can still read them when
        // Volley builds the body.
        final String token = globalClass.token;
        androidid = globalClass.getimei();
        final String androidmodel = Build.MODEL;
        try {
            // The user id is checked before the password, so if both are blank only the user id
            // shows an error.
            if (userid.getText().toString().trim().length() == 0) {
                userid.setError("Empty userid");
                userid.requestFocus();
            } else if (password.getText().toString().trim().length() == 0) {
                password.setError("Empty password");
                password.requestFocus();
            } else {
                if (CheckConnection.isConnected(Login.this)) {
                    String tag_json_obj = "login_req";
                    String url = geturl.loginurl;
                    Log.e("URL->", url);
                    // Hiding and disabling the button while the spinner shows means a second press
                    // cannot queue another request. Every response path below restores it.
                    progress.setVisibility(View.VISIBLE);
                    login.setEnabled(false);
                    login.setVisibility(View.GONE);
                    StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progress.setVisibility(View.GONE);
                            login.setEnabled(true);
                            login.setVisibility(View.VISIBLE);
                            // A null body restores the button but shows no message.
                            if (response != null) {
                                try {
                                    JSONObject json_data = new JSONObject(response);
                                    String message = json_data.getString("message");
                                    // getString coerces its value, so a JSON boolean true and the
                                    // string "true" both count as success.
                                    if (json_data.getString("status").equals("true")) {
                                        globalClass.updateStringvalue("userid", json_data.getString("userid"));
                                        // Every later call in this handler, including those inside
                                        // insert, uses this new instance rather than the one made
                                        // in onCreate.
                                        globalClass = new GlobalClass(Login.this);
                                        // The secret is written only when two-step is "1";
                                        // otherwise any value stored earlier stays as it was.
                                        if (json_data.getString("is2StepEnabled").equals("1")) {
                                            globalClass.updateStringvalue(globalClass.vsecretkey, json_data.getString("secret"));
                                        }
                                        globalClass.updateStringvalue(globalClass.vdesktopid, json_data.getString("desktopId"));
                                        globalClass.updateStringvalue(globalClass.accesskey, json_data.getString("AccessKey"));
                                        // A missing key here throws JSONException, which the catch
                                        // below handles. Values already written above stay stored,
                                        // and the screen does not advance.
                                        insert(json_data.getString("id"), json_data.getString("name"), json_data.getString("email"), json_data.getString("userid"), json_data.getString("password"), json_data.getString("desID"), json_data.getString("designation"), json_data.getString("divId"), json_data.getString("divName"), json_data.getString("profile"), json_data.getString("contactNo"), json_data.getString("SecurityQue"));
                                        Intent i = new Intent(getBaseContext(), SecurityQuestion.class);
                                        startActivity(i);
                                        // Finishing removes the login screen, so Back from
                                        // SecurityQuestion does not return to it.
                                        finish();
                                    } else {
                                        showerror(message);
                                    }
                                } catch (JSONException e) {
                                    progress.setVisibility(View.GONE);
                                    login.setEnabled(true);
                                    login.setVisibility(View.VISIBLE);
                                    showerror("Something went wrong try again.");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.setVisibility(View.GONE);
                            login.setEnabled(true);
                            login.setVisibility(View.VISIBLE);
                            showerror("Something went wrong try again.");
                            // Network failures, timeouts and HTTP error codes all show the same
                            // generic message; the detail goes only to the Volley log.
                            VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put(tag_userid, userid.getText().toString());
                            params.put(tag_userpass, convertPassMd5(password.getText().toString()));
                            params.put(tag_token, token);
                            params.put(tag_androidid, androidid);
                            params.put(tag_model, androidmodel);
                            params.put("ddGoogleEmail", accountName);
                            return params;
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Returns an empty map, so no extra headers are added to the request.
                            HashMap<String, String> headers = new HashMap<String, String>();
                            return headers;
                        }
                    };

                    // Each try gets a 30-second timeout, with Volley's default retry count and
                    // backoff multiplier.
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // The tag lets queued login requests be found or cancelled as a group through
                    // the shared queue.
                    AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
                } else {
                    showerror("Internet not available!");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hashes the bytes of the platform default charset with MD5 and reads the digest as an
     * unsigned BigInteger in base 16. Returns null only when MD5 is unavailable.
     */
    public static String convertPassMd5(String pass) {
        String password = null;
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(pass.getBytes());
            pass = new BigInteger(1, mdEnc.digest()).toString(16);
            // left-pad the hex digest to 32 characters
            while (pass.length() < 32) {
                pass = "0" + pass;
            }
            password = pass;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return password;
    }

    /**
     * Writes each profile field to GlobalClass storage and sets the updateprofile flag. It then
     * calls the token and topic helpers.
     */
    private void insert(String id, String name, String email, String userid, String password, String desid, String designation, String divid, String divname, String profile, String contactno, String lastque) {
        globalClass.updateStringvalue(globalClass.vid, id);
        globalClass.updateStringvalue(globalClass.vname, name);
        globalClass.updateStringvalue(globalClass.vemail, email);
        globalClass.updateStringvalue(globalClass.vpassword, password);
        globalClass.updateStringvalue(globalClass.vdesid, desid);
        globalClass.updateStringvalue(globalClass.vdivid, divid);
        globalClass.updateStringvalue(globalClass.vdivname, divname);
        globalClass.updateStringvalue(globalClass.vprofile, profile);
        globalClass.updateStringvalue(globalClass.vcontactno, contactno);
        globalClass.updateStringvalue(globalClass.vdesignation, designation);
        globalClass.updateStringvalue(globalClass.vlastquestion, lastque);
        globalClass.updateStringvalue("updateprofile", "1");
        globalClass.checkfortokenandsend();
        globalClass.substopic();
        // The sound-settings row is seeded only while "firsttime" is empty, ignoring case. Writing
        // "no" afterwards stops later logins from inserting it again.
        if (globalClass.getStringvalue("firsttime").equalsIgnoreCase("")) {
            // The database is created before the insert uses mydatabase.sqldb.
            mydatabase.createdb();
            ContentValues values = new ContentValues();
            values.put("module", "other");
            values.put("sound", "2");
            values.put("push", "1");
            mydatabase.sqldb.insert(mydatabase.sound, null, values);
            globalClass.updateStringvalue("firsttime", "no");
        }
    }

    /**
     * logincheck hides this view at the start of each attempt, so an old message disappears when
     * the user tries again.
     */
    public void showerror(String text) {
        error.setVisibility(View.VISIBLE);
        error.setText(text);
    }
}
