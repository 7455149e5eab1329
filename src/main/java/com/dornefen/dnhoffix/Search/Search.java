/*
 * Runs a server-side search from a fragment: the user picks a module and a year label, types a
 * value, and startsearch posts these three fields with Volley under tag_json_obj, the tag the stop
 * button cancels by. A successful JSON reply holds a status key plus one array per result type.
 * Each record is flattened into HTML label/value strings and stored through
 * insertintosearchresult, after checkandaddcolumns has widened the result table to fit, while each
 * non-empty type adds one summary row to the list. setsearchprogress drives the status strip, and
 * onResume starts a three-step help tour that advances only while isloaded is true.
 */
package com.dornefen.dnhoffix.Search;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.url;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class Search  extends Fragment {
    GlobalClass globalClass;
    TextView sp_fy,searchprogress,sp_module;
    EditText ed_value;
    RecyclerView recycler ;
    RelativeLayout  relative2;
    /**
     * These hold the values sent as ddModule and ddFy; a ddFy of "0" means no year filter.
     */
    String selectedmodule="",selectedfy="0";
    RelativeLayout  relative;
    ImageButton search;
    url geturl;
    Mydatabase mydatabase;
    SQLiteDatabase sqldb;

    ImageButton stopsearching;
    ProgressBar pgbar;
    private SearchListAdapter searchListAdapter;

    SharedPreferences user;
    String[] year;
    String url="";
    /**
     * Parallel arrays: a picker index selects the label from mname and the code from mvalue, so
     * index 1 shows "Consumer" and sends "1".
     */
    String[] mvalue={"0","1","2","3","4","5","6","7","8","9","10","11","12"};
    String [] mname = {"Global","Consumer","Estimate","Documents","Inward","Outward",
            "PD","MRT","Contractor","Material Request","Material Return","Material Inwarded","Stock Transfer"};
    int cyear;
    public boolean helpshowing;


    /**
     * The one list every SearchListAdapter here wraps; startsearch empties it and the response
     * handler appends one entry per result type.
     */
    private List<SearchListModel> searchListModels = new ArrayList<>();
    int cumd=0;
    int cufy=0;
    /**
     * Key under which globalClass records whether the help tour has finished for this screen.
     */
    String classname = getClass().getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Reset on each new view so showhelp can start the tour again for this view if it was
        // never recorded as finished.
        helpshowing = false;
        mydatabase = new Mydatabase(getActivity());
        globalClass = new GlobalClass(getActivity());
        // Built with the stored user id; startsearch reads its searchurl for each request.
        geturl = new url(getActivity(),globalClass.getStringvalue("userid"));
        // Clears the shared toolbar's menu so no items from another screen remain while this one
        // is shown.
        Home.toolbar.getMenu().clear();
        sp_fy = (TextView) view.findViewById(R.id.fy);
        searchprogress = (TextView) view.findViewById(R.id.searchprogress);
        relative2 = (RelativeLayout) view.findViewById(R.id.relative2);
        stopsearching = (ImageButton) view.findViewById(R.id.stopsearching);
        pgbar = (ProgressBar) view.findViewById(R.id.pgbar);
        sp_module = (TextView) view.findViewById(R.id.module);
        ed_value = (EditText) view.findViewById(R.id.value);
        search = (ImageButton) view.findViewById(R.id.search);
        relative = (RelativeLayout) view.findViewById(R.id.relative);
        recycler = (RecyclerView) view.findViewById(R.id.resultlist);


        // The module starts as Consumer ("1") and the label is then disabled, so touches do not
        // open the picker below and every request sends "1".
        sp_module.setText(mname[1]);
        sp_module.setEnabled(false);
        selectedmodule = mvalue[1];
        sp_module.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MaterialDialog.Builder(getActivity())
                        .title("Select module")
                        .items(mname)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                selectedmodule = mvalue[which];
                                sp_module.setText(mname[which]);
                                cumd = which;

                            }
                        })
                        .show();
            }
        });


        // Moving three months back means that in January to March cyear equals the current
        // calendar year, and from April on it is the next year.
        Date referenceDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(referenceDate);
        c.add(Calendar.MONTH, -3);
        cyear = c.get(Calendar.YEAR) + 1;

        int lastTwoDigits = cyear % 100;

        // Holds "Any Year" plus one label per year from 2017 up to cyear. With cyear 2019 the
        // length is 3 and the loop fills "2018 - 19" and "2017 - 18", newest first, each label
        // being (cyear-i-1) followed by the last two digits of (cyear-i).
        year = new String[cyear - 2017 + 1];
        year[0] = "Any Year";
        int j = 1;
        for (int i = 0; i < (year.length-1); i++){
            int syear = lastTwoDigits - (i);
            int eyear = cyear -  (i)-1;
            year[j] = eyear + " - " + syear;
            j++;
        }

        sp_fy.setText(year[0]);
        sp_fy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MaterialDialog.Builder(getActivity())
                        .title("Select year")
                        .items(year)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                cufy = which;
                                if (year[which].equalsIgnoreCase("Any Year")) {
                                    // "Any Year" is sent as "0", as it is before any pick.
                                    selectedfy = "0";
                                } else {
                                    // Any other pick sends the label text itself, for example
                                    // "2018 - 19", trimmed in getParams.
                                    selectedfy = year[which];
                                }
                                sp_fy.setText(year[which]);
                            }
                        })
                        .show();

            }
        });

        ed_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
