/*
 * Shows the signed-in user's stored details and photo, refreshes them from the server on demand,
 * and uploads a newly chosen photo. onCreateView resets the picked-photo state, wires the photo
 * tap to the image picker and Save to updateprofile, then renders straight from prefs through
 * showprofile. Only when the stored "updateprofile" flag is "1" does it call getprofile, whose
 * response rewrites the prefs and re-renders. The public static fields let code outside the
 * fragment hand in the cropped image, and Save only uploads once volleyprofile is non-empty.
 * Leaving the screen cancels a pending fetch but not a pending upload.
 */
package com.dornefen.dnhoffix;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.url;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile tab: the stored profile, refreshed from the server when a push or a sign-in marked it
 * stale ("updateprofile" = "1"). Tapping the photo picks a new one, which Home crops and rounds
 * into rbitmap / volleyprofile; Save sends it.
 */
public class Profile extends Fragment {
    /**
     * When non-null, showprofile shows this picked image instead of the stored one, so a refresh
     * from getprofile does not replace a photo that is waiting to be saved.
     */
    public static Bitmap rbitmap;
    /**
     * Base64 text of the picked photo that Save uploads; empty or null means nothing has been
     * picked, so Save only shows a hint.
     */
    public static String volleyprofile;
    /**
     * Static so that code outside the fragment can put the picked image straight into the view.
     */
    public static ImageView user_profile_photo;

    GlobalClass globalClass;
    url geturl;
    TextView name, userid, email, contactno, designation, divname;
    Button saveprofile;
    /**
     * Volley tags let requests be cancelled as a group; only tag_get is cancelled, in onPause.
     */
    static String tag_get = "getprofile_req";
    static String tag_update = "updateprofile_req";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        globalClass = new GlobalClass(getActivity());
        // The endpoint addresses, such as getProfile and updateProfile, are fields of this object,
        // built for the stored userid.
        geturl = new url(getActivity(), globalClass.getStringvalue("userid"));
        // The toolbar belongs to Home and is shared by its tabs, so clearing it keeps another
        // tab's menu actions off this screen.
        Home.toolbar.getMenu().clear();
        // Both are reset on each view creation so a photo picked on an earlier visit is neither
        // shown nor uploaded.
        rbitmap = null;
        volleyprofile = "";

        user_profile_photo = (ImageView) view.findViewById(R.id.user_profile_photo);
        name = (TextView) view.findViewById(R.id.profilename);
        userid = (TextView) view.findViewById(R.id.profileuserid);
        email = (TextView) view.findViewById(R.id.profileemail);
        contactno = (TextView) view.findViewById(R.id.profilecontactno);
        designation = (TextView) view.findViewById(R.id.profiledesignation);
        divname = (TextView) view.findViewById(R.id.profiledivname);
        saveprofile = (Button) view.findViewById(R.id.saveprofile);

