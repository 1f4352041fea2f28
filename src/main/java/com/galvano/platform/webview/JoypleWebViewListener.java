/*
 * Callback for web view events; CLOSE_VIEW is the only event.
 */
package com.galvano.platform.webview;

public interface JoypleWebViewListener {
    enum WebViewEvent {
        CLOSE_VIEW,
    }

    void onReceiveEvent(WebViewEvent event);
}
