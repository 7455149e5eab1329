/*
 * Lists the app's permissions that are still missing, lets the user grant them, and closes once
 * globalClass reports all of them granted. addvalues rebuilds the list on every onResume and every
 * permission result: it checks four runtime permissions through globalClass and, from Android M,
 * the overlay setting, then binds the list through a fresh permission_list_adapter. A row tap
 * calls the static askpermission, which requests one permission with code 1 on the activity held
 * by the static globalClass, so onCreate must have run first. onRequestPermissionsResult explains
 * each denial in a dialog, offering this app's system settings page when Android will no longer
 * show its own prompt.
 */
package com.dornefen.dnhoffix.Permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;

import java.util.ArrayList;
import java.util.List;

public class Permissions extends AppCompatActivity {
    /**
     * The adapter keeps this same list object, and addvalues clears and refills it before binding.
     */
    private List<permission_list_model> permission_list_models = new ArrayList<>();
    Toolbar toolbar;
    RecyclerView recycler;
    private permission_list_adapter permission_list_adapter;
    /**
     * Static so that askpermission, called from the adapter without an instance, can reach the
     * activity; each onCreate replaces it with one built on the newest Permissions screen.
     */
    static GlobalClass globalClass;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission);
        globalClass = new GlobalClass(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("OFFIX Permissions");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorAccent));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // No adapter is set here; the first addvalues call, from onResume, fills the list.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("Got here ", "Permission");
        // The list is rebuilt before any dialog, so rows for permissions granted just now
        // disappear, and the screen may finish at once if nothing is left.
        addvalues();
        // Only code 1, the code askpermission uses, gets dialogs; any other request code still
        // gets the refresh above.
        if (requestCode == 1) {
            final int len = permissions.length;

            // permissions and grantResults are parallel arrays; an empty result, as from an
            // interrupted request, skips the loop.
            for (int i = 0; i < len; i++) {
                String permission = permissions[i];

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, false here means Android will not show its prompt for this
                    // permission again, so only the settings screen can grant it.
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);

                    if (!showRationale) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(globalClass.getcontext());
                        builder.setTitle("Permission Denied!");
                        builder.setMessage("You have denied a permission from asking you again so press yes to goto the app screen and allow them manually.")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Opens this app's details page in system settings; when
                                        // the user comes back, onResume rebuilds the list, not a
                                        // 1234 result.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);

                                        startActivityForResult(intent, 1234);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(globalClass.getcontext());
                        builder.setTitle("Permission Denied!");
                        builder.setMessage("Our app uses this permission you should allow them.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    }

    public static void askpermission(String per) {
        // One permission per call, always with request code 1, so that onRequestPermissionsResult
        // handles the answer.
        ActivityCompat.requestPermissions((Activity) globalClass.getcontext(), new String[]{per}, 1);
    }

    public void addvalues() {
        // The same list object is reused, so it is emptied first to avoid duplicate rows.
        permission_list_models.clear();
        // A row is added only when the status equals "notgranted" ignoring case, so each row from
        // these four checks carries that status and the adapter labels it "Click to grant".
        if (globalClass.getpermissionstatus(Manifest.permission.CAMERA).equalsIgnoreCase("notgranted")) {
            permission_list_model nm = new permission_list_model("Camera", "This will be used to click your new profile picture or if you want to scan barcode or qrcode.", globalClass.getpermissionstatus(Manifest.permission.CAMERA), Manifest.permission.CAMERA);
            permission_list_models.add(nm);
        }
        if (globalClass.getpermissionstatus(Manifest.permission.GET_ACCOUNTS).equalsIgnoreCase("notgranted")) {
            permission_list_model nm = new permission_list_model("Contacts", "This will be used to get your email.", globalClass.getpermissionstatus(Manifest.permission.GET_ACCOUNTS), Manifest.permission.GET_ACCOUNTS);
            permission_list_models.add(nm);
        }

        if (globalClass.getpermissionstatus(Manifest.permission.READ_PHONE_STATE).equalsIgnoreCase("notgranted")) {
            permission_list_model nm = new permission_list_model("Phone", "This will be used to get some more details about your phone.", globalClass.getpermissionstatus(Manifest.permission.READ_PHONE_STATE), Manifest.permission.READ_PHONE_STATE);
            permission_list_models.add(nm);
        }

        // Storage is judged by READ_EXTERNAL_STORAGE alone, and that is the permission this row
        // will request.
        if (globalClass.getpermissionstatus(Manifest.permission.READ_EXTERNAL_STORAGE).equalsIgnoreCase("notgranted")) {
            permission_list_model nm = new permission_list_model("Storage", "This will be used to get your new profile picture from gallery or to save data through our app.", globalClass.getpermissionstatus(Manifest.permission.READ_EXTERNAL_STORAGE), Manifest.permission.READ_EXTERNAL_STORAGE);
            permission_list_models.add(nm);
        }
        // Settings.canDrawOverlays exists from API 23; below that, no overlay row is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            if (!Settings.canDrawOverlays(this)) {
                // The overlay row has an empty permission string; the adapter recognises it by its
                // "Screen Overlay" title and sends the user to the overlay settings instead of
                // making a runtime request.
                permission_list_model nm = new permission_list_model("Screen Overlay", "This will be used to show quick key over all other apps.", "notgranted", "");
                permission_list_models.add(nm);
            }
        }

        permission_list_adapter = new permission_list_adapter(this, permission_list_models);
        recycler.setAdapter(permission_list_adapter);
        permission_list_adapter.notifyDataSetChanged();
        // This runs after binding, so the screen closes as soon as globalClass reports every
        // permission granted, even on the first onResume.
        if(globalClass.isallpermissiongranted()){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from either settings screen lands here, so grants made there show up without
        // any activity-result handling.
        addvalues();
    }
}