        user_profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is started for the host activity, so its result goes to the activity
                // and not to this fragment.
                Crop.pickImage(getActivity());
            }
        });
        saveprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null is checked as well as empty because the static field can be assigned from
                // outside this class.
                if (volleyprofile == null || volleyprofile.length() == 0) {
                    globalClass.toastishort("Tap the photo to choose a new one");
                } else {
                    updateprofile();
                }
            }
        });

        // Stored values are shown first so the screen fills at once; the optional fetch then
        // redraws it.
        showprofile();
        // getStringvalue returns "" for an unset key, so an absent flag reads as "not 1" and no
        // fetch is made.
        if (globalClass.getStringvalue("updateprofile").equals("1")) {
            getprofile();
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the fetch is cancelled; an upload tagged tag_update keeps running and later
        // re-enables the Save button.
        AppController.getInstance().getRequestQueue().cancelAll(tag_get);
    }

    public void showprofile() {
        name.setText(globalClass.getStringvalue(globalClass.vname));
        userid.setText(globalClass.getStringvalue("userid"));
        email.setText(globalClass.getStringvalue(globalClass.vemail));
        contactno.setText(globalClass.getStringvalue(globalClass.vcontactno));
        designation.setText(globalClass.getStringvalue(globalClass.vdesignation));
        divname.setText(globalClass.getStringvalue(globalClass.vdivname));
        // A picked photo takes priority over the stored one, and the early return skips decoding.
        if (rbitmap != null) {
            user_profile_photo.setImageBitmap(rbitmap);
            return;
        }
        String profile = globalClass.getStringvalue(globalClass.vprofile);
        if (profile.length() > 0) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed text, while
                // decodeByteArray returns null for bytes that are not an image; in both cases the
                // view keeps its current picture.
                byte[] bytes = Base64.decode(profile, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    user_profile_photo.setImageBitmap(bitmap);
                }
            } catch (IllegalArgumentException e) {
                globalClass.log("Stored profile photo is not an image");
            }
        }
    }

    /**
     * Fetches the profile, stores it and shows it; "updateprofile" becomes "0" once it is stored.
     */
    public void getprofile() {
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, geturl.getProfile,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json_data = new JSONObject(response);
                            // Any other status leaves the prefs and the "1" flag untouched, so the
                            // next visit fetches again.
                            if (json_data.getString("status").equals("true")) {
                                globalClass.updateStringvalue(globalClass.vid, json_data.getString("id"));
                                globalClass.updateStringvalue("userid", json_data.getString("userid"));
                                globalClass.updateStringvalue(globalClass.vname, json_data.getString("name"));
                                globalClass.updateStringvalue(globalClass.vemail, json_data.getString("email"));
                                globalClass.updateStringvalue(globalClass.vpassword, json_data.getString("password"));
                                globalClass.updateStringvalue(globalClass.vdesid, json_data.getString("desID"));
                                globalClass.updateStringvalue(globalClass.vdesignation, json_data.getString("designation"));
                                globalClass.updateStringvalue(globalClass.vdivid, json_data.getString("divId"));
                                globalClass.updateStringvalue(globalClass.vdivname, json_data.getString("divName"));
                                globalClass.updateStringvalue(globalClass.vprofile, json_data.getString("profile"));
                                globalClass.updateStringvalue(globalClass.vcontactno, json_data.getString("contactNo"));
                                // Cleared only after every field is stored: a missing key makes
                                // getString throw JSONException first, which leaves the flag at
                                // "1".
                                globalClass.updateStringvalue("updateprofile", "0");
                                // The response can arrive after the fragment is detached, and
                                // showprofile touches its views.
                                if (isAdded()) {
                                    showprofile();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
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
                // The stored record id is read when Volley builds the body, not when the request
                // is created.
                params.put("ddId", globalClass.getStringvalue(globalClass.vid));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        // 30 second timeout with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_get);
    }

    /**
     * Sends the new photo; on success it becomes the stored one.
     */
    public void updateprofile() {
        // The photo is captured now so that picking another one while the request is in flight
        // does not change what is sent or stored.
        final String photo = volleyprofile;
        // Disabled to block a second submit; both the success and the error listener enable it
        // again.
        saveprofile.setEnabled(false);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, geturl.updateProfile,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        saveprofile.setEnabled(true);
                        try {
                            JSONObject json_data = new JSONObject(response);
                            if (json_data.getString("status").equals("true")) {
                                // The captured photo becomes the stored one, so showprofile shows
                                // it after rbitmap is reset.
                                globalClass.updateStringvalue(globalClass.vprofile, photo);
                                globalClass.toastishort("Profile updated");
                            } else {
                                // optString falls back to the generic text when the server sends
                                // no message.
                                globalClass.toastishort(json_data.optString("message", "Something went wrong try again."));
                            }
                        } catch (JSONException e) {
                            globalClass.toastishort("Something went wrong try again.");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveprofile.setEnabled(true);
                globalClass.toastishort("Something went wrong try again.");
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ddId", globalClass.getStringvalue(globalClass.vid));
                params.put("ddProfile", photo);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_update);
    }

    /**
     * The bitmap as a PNG (keeping the round photo's transparent corners), Base64 without line
     * breaks.
     */
    public static String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}
