/*
 * Shows a one-time code in a floating window drawn over other apps for up to 30 seconds. onCreate
 * inflates the layout, adds it through WindowManager, schedules a timer that stops the service and
 * computes the code once in countdown. The close button and a logged-out user also stop the
 * service. Every stop path ends in onDestroy, which cancels the timer and removes the view.
 */
package com.dornefen.dnhoffix.Utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.authenticator.Authenticator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class Showmyotpservice extends Service {
    private View mFloatingView;
    private WindowManager mWindowManager;
    GlobalClass globalClass;
    ImageView close_button;
    TextView time;
    String userid = "";
    WindowManager.LayoutParams params;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        globalClass = new GlobalClass(getApplicationContext());
        userid = globalClass.userid;
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.showmyotpservice_layout, null);
        time = (TextView) mFloatingView.findViewById(R.id.otp);
        close_button = (ImageView) mFloatingView.findViewById(R.id.close_button);

        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlays, and earlier
        // versions use TYPE_SYSTEM_ERROR. FLAG_NOT_FOCUSABLE lets key input keep going to the app
        // underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }

        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.x = 0;
        params.y = 0;


        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);
        // hide the overlay again after 30 seconds; onDestroy cancels it, so a later start runs its own
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    public void run() {
                        // Runs on the Timer thread and stops the service only if it is still
                        // listed as running.
                        if (isMyServiceRunning(Showmyotpservice.class)) {
                            stopSelf();
                        }
                    }
                }, 30000);

        countdown();

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });

        // This check comes after the view is added, so a logged-out user sees the overlay only
        // until onDestroy removes it.
        if (!globalClass.isloggedin()) {
            stopSelf();
        }

    }

    /**
     * Compares the class name against every running service that ActivityManager reports.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service if its process is killed. That runs
        // onCreate again, which shows a fresh window with a new 30-second timer.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        timer.cancel();
        // Removes the overlay added in onCreate. Without this the window would stay on screen
        // after the service ends.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
        Log.e("TASKDESTROYED-", "YES");
        super.onDestroy();
    }

    public void countdown() {
        String otp = "";
        try {
            // Current epoch seconds minus globalClass.servertime.
            Long tsLong = System.currentTimeMillis() / 1000;

            Long stime = tsLong - Long.valueOf(globalClass.servertime);

            // parseInt throws if the difference exceeds the int range; the catch then shows Try
            // Again.
            String finaltime = String.valueOf(Authenticator.roundUp(Integer.parseInt(String.valueOf(stime)), 50.0));
            // Joins the upper-cased userid, a fixed marker, the GlobalClass.convertPassMd5 result
            // for the stored secret key, and the rounded time.
            String finalstring = userid.toUpperCase() + "@OiMs" + GlobalClass.convertPassMd5(globalClass.getStringvalue(globalClass.vsecretkey)) + finaltime;
            // Keeps only the digits of the hashed string and takes the first six. For example,
            // "a1b2c3d4e5f6…" yields "123456". If fewer than six digits remain, substring throws
            // and the catch shows Try Again.
            otp = GlobalClass.convertPassMd5(finalstring).replaceAll("[^0-9]", "").substring(0, 6);
            time.setText("OFFIX OTP - " + otp);
        } catch (Exception x) {
            time.setText("Try Again");
            Toast.makeText(getApplicationContext(), "Oops something got wrong try again!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Rounds num up to the next multiple of m. For example, 1234 with m 50 gives ceil(24.68) = 25,
     * times 50 = 1250. An exact multiple stays unchanged.
     */
    static int roundUp(int num, double m) {
        return (int) (Math.ceil(num / m) * m);
    }

    /**
     * Returns the MD5 digest as lowercase hex, left-padded with zeros to 32 characters because
     * BigInteger drops leading zero digits. Returns null if MD5 is unavailable.
     */
    public static String convertPassMd5(String pass) {
        String password = null;
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(pass.getBytes());
            pass = new BigInteger(1, mdEnc.digest()).toString(16);
            while (pass.length() < 32) {
                pass = "0" + pass;
            }
            password = pass;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return password;
    }

}