// The action is consumed even when blank input is rejected.
if(actionId==EditorInfo.IME_ACTION_SEARCH){
    if(ed_value.getText().toString().trim().length()<=0){
        ed_value.setError("Invalid value");
    }else{
        startsearch();
    }
    handled= true;
}


                return handled;
            }
        });


        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same check as the keyboard search action: blank or whitespace-only input shows
                // an error and sends nothing.
                if(ed_value.getText().toString().trim().length()<=0){
                    ed_value.setError("Invalid value");
                }else{
                    startsearch();
                }
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recycler.getContext(),
                mLayoutManager.getOrientation());
        recycler.addItemDecoration(dividerItemDecoration);

        // An empty adapter is attached first so the list is set up before any search; startsearch
        // swaps in a new adapter per result type, carrying the search text to highlight.
        searchListAdapter = new SearchListAdapter(getActivity(), searchListModels,"");
        recycler.setAdapter(searchListAdapter);

        user = getActivity().getSharedPreferences("USER", Context.MODE_PRIVATE);

        stopsearching.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().getRequestQueue().cancelAll(tag_json_obj); //cancel the running search request
                // Volley delivers no response to a cancelled request, so this message stays and
                // the spinner and stop button are hidden.
                setsearchprogress("<font color=red>Cancelled</font>",0);
            }
        });
        return view;
    }




/**
 * True only between onResume and onPause; each help prompt checks it before opening the next step
 * or recording completion.
 */
Boolean isloaded=false;
    @Override
    public void onResume() {
        super.onResume();
        isloaded =true;
        globalClass.checkLogin(getClass().getName());
        showhelp();
    }

    @Override
    public void onPause() {
        super.onPause();
        isloaded =false;
    }



    /**
     * Hides the keyboard, then empties both the list and the result table before sending, so rows
     * from an earlier search never mix with the new ones. Mode 1 of setsearchprogress shows the
     * spinner and the stop button while the request is pending.
     */
    public void startsearch() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ed_value.getWindowToken(), 0);
        searchListModels.clear();
