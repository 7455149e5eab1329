/*
 * Lists the users returned by the server and starts the key screen for a tapped row. onCreate sets
 * up the toolbar and hands the adapter the userlist object itself, then calls AccessUsers, which
 * posts the stored record id. The response clears and refills that same list in place and notifies
 * the adapter; if the list is still empty afterwards, the nousers text shows the reason. onResume
 * sends a signed-out user to Login each time the screen comes back.
 */
package com.dornefen.dnhoffix.RequestKey;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users whose key this user may request (AccessUsers/); a tap opens Key_Generation_Screen.
 */
public class RequestKey extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recyclerView;
    TextView nousers;
    ProgressBar progress;
    GlobalClass globalClass;
    url geturl;
    /**
     * The adapter keeps this exact list, so it must be changed in place; assigning a new list
     * would leave the adapter showing the old one.
     */
    List<UserModel> userlist = new ArrayList<>();
    UserAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_key);
        globalClass = new GlobalClass(this);
        geturl = new url(this, globalClass.getStringvalue("userid"));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.userlist);
        nousers = (TextView) findViewById(R.id.nousers);
        progress = (ProgressBar) findViewById(R.id.progress);
        toolbar.setTitle("Request Key");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        adapter = new UserAdapter(userlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        AccessUsers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so signing out elsewhere and returning here starts Login and
        // finishes this screen.
        globalClass.checkLogin(getClass().getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity; the call still falls through to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void AccessUsers() {
        // Spinner on and empty text off while the request runs.
        progress.setVisibility(View.VISIBLE);
        nousers.setVisibility(View.GONE);
        String url = geturl.AccessUsers;
        String tag_json_obj = "access_users_req";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                globalClass.logit("RESPONSE-ACCESSUSERS", response);
                progress.setVisibility(View.GONE);
                // Cleared before parsing so a repeated call does not duplicate rows; if parsing
                // fails partway, rows added so far stay and the message only appears when none
                // were added.
                userlist.clear();
                // Used when the status is true but the array is empty.
                String msg = "No users";
                try {
                    JSONObject json_data = new JSONObject(response);
                    // Status is compared ignoring case here, so "True" also counts as success.
                    if (json_data.getString("status").equalsIgnoreCase("true")) {
                        JSONArray users = json_data.getJSONArray("users");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            userlist.add(new UserModel(user.getString("id"), user.getString("userid"), user.getString("name")));
                        }
                    } else {
                        // The server's "msg" replaces the default only when it is present.
                        msg = json_data.optString("msg", msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = "There was some error try again!";
                }
                adapter.notifyDataSetChanged();
                if (userlist.isEmpty()) {
                    nousers.setText(msg);
                    nousers.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
                progress.setVisibility(View.GONE);
                // A network error keeps any rows already listed; the error text shows only on an
                // empty list, while the snackbar shows in every case.
                if (userlist.isEmpty()) {
                    nousers.setText("Oops something went wrong!");
                    nousers.setVisibility(View.VISIBLE);
                }
                globalClass.snackit(RequestKey.this, "Oops something went wrong!");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the stored record id under the "id" key, the same key as GlobalClass.vid,
                // not the "userid" value.
                params.put("ddId", globalClass.getStringvalue("id"));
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
     * id is what is passed on to the key screen; userid and name are only displayed.
     */
    static class UserModel {
        String id, userid, name;

        UserModel(String id, String userid, String name) {
            this.id = id;
            this.userid = userid;
            this.name = name;
        }
    }

    class UserAdapter extends RecyclerView.Adapter<UserAdapter.MyViewHolder> {
        private List<UserModel> users;

        /**
         * Stores the caller's list reference rather than a copy, so changes to userlist show after
         * notifyDataSetChanged.
         */
        UserAdapter(List<UserModel> users) {
            this.users = users;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, userid;

            public MyViewHolder(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.name);
                userid = (TextView) view.findViewById(R.id.userid);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.request_key_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final UserModel user = users.get(position);
            holder.name.setText(user.name);
            holder.userid.setText(user.userid);
            // The listener is set again on every bind so a recycled row opens the user now bound
            // to it, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(RequestKey.this, Key_Generation_Screen.class);
                    i.putExtra("name", user.name);
                    // The extra named "userid" carries the record id, not the displayed userid.
                    i.putExtra("userid", user.id);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }
}
