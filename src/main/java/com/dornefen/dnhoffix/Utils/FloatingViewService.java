package com.dornefen.dnhoffix.Utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.authenticator.Authenticator;

/**
 * The quick key: a small overlay showing the current key, refreshed every second.
 */
public class FloatingViewService extends Service {
    private View mFloatingView;
    private WindowManager mWindowManager;
    GlobalClass globalClass;
    TextView key;
    Handler handler;
    Runnable refresh;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        globalClass = new GlobalClass(getApplicationContext());
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        key = (TextView) mFloatingView.findViewById(R.id.floatingkey);

        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = 0;
        params.y = 100;

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);

        handler = new Handler(Looper.getMainLooper());
        refresh = new Runnable() {
            @Override
            public void run() {
                showkey();
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(refresh);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    // the same key as Authenticator.countdown: user id, secret and the current 50-second window
    public void showkey() {
        try {
            Long tsLong = System.currentTimeMillis() / 1000;
            Long stime = tsLong - Long.valueOf(globalClass.servertime);
            String finaltime = String.valueOf(Authenticator.roundUp(Integer.parseInt(String.valueOf(stime)), 50));
            String finalstring = globalClass.userid.toUpperCase() + "@OiMs" + Authenticator.convertPassMd5(globalClass.getStringvalue(globalClass.vsecretkey)) + finaltime;
            key.setText(Authenticator.convertPassMd5(finalstring).replaceAll("[^0-9]", "").substring(0, 6));
        } catch (Exception e) {
            key.setText("Try Again");
            globalClass.logit("FloatingViewService", "" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (handler != null) handler.removeCallbacks(refresh);
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
        super.onDestroy();
    }
}