mydatabase.clearsearchresulttable();
        searchListAdapter.notifyDataSetChanged();
        setsearchprogress("Searching",1);
        url = geturl.searchurl;

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                globalClass.logit("RESPONSE", response);

                JSONObject j = null;
                try {
                    j = new JSONObject(response);
                    // The status value is compared as text, case-insensitively; any other value
                    // leads to "0 Record Found.".
                    if(j.getString("status").equalsIgnoreCase("true")) {


                        setsearchprogress("Results",0);
                        // Every key except status is taken as a result type whose value is parsed
                        // as an array of records; a value that does not parse as an array throws
                        // JSONException and shows the retry message.
                        Iterator e = j.keys();
                        int c=0;
                        while (e.hasNext()) {
                            String key = (String) e.next();


                            if (!key.equalsIgnoreCase("status")) {
                                JSONArray records = new JSONArray(j.getString(key));
                                mydatabase.createdb();
                                if(records.length()>0) {
                                    for (int r=0;r<records.length();r++) {
                                       JSONObject record = (JSONObject) records.get(r);
                                        Iterator keys = record.keys();
                                        // A first pass counts the record's keys so the values
                                        // array and the needed column count are known before the
                                        // second pass fills them in the same iteration order.
                                        int i=0;
                                        while (keys.hasNext()) {
                                            i++;
                                            keys.next();
                                        }
                                        // Ensures column1 up to column i exist before the insert
                                        // below writes them.
                                        checkandaddcolumns(i);

                                        String values[] = new String[i];
                                        Iterator names = record.keys();

                                        int vi=0;
                                        while (names.hasNext()) {
                                            String name = (String) names.next();


                                    if(name.trim().equalsIgnoreCase("status")){
                                        // The status field's value is shown in red. Every entry
                                        // ends with two line breaks, so each label - value pair
                                        // renders as its own paragraph when displayed.
                                        values[vi]="<b><font color=#000>"+globalClass.getfullform(name) +"</font></b> - <font color=red>"+globalClass.checknull(record.getString(name))+"</font><br><br>";
                                    }else{
                                        values[vi]="<b><font color=#000>"+globalClass.getfullform(name) +"</font></b> - "+globalClass.checknull(record.getString(name))+"<br><br>";
                                    }


                                    vi++;
                                        }

                                        // Stores one row per record with the type label, the field
                                        // count as text and the formatted strings.
                                        insertintosearchresult(globalClass.getfullform(key), String.valueOf(i),values);

                                    }
                                    // Only non-empty arrays reach this point, so a type with 3
                                    // records adds one summary row with count "3" and an empty
                                    // type adds nothing.
                                    SearchListModel nm = new SearchListModel(globalClass.getfullform(key), records.length() + "");
                                    searchListModels.add(nm);
                                    // The adapter is rebuilt after each type with the text read
                                    // from ed_value at response time, which becomes the highlight
                                    // text for the rows.
                                    searchListAdapter = new SearchListAdapter(getActivity(), searchListModels,ed_value.getText().toString().trim());
                                    recycler.setAdapter(searchListAdapter);
                                    searchListAdapter.notifyDataSetChanged();
                                }
                                c++;
                            }
                        }
                    }else{
                        setsearchprogress("<font color=red>0 Record Found.</font>",0);
                    }

                } catch (JSONException e) {

                    setsearchprogress("<font color=red>Oops Try Again.</font>",0);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures and timeouts after the retries end here and show the same
                // message as a parse failure.
                setsearchprogress("<font color=red>Oops Try Again.</font>",0);
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());

            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded POST body; ed_value is read when the
                // body is built, and all three values are trimmed.
                Map<String, String> params = new HashMap<String, String>();
                params.put("ddModule", selectedmodule.trim());
                params.put("ddFy", selectedfy.trim());
                params.put("ddValue", ed_value.getText().toString().trim());

                return params;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // No extra headers are added beyond Volley's defaults.
                HashMap<String, String> headers = new HashMap<String, String>();

                return headers;
            }


        };


        // Timeout of 30000 ms per attempt, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);

    }

/**
 * Counts the result table's columns, treats the first three as not being columnN fields, and adds
 * each missing column up to columnwant. A table with 5 columns gives nowcolumn 2; a columnwant of
 * 4 then adds column3 and column4, and a columnwant of 2 or less adds nothing.
 */
public void checkandaddcolumns(int columnwant){

    mydatabase.createdb();
    Cursor c = mydatabase.sqldb.query(mydatabase.searchresult, null,null,null,null, null,null);
    int nowcolumn=c.getColumnCount();
    c.close();
    nowcolumn=nowcolumn-3;

    if(columnwant>nowcolumn){
        for(int i=(nowcolumn+1);i<(columnwant+1);i++){
            mydatabase.sqldb.execSQL("ALTER TABLE " + mydatabase.searchresult
                    + " ADD column"+i+" TEXT");
        }
    }

}

