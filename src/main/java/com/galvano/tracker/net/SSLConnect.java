/*
 * Opens an HttpsURLConnection to a URL with the given timeouts and a hostname check that defers to
 * the platform default. Before each open, it replaces the process-wide default SSL socket factory
 * with one built from a fresh TLS context. Every HttpsURLConnection created afterwards in the
 * process uses that factory. The connection is returned without being connected, so the caller
 * must connect and send any request.
 */
package com.galvano.tracker.net;

import android.util.Log;

import com.galvano.tracker.JoypleTrackerLib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * SSL을 통한 HTTPS 연결
 */
public class SSLConnect {
    /**
     * This is the hostname verifier set on connections opened by postHttps; it accepts a host only
     * when the platform's default verifier finds it in the server's certificate.
     */
    final HostnameVerifier VERIFY_HOSTNAME = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Returns null when the URL is malformed or opening fails; the error is logged, not thrown.
     */
    public HttpsURLConnection postHttps(String targetUrl, int connectionTimeout, int readTimeout) {
        setDefaultSSLSocketFactory();
        HttpsURLConnection httpsURLConnection = null;
        try {
            URL url = new URL(targetUrl);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setHostnameVerifier(VERIFY_HOSTNAME);
            httpsURLConnection.setConnectTimeout(connectionTimeout);
            httpsURLConnection.setReadTimeout(readTimeout);

            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "postHttps");
            }
        } catch (MalformedURLException e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "postHttps::MalformedURLException=" + e.toString());
            }
        } catch (IOException e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "postHttps::IOException=" + e.toString());
            }
        }

        return httpsURLConnection;
    }

    /**
     * 기본 신뢰 저장소로 인증서를 검증하는 SSL 소켓 팩토리 설정
     */
    private void setDefaultSSLSocketFactory() {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the installed defaults, so
            // certificates are checked against the system trust store.
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "setDefaultSSLSocketFactory");
            }
        } catch (Exception e) {
            // If TLS setup fails, the previous default factory stays in place and postHttps still
            // opens the connection.
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "setDefaultSSLSocketFactory::Exception=" + e.toString());
            }
        }
    }
}
