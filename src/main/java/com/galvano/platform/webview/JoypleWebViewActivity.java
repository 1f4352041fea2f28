/*
 * Full-screen web page screen, built in code rather than from a layout. It is a vertical stack: a
 * title bar with the title and a localized close button, an optional horizontal loading bar, then
 * a WebView filling the rest. Orientation comes from GalvanoConfig. URL, title and the loading-bar
 * flag come from the intent extras. When the loading bar is enabled, page start and finish show
 * and hide it and page progress fills it. Back walks the page history before closing, and
 * onDestroy releases the WebView.
 */
package com.galvano.platform.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;

/**
 * Shows the URL that Galvano.showWebview passes, under a bar with its title and a close button,
 * with a loading bar when asked; back goes back in the page's history, then closes.
 */
public class JoypleWebViewActivity extends Activity {
    private WebView webView;
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view is built, from the orientation GalvanoConfig holds at creation time.
        setRequestedOrientation(GalvanoConfig.getWebviewOrientation().getAndroidScreenValue());

        // With no extras, url and title read as null and the loading bar keeps its default of
        // true.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        String url = extras.getString(Galvano.JOYPLE_WEBVIEW_URL_PARAM_KEY);
        String title = extras.getString(Galvano.JOYPLE_WEBVIEW_TITLE_PARAM_KEY);
        boolean enableLoadingBar = extras.getBoolean(Galvano.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        // Width 0 with weight 1 lets the title take all the width the close button leaves.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button closeButton = new Button(this);
        closeButton.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_close_btn_title"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addView(closeButton);
        root.addView(titleBar);

        // The horizontal style is what lets setProgress values from 0 to 100 show as a filling
        // bar.
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setVisibility(enableLoadingBar ? View.VISIBLE : View.GONE);
        root.addView(loadingBar);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without the loading bar no chrome client is set, and the bar stays GONE for the whole
        // session.
        if (enableLoadingBar) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Shown again on each new page, because onPageFinished hides it after every
                    // load.
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    loadingBar.setVisibility(View.GONE);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    loadingBar.setProgress(newProgress);
                }
            });
        } else {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // URLs to another app.
            webView.setWebViewClient(new WebViewClient());
        }
        // Height 0 with weight 1 gives the WebView all the height left under the title bar and
        // loading bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // A null or empty URL loads nothing and leaves a blank page.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, while the view still belongs to this activity.
        webView.destroy();
        super.onDestroy();
    }
}
