/*
 * Runs the main screen: a bottom bar whose tab positions pick a fragment and a toolbar title, plus
 * badges on tabs 2 and 4. Tab 2's badge counts matching notification rows in the local database,
 * and tab 4's badge shows "1" when GlobalClass reports an update. The static updatenoti reads the
 * static fields set in onCreate, so it only works after the first onCreate. A local broadcast
 * receiver, registered only between onResume and onPause, refreshes the badges when a push
 * arrives. The activity also finishes the photo flow: a picked image is cropped, rounded and
 * handed to Profile's static fields.
 */
package com.dornefen.dnhoffix;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.dornefen.dnhoffix.Dashboard.Dashboard;
import com.dornefen.dnhoffix.Notification.NotificationList;
import com.dornefen.dnhoffix.Search.Search;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.roundedimage;
import com.dornefen.dnhoffix.Utils.url;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

public class Home extends AppCompatActivity {
    /**
     * Static so the static updatenoti can reach it; assigned in onCreate.
     */
    static GlobalClass globalclass;
    MenuItem prevMenuItem;
    public static Toolbar toolbar;
    /**
     * Static for the same reason as globalclass; updatenoti opens its database on every call.
     */
    static Mydatabase mydatabase;

    /**
     * Static so updatenoti can set badges; setupbottomnav looks it up again and reassigns it.
     */
    static AHBottomNavigation bottomNavigation;
    ProgressDialog progressDialog;
    url geturl;
    /**
     * Built in onCreate, but it only receives broadcasts between onResume and onPause.
     */
    BroadcastReceiver mRegistrationBroadcastReceiver;
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        globalclass = new GlobalClass(this);
        // The URL helper is keyed on the userid stored at login.
        geturl = new url(getApplicationContext(), globalclass.getStringvalue("userid"));
        mydatabase = new Mydatabase(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Home");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));

        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        // Shows tab 0's fragment and the first badges before the listener below is attached.
        setupbottomnav();
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Reselecting the current tab does nothing, so its fragment is not rebuilt.
                if (position != bottomNavigation.getCurrentItem()) {
                    changeFragment(position);
                }
                return true;
            }
        });

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this action triggers a refresh. The filter in onResume already limits
                // delivery to it.
                if (intent.getAction().equals(GlobalClass.pushnotification)) {
                    // A delete sends "clear" on the same action: no sound for that.
                    if (!"clear".equals(intent.getStringExtra("module"))) {
                        globalclass.playNotificationSound();
                    }
                    // Runs for every push, including "clear", so the badges follow deletions as
                    // well.
                    updatenoti();
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only a successful pick starts the crop; a cancelled pick is ignored.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            globalclass.log("Got Picture!");
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            try {
                handleCrop(resultCode, result);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Could not load the cropped photo", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void handleCrop(int resultCode, Intent result) throws IOException {
        if (resultCode == RESULT_OK) {
            // Loads the cropped file from the output Uri that the Crop library places in the
            // result intent.
            Bitmap selectedBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Crop.getOutput(result));

            Bitmap rbitmap = roundedimage.getRoundedBitmap(selectedBitmap);
            // Profile.user_profile_photo is dereferenced directly, so it must be non-null whenever
            // a crop finishes.
            Profile.rbitmap = rbitmap;
            Profile.volleyprofile = Profile.getStringImage(rbitmap);
            Profile.user_profile_photo.setImageBitmap(rbitmap);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void beginCrop(Uri source) {
        // Always the same cache file, so each crop overwrites the previous one.
        Uri destination = Uri.fromFile(new File(getApplicationContext().getCacheDir(), "cropped"));
        // Square output of at most 200 by 200 pixels. start(this) routes the result back here with
        // REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(200, 200).start(this);
    }

    /**
     * Positions 0 to 3 map to their own fragments; any other position, including 4, falls through
     * to Settings. Each call builds a new instance.
     */
    private void changeFragment(int position) {
        Fragment newFragment;
        updatetoolbartitle(position);
        if (position == 0) {
            newFragment = new Dashboard();
        } else if (position == 1) {
            newFragment = new Search();
        } else if (position == 2) {
            newFragment = new NotificationList();
        } else if (position == 3) {
            newFragment = new Profile();
        } else {
            newFragment = new Settings();
        }
        // replace drops whatever fragment the container held, so only one tab fragment is shown at
        // a time.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment).commit();
    }

    @Override
    public void onBackPressed() {

        // Back from any tab other than 0 selects tab 0 instead of closing; only on tab 0 does Back
        // leave the activity.
        if (bottomNavigation.getCurrentItem() != 0) {
            bottomNavigation.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Positions outside 0 to 4 leave the title unchanged.
     */
    public void updatetoolbartitle(int pos) {
        if (pos == 0) {
            toolbar.setTitle("Home");
        } else if (pos == 1) {
            toolbar.setTitle("Search");
        } else if (pos == 2) {
            toolbar.setTitle("Notification");
        } else if (pos == 3) {
            toolbar.setTitle("Profile");
        } else if (pos == 4) {
            toolbar.setTitle("Settings");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pushes that arrive while paused are missed by the receiver, so the badges are recounted
        // on every resume.
        updatenoti();
        // Paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(GlobalClass.pushnotification));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    public void setupbottomnav() {
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        // The tabs come from the mainmenu resource, so its item order sets the positions that
        // changeFragment and the badge indexes rely on.
        AHBottomNavigationAdapter bottomNavigationAdapter = new AHBottomNavigationAdapter(this, R.menu.mainmenu);
        bottomNavigationAdapter.setupWithBottomNavigation(bottomNavigation);
        bottomNavigation.setDefaultBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorWhite));
        bottomNavigation.setAccentColor(getApplicationContext().getResources().getColor(R.color.colorPrimary));
        bottomNavigation.setUseElevation(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        changeFragment(0);
        updatenoti();
    }

    public static void updatenoti() {
        mydatabase.createdb();
        // Counts rows whose read column is "1" for the stored userid. For example, 3 rows put "3"
        // on tab 2, and 0 rows set an empty string, which clears the badge.
        Cursor c = mydatabase.sqldb.rawQuery("select * from notification where read=? and userid=?", new String[]{"1", globalclass.getStringvalue("userid")});

        if (c.getCount() > 0) {
            bottomNavigation.setNotification(c.getCount() + "", 2);
        } else {
            bottomNavigation.setNotification("", 2);
        }
        // The cursor is closed before the update check, so it does not stay open.
        c.close();

        if (globalclass.isupdateavailable()) {
            bottomNavigation.setNotification("1", 4);
        } else {
            bottomNavigation.setNotification("", 4);
        }
    }
}
