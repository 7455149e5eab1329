/*
 * Short-lived activity with no layout of its own that only routes to the overlay service.
 */
package com.dornefen.dnhoffix.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.dornefen.dnhoffix.Utils.Showmyotpservice;

/**
 * Opened by the "showMyOtp" push while the phone is unlocked: shows the 30-second key overlay
 * (Showmyotpservice), asking for the overlay permission first when it is missing, and closes.
 */
public class Authenticator_Dialog extends Activity {
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before API 23 overlays need no runtime grant, so the service starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // The settings screen returns no useful result code, so onActivityResult checks the
            // right itself.
            startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
        } else {
            startService(new Intent(this, Showmyotpservice.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(this, Showmyotpservice.class));
            }
            // Finishes whether or not the right was given; without it nothing is shown.
            finish();
        }
    }
}
