// Stand-in for the FinestWebView library (com.thefinestartist.finestwebview), written for this
// project because the library isn't served by any registry here.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one url in a WebView built in code, with the settings passed by
 * {@link FinestWebView.Builder}. Offers an "open with" menu item when a title for it was given.
 */
public class FinestWebViewActivity extends Activity {

    private static final int MENU_OPEN_WITH = Menu.FIRST;

    private WebView webView;
    private String url;
    private int openWithRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getStringExtra(FinestWebView.EXTRA_URL);
        openWithRes = intent.getIntExtra(FinestWebView.EXTRA_OPEN_WITH_RES, 0);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(intent.getBooleanExtra(FinestWebView.EXTRA_USE_WIDE_VIEW_PORT, false));
        settings.setAllowContentAccess(intent.getBooleanExtra(FinestWebView.EXTRA_ALLOW_CONTENT_ACCESS, false));
        boolean supportZoom = intent.getBooleanExtra(FinestWebView.EXTRA_SUPPORT_ZOOM, false);
        settings.setSupportZoom(supportZoom);
        settings.setBuiltInZoomControls(supportZoom);
        settings.setJavaScriptEnabled(intent.getBooleanExtra(FinestWebView.EXTRA_JAVASCRIPT_ENABLED, false));
        settings.setAllowFileAccess(intent.getBooleanExtra(FinestWebView.EXTRA_ALLOW_FILE_ACCESS, false));
        // Keep link navigation inside this WebView instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        if (url != null) {
            setTitle(url);
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (openWithRes != 0 && url != null) {
            menu.add(Menu.NONE, MENU_OPEN_WITH, Menu.NONE, openWithRes);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_OPEN_WITH) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(view, getString(openWithRes)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