/**
 * Shared by addToRequestQueue and cancelAll, so the stop button cancels only requests queued with
 * this tag.
 */
String tag_json_obj = "searchinsite_tagvolley";

/**
 * Writes type lower-cased, fields as given, and values[k] into column(k+1); columns beyond
 * values.length stay empty for this row, so checkandaddcolumns must run first for the columns to
 * exist.
 */
public void insertintosearchresult(String type,String fields,String [] values){
    ContentValues cv = new ContentValues();
    cv.put("type",type.toLowerCase());
    cv.put("fields",fields);
    for(int i=0;i<values.length;i++){
        cv.put("column"+(i+1),values[i]);
    }

    mydatabase.sqldb.insert(mydatabase.searchresult,null,cv);
}


    /**
     * Always shows the status strip with the text rendered as HTML; i equal to 1 means busy and
     * shows the spinner and stop button, any other value hides both.
     */
    public void setsearchprogress(String text,int i){
        relative2.setVisibility(View.VISIBLE);
        searchprogress.setText(Html.fromHtml(text));
        if(i==1){
            stopsearching.setVisibility(View.VISIBLE);
            pgbar.setVisibility(View.VISIBLE);
        }else{
            stopsearching.setVisibility(View.INVISIBLE);
            pgbar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Chains three prompts, year field, value field, then search button, each opened from the
     * previous prompt's dismissal. helpshowing stops a second chain for the same view, and
     * ifHelpNotShown stops the tour once it has been recorded as finished.
     */
    public void showhelp() {
        try {
            if (!helpshowing && globalClass.ifHelpNotShown(classname)) {
                helpshowing = true;
                MaterialTapTargetPrompt.Builder yearPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                        .setTarget(getActivity().findViewById(R.id.fy))
                        .setBackButtonDismissEnabled(false)
                        .setPrimaryText("Year")
                        .setSecondaryText("Select in which year you want to search.")
                        .setPromptFocal(new RectanglePromptFocal())
                        .setBackgroundColour(getActivity().getResources().getColor(R.color.colorAccent))
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                                // The next step opens only after the previous prompt is dismissed
                                // while the fragment is still resumed.
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {


                                    if(isloaded) {
                                            MaterialTapTargetPrompt.Builder valuePrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                                                    .setTarget(getActivity().findViewById(R.id.value))
                                                    .setBackButtonDismissEnabled(false)
                                                    .setPrimaryText("Search")
                                                    .setPromptFocal(new RectanglePromptFocal())
                                                    .setSecondaryText("Enter here your search term.")
                                                    .setBackgroundColour(getActivity().getResources().getColor(R.color.colorAccent))
                                                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                                        @Override
                                                        public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                                                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {


                                                                if(isloaded) {
                                                                        MaterialTapTargetPrompt.Builder searchPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                                                                                .setTarget(getActivity().findViewById(R.id.search))
                                                                                .setBackButtonDismissEnabled(false)
                                                                                .setPrimaryText("And go.")
                                                                                .setSecondaryText("After filling all the details click search.")
                                                                                .setBackgroundColour(getActivity().getResources().getColor(R.color.colorAccent))
                                                                                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                                                                    @Override
                                                                                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                                                                                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                                                                                            if (isloaded) {
                                                                                                // Completion is recorded only if the fragment is
                                                                                                // still resumed at the last dismissal; if the user
                                                                                                // leaves earlier nothing is recorded, and the tour
                                                                                                // can run again for a newly created view.
                                                                                                globalClass.updateHelpShownSucessFully(classname);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                });
                                                                        searchPrompt.show();
                                                                    }
                                                            }
                                                        }
                                                    });
                                            valuePrompt.show();

                                    }

                                }
                            }
                        });
                yearPrompt.show();
            }

        } catch (Exception e) {
            // Any exception while building or showing the first prompt is printed and the tour is
            // skipped; exceptions inside the later listeners are not caught here.
            e.printStackTrace();
        }
    }



}
