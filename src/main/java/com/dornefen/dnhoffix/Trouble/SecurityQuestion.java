/*
 * Shows the user one security question with a worked example of its answer built from the stored
 * profile, and requires a phone number on record before moving on to Home. onCreate builds ten
 * example hints, leaving blanks where the phone or email is missing. It then picks a random
 * question through GenerateRandom or reuses the index saved in preferences, and writes the index
 * and question text back through GlobalClass. With no stored contact number, showcontactprompt
 * asks for one, and UpdateProfile posts it with Volley, saving it locally only when the server
 * answers with status true.
 */
package com.dornefen.dnhoffix.Trouble;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dornefen.dnhoffix.Home;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.CheckConnection;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.url;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The questions and description arrays are read by the same index, so each description entry must
 * explain the question at that position in the questions resource.
 */
public class SecurityQuestion extends AppCompatActivity {
    /**
     * question shows the chosen question, answer shows its worked example, and questionhint shows
     * a fixed HTML message from resources.
     */
    TextView question, answer, questionhint;
    FloatingActionButton gotohome;
    /**
     * Set by GenerateRandom, which works through this field rather than its return value; onCreate
     * reads it right after the call.
     */
    int questionIndex;
    GlobalClass globalClass;
    /**
     * description is rebuilt on every onCreate because several of its answers depend on the
     * current day and date.
     */
    String[] questions, description;
    url geturl;
    /**
     * tdate holds today's date as ddMMyyyy without dashes; updatecont holds the last number typed
     * into the contact dialog and is what UpdateProfile sends.
     */
    String tdate, updatecont = "";
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout_question);
        // The GlobalClass instance is created before anything else because every later step reads
        // profile values or preferences through it.
        globalClass = new GlobalClass(getApplicationContext());

        geturl = new url(getApplicationContext(), globalClass.getStringvalue("userid"));
        questions = getResources().getStringArray(R.array.questions);

        questionhint = (TextView) findViewById(R.id.questionhint);
        questionhint.setText(Html.fromHtml(getString(R.string.logoutquestionbottommsg)));



        question = (TextView) findViewById(R.id.question);
        answer = (TextView) findViewById(R.id.answer);

        // Splitting on '@', '.' and '_' makes element 0 the part of the address before the first
        // of those characters, which the email hints take four characters from.
        String[] splittedemail = globalClass.email.split("[@._]");
        String nameletters = globalClass.name.replaceAll("[^A-Za-z]", "");
        // Reversing the user id gives the answer to the user id question: for example an id ending
        // in 123 gives an answer that starts with 321.
        StringBuffer ruserid = new StringBuffer(globalClass.userid);

        ruserid = ruserid.reverse();

        String recuserid = ruserid.toString();
        Date d = new Date();
        // The "EEEE" pattern gives the full weekday name, and the day hint answers with its first
        // three characters.
        String todaysday = (String) DateFormat.format("EEEE", d);
        String dateFormat = "dd-MM-yyyy";
        CharSequence currentdate = DateFormat.format(dateFormat, new Date());
        String tempdate = "" + currentdate;
        // dd-MM-yyyy with the dashes removed becomes ddMMyyyy, so substring(0, 4) gives ddMM and
        // substring(2) gives MMyyyy for the two date hints.
        tdate = tempdate.replace("-", "");
        String contact = globalClass.getStringvalue(globalClass.vcontactno);
        String email = globalClass.getStringvalue(globalClass.vemail);
        Log.e("Contact ->", contact);
        Log.e("Email ->", "" + email);
        // Which hints are filled depends on the stored contact and email values: entries 0 and 1
        // are the phone hints and 2 and 3 the email hints, and these are left empty when the
        // matching value is blank, so all four branches keep ten entries at the same positions.
        if (contact.equals("") && email.equals("")){
            Log.e("DONO", "BLANK hai");
            // The name hint keeps only ASCII letters, at most the first three of them.
            description = new String[]{
                "", "", "", "",
                "Your UserId Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + recuserid + "</b>",
                "Current Day Is <b>" + todaysday + "</b> Then The Answer Will Be <b>" + todaysday.substring(0, 3) + "</b>",
                "Your Fullname Is <b>" + globalClass.name + "</b> Then The Answer Will Be <b>" + nameletters.substring(0, Math.min(3, nameletters.length()))
                        + "</b>",
                "Example - Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(0, 4) + "</b>",
                "Example - If Your UserID Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" +
                        globalClass.userid.replace("DNH", "") + "</b>",
                "Example - If Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(2) + "</b>",
        };
        }else if (contact.equals("")){
            Log.e("Contact Blank hai","sdfygsy");
            // Only the email hints are filled here, so the first two entries stay empty because no
            // contact number is stored.
            description = new String[]{"", "",
                "Your Email Is <b>" + globalClass.email + "</b> Then First 4 Character Will Be <b>" + splittedemail[0].substring(0, Math.min(4, splittedemail[0].length())) + "</b>",
                "Your Email Is <b>" + globalClass.email + "</b> Then Last 4 Character Will Be <b>" + splittedemail[0].substring(Math.max(0, splittedemail[0].length() - 4))
                        + "</b>",
                "Your UserId Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + recuserid + "</b>",
                "Current Day Is <b>" + todaysday + "</b> Then The Answer Will Be <b>" + todaysday.substring(0, 3) + "</b>",
                "Your Fullname Is <b>" + globalClass.name + "</b> Then The Answer Will Be <b>" + nameletters.substring(0, Math.min(3, nameletters.length()))
                        + "</b>",
                "Example - Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(0, 4) + "</b>",
                "Example - If Your UserID Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + globalClass.userid.replace("DNH", "") + "</b>",
                "Example - If Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(2) + "</b>",
        };

        }else if (email.equals("")){
            Log.e("Email Blank hai", "asmhgh");
            // The phone hints take the last four and first four characters of contactno, which
            // needs at least four characters or substring throws.
            description = new String[]{
                "Your Phone Number Is <b>" + globalClass.contactno + "</b> Then Last 4 Digit Will Be <b>" + globalClass.contactno.substring(globalClass.contactno
                        .length() - 4) + "</b>",
                "Your Phone Number Is <b>" + globalClass.contactno + "</b> Then First 4 Digit Will Be <b>" + globalClass.contactno
                        .substring(0, 4) + "</b>",
                "", "", "Your UserId Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + recuserid + "</b>",
                "Current Day Is <b>" + todaysday + "</b> Then The Answer Will Be <b>" + todaysday.substring(0, 3) + "</b>",
                "Your Fullname Is <b>" + globalClass.name + "</b> Then The Answer Will Be <b>" + nameletters.substring(0, Math.min(3, nameletters.length())) + "</b>",
                "Example - Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(0, 4) + "</b>",
                "Example - If Your UserID Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + globalClass.userid.replace("DNH", "") + "</b>",
                "Example - If Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(2) + "</b>",
        };

        }else{
            Log.e("sab thik hai", "all is well");
            description = new String[]{
                "Your Phone Number Is <b>" + globalClass.contactno + "</b> Then Last 4 Digit Will Be <b>" + globalClass.contactno.substring(globalClass.contactno
                        .length() - 4) + "</b>",
                "Your Phone Number Is <b>" + globalClass.contactno + "</b> Then First 4 Digit Will Be <b>" + globalClass.contactno
                        .substring(0, 4) + "</b>",
                "Your Email Is <b>" + globalClass.email + "</b> Then First 4 Character Will Be <b>" + splittedemail[0].substring(0, Math.min(4, splittedemail[0].length())) + "</b>",
                "Your Email Is <b>" + globalClass.email + "</b> Then Last 4 Character Will Be <b>" + splittedemail[0].substring(Math.max(0, splittedemail[0].length() - 4))
                        + "</b>",
                "Your UserId Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + recuserid + "</b>",
                "Current Day Is <b>" + todaysday + "</b> Then The Answer Will Be <b>" + todaysday.substring(0, 3) + "</b>",
                "Your Fullname Is <b>" + globalClass.name + "</b> Then The Answer Will Be <b>" + nameletters.substring(0, Math.min(3, nameletters.length()))
                        + "</b>",
                "Example - Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(0, 4) + "</b>",
                "Example - If Your UserID Is <b>" + globalClass.userid + "</b> Then The Answer Will Be <b>" + globalClass.userid.replace("DNH", "") + "</b>",
                "Example - If Current Date Is <b>" + tempdate + "</b> Then The Answer Will Be <b>" + tdate.substring(2) + "</b>",
        };
        }

        Log.e("DESCRIP->", Arrays.toString(description));

        // An empty stored question number means no question has been assigned yet, so a random one
        // is drawn; otherwise the saved index is shown again, keeping the same question across
        // restarts of this screen.
        if (globalClass.logoutquestionnumber.equals("")) {

            // Passing the previous question text makes GenerateRandom avoid showing the same
            // question twice in a row.
            GenerateRandom(globalClass.lastquestion);
            question.setText(Html.fromHtml(questions[questionIndex]));
            answer.setText(Html.fromHtml(description[questionIndex]));
            // Saving both the index and the question text lets a later onCreate redisplay this
            // question and lets the next random draw avoid it.
            globalClass.updateStringvalue(globalClass.vlogoutquestionnumber, String.valueOf(questionIndex));
            globalClass.updateStringvalue(globalClass.vlastquestion, questions[questionIndex]);
        } else {
            // The stored number is parsed as an int and used as an index into both arrays, so it
            // must be a valid position from 0 to 9.
            question.setText(Html.fromHtml(questions[Integer.parseInt(globalClass.logoutquestionnumber)]));
            answer.setText(Html.fromHtml(description[Integer.parseInt(globalClass.logoutquestionnumber)]));
            globalClass.updateStringvalue(globalClass.vlogoutquestionnumber, globalClass.logoutquestionnumber);
            globalClass.updateStringvalue(globalClass.vlastquestion, questions[Integer.parseInt(globalClass.logoutquestionnumber)]);
        }


        gotohome = (FloatingActionButton) findViewById(R.id.gotohome);
        gotohome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for Home is blocked until a contact number is stored; the prompt is
                // shown again instead.
                if (globalClass.getStringvalue(globalClass.vcontactno).length() <= 0) {

                    showcontactprompt();

                } else {
                    // Setting this flag to "1" records that the user has seen the question before
                    // the screen is closed with finish().
                    globalClass.updateStringvalue(globalClass.vlogoutquestionseen, "1");
                    Intent i = new Intent(SecurityQuestion.this, Home.class);
                    startActivity(i);
                    finish();
                }

            }
        });
        // The security question is saved through GlobalClass only when the quesaved flag is unset
        // or "0".
        if (globalClass.getStringvalue("quesaved").equals("") || globalClass.getStringvalue("quesaved").equals("0")) {
            globalClass.SaveSecurityQue();
        }

        // Asks for a contact number as soon as the screen opens if none is stored, so the user
        // does not have to tap the button first.
        if (globalClass.getStringvalue(globalClass.vcontactno).length() <= 0) {
            showcontactprompt();
        }

        globalClass.updateStringvalue("updateprofile", "1");

    }


    /**
     * Picks an index from 0 to 9 and draws again, by recursion, when the question equals lastque
     * or needs a phone or email that is blank; each draw overwrites questionIndex, so the final
     * draw's value is what callers see.
     */
    public int GenerateRandom(String lastque) {
        // nextInt(10) gives 0 to 9, so the questions resource must hold at least ten entries to
        // match the ten descriptions.
        questionIndex = new Random().nextInt(10);
        if (questions[questionIndex].equals(lastque)) {
            GenerateRandom(lastque);
        }
        Log.e("GENERATED->", questions[questionIndex]);

        // Questions are matched on the words "Phone" and "Email" in their text, and these checks
        // use the contactno and email fields rather than the stored preference values.
        if (questions[questionIndex].contains("Phone")) {
            if (globalClass.contactno.equals("")) {
                Log.e("REGENRATING->", "Conatct BLAnk");
                GenerateRandom(lastque);

            }
        }

        if (questions[questionIndex].contains("Email")) {
            if (globalClass.email.equals("")) {
                Log.e("REGENRATING->", "Email BLAnk");
                GenerateRandom(lastque);

            }
        }
        // onCreate ignores this return value and reads questionIndex directly.
        return questionIndex;
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its Save button, and the default
     * dismiss on that button means a rejected number needs the prompt to be opened again.
     */
    public void showcontactprompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Contact Number");
        builder.setCancelable(false);

// Set up the input
        final EditText input = new EditText(this);

        // The length filter stops input at 10 characters and the number input type allows only
        // digits, so the check below only has to reject shorter numbers.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        input.setFilters(filterArray);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);


        builder.setView(input);


        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The number is stored in a field because the Volley request reads it later, when
                // it builds its parameters.
                updatecont = input.getText().toString().trim();
                // Short input only shows a toast; for example a 9-digit number is rejected, and no
                // request is sent.
                if (input.getText().length() < 10) {
                    Toast.makeText(getApplicationContext(), "Invalid Phone Number", Toast.LENGTH_LONG).show();
                } else {
                    UpdateProfile();
                }
            }
        });


        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GlobalClass.checkLogin receives this activity's class name each time the screen returns
        // to the foreground.
        globalClass.checkLogin(getClass().getName());

    }

    /**
     * Returns the last index whose entry contains que, or 0 when none does, so 0 also stands for a
     * match at the first position.
     */
    public int getquenumber(String[] array, String que) {
        int aPosition = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].contains(que)) {
                aPosition = i;
            }
        }

        return aPosition;
    }

    /**
     * Posts the typed number with the stored id, shows a blocking progress dialog while it waits,
     * and on success saves the number locally, which lets the floating button lead to Home.
     */
    public void UpdateProfile() {
        try {
            if (CheckConnection.isConnected(this)) {

                String tag_json_obj = "login_req";

                // updateProfile comes from the url object built in onCreate with the stored user
                // id.
                String url = geturl.updateProfile;

                Log.e("URL -  -", url);

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Updating Phone Number...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Each callback dismisses the progress dialog, so it closes whether the request
                // succeeds or fails.
                StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        // The reply must be JSON with a "status" field; a reply that does not
                        // parse is only logged, and nothing is saved.
                        if (response != null) {

                            try {
                                JSONObject json_data = new JSONObject(response);
                                Log.e("Loginf data", json_data.toString());
                                // status is compared as the string "true", and only then is
                                // updatecont copied into preferences.
                                if (json_data.getString("status").equals("true")) {
                                    globalClass.updateStringvalue(globalClass.vcontactno, updatecont);


                                } else {
                                    // Any other status shows a dismiss-only failure alert, and the
                                    // stored contact number stays as it was.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityQuestion.this);
                                            builder.setTitle("Oops!!");
                                            builder.setMessage("Updation Failed").setCancelable(false)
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
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors are only logged; the user sees nothing except the
                        // progress dialog closing.
                        VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                        progressDialog.dismiss();
                    }
                }) {

                    // Volley reads these form parameters when it builds the POST body, so they
                    // carry the value of updatecont at that time.
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("ddContactNo", updatecont);
                        params.put("ddId", globalClass.getStringvalue(globalClass.vid));
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<>();
                        return headers;
                    }
                };

                // Adding request to request queue
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request is queued under the tag "login_req" through the shared AppController
                // queue, with a 30-second timeout and Volley's default retry count and backoff.
                AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
            } else {
                // Without a connection no request is made and the number typed into the dialog is
                // not saved.
                Snackbar.make(findViewById(android.R.id.content), "Internet not connected", Snackbar.LENGTH_LONG).show();
            }

        } catch (InterruptedException e1) {
            // These exceptions come from the connection check; they are printed and no request is
            // sent.
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

}
