// Stand-in for the FinestWebView library (com.thefinestartist.finestwebview), written for this
// project because the library isn't served by any registry here.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

/** Opens a url in {@link FinestWebViewActivity} with the settings recorded on a {@link Builder}. */
public class FinestWebView {

    static final String EXTRA_URL = "com.thefinestartist.finestwebview.URL";
    static final String EXTRA_USE_WIDE_VIEW_PORT = "com.thefinestartist.finestwebview.USE_WIDE_VIEW_PORT";
    static final String EXTRA_ALLOW_CONTENT_ACCESS = "com.thefinestartist.finestwebview.ALLOW_CONTENT_ACCESS";
    static final String EXTRA_SUPPORT_ZOOM = "com.thefinestartist.finestwebview.SUPPORT_ZOOM";
    static final String EXTRA_JAVASCRIPT_ENABLED = "com.thefinestartist.finestwebview.JAVASCRIPT_ENABLED";
    static final String EXTRA_ALLOW_FILE_ACCESS = "com.thefinestartist.finestwebview.ALLOW_FILE_ACCESS";
    static final String EXTRA_OPEN_WITH_RES = "com.thefinestartist.finestwebview.OPEN_WITH_RES";

    private FinestWebView() {
    }

    public static class Builder {

        private final Activity activity;
        private boolean useWideViewPort;
        private boolean allowContentAccess;
        private boolean supportZoom;
        private boolean javaScriptEnabled;
        private boolean allowFileAccess;
        private int openWithRes;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder webViewUseWideViewPort(boolean useWideViewPort) {
            this.useWideViewPort = useWideViewPort;
            return this;
        }

        public Builder webViewAllowContentAccess(boolean allowContentAccess) {
            this.allowContentAccess = allowContentAccess;
            return this;
        }

        public Builder webViewSupportZoom(boolean supportZoom) {
            this.supportZoom = supportZoom;
            return this;
        }

        public Builder webViewJavaScriptEnabled(boolean javaScriptEnabled) {
            this.javaScriptEnabled = javaScriptEnabled;
            return this;
        }

        public Builder webViewAllowFileAccess(boolean allowFileAccess) {
            this.allowFileAccess = allowFileAccess;
            return this;
        }

        /** String resource used as the title of the "open with" menu item and chooser. */
        public Builder stringResOpenWith(int openWithRes) {
            this.openWithRes = openWithRes;
            return this;
        }

        public void show(String url) {
            Intent intent = new Intent(activity, FinestWebViewActivity.class);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_USE_WIDE_VIEW_PORT, useWideViewPort);
            intent.putExtra(EXTRA_ALLOW_CONTENT_ACCESS, allowContentAccess);
            intent.putExtra(EXTRA_SUPPORT_ZOOM, supportZoom);
            intent.putExtra(EXTRA_JAVASCRIPT_ENABLED, javaScriptEnabled);
            intent.putExtra(EXTRA_ALLOW_FILE_ACCESS, allowFileAccess);
            intent.putExtra(EXTRA_OPEN_WITH_RES, openWithRes);
            activity.startActivity(intent);
        }
    }
}
