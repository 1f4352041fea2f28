/*
 * Keeps process-wide server host strings and webview orientation choices in static fields, each
 * read and replaced through a matching static getter and setter pair. Every host starts as an
 * empty string and both orientations start as AUTO until a setter runs. Nothing here checks or
 * combines the values; callers use whatever was last set.
 */
package com.galvano.platform;

public class GalvanoConfig {

    /**
     * A fixed version string, unlike the host fields, which can be replaced at any time while the
     * process runs.
     */
    public static final String JOYPLE_SDK_VERSION = "2.5.2";

    static String ACCOUNTS_HOST = "";
    // galvano 서버
    static String JOYPLE_API_HOST = "";  // 컨텐츠 서버
    static String PUSH_HOST = ""; // push 발송 서버
    static String IAB_HOST = ""; // 결제 및 결제 설정 서버
    static String COMMON_API_HOST = "";
    static String GAME_SERVER_HOST = "";
    static String GAME_CDN_HOST = "";

    /**
     * Getters return AUTO until a setter replaces it; the setters store whatever is passed, null
     * included.
     */
    static JoypleScreenOrientation webviewOrientation = JoypleScreenOrientation.AUTO;
    static JoypleScreenOrientation helpdeskWebviewOrientation = JoypleScreenOrientation.AUTO;

    public static void setAccountServer(String account_server) {
        ACCOUNTS_HOST = account_server;
    }

    public static String getAccountServer() {
        return ACCOUNTS_HOST;
    }

    /**
     * GalvanoLogger copies this host into its log URI once, when that class is first loaded, so
     * calling this afterwards leaves that URI unchanged.
     */
    public static void setContentsServer(String content_server) {
        JOYPLE_API_HOST = content_server;
    }

    public static String getContentsServer() {
        return JOYPLE_API_HOST;
    }

    public static void setBillingServer(String bill_server) {
        IAB_HOST = bill_server;
    }

    public static String getBillingServer() {
        return IAB_HOST;
    }

    public static void setPushServer(String push_server) {
        PUSH_HOST = push_server;
    }

    public static String getPushServer() {
        return PUSH_HOST;
    }

    public static void setCommonServer(String common_server) {
        COMMON_API_HOST = common_server;
    }

    public static String getCommonServer() {
        return COMMON_API_HOST;
    }

    public static void setGameServer(String game_server) {
        GAME_SERVER_HOST = game_server;
    }

    public static String getGameServer() {
        return GAME_SERVER_HOST;
    }

    public static void setGameCdn(String game_cdn) {
        GAME_CDN_HOST = game_cdn;
    }

    public static String getGameCdn() {
        return GAME_CDN_HOST;
    }

    public static JoypleScreenOrientation getWebviewOrientation() {

        return webviewOrientation;
    }

    public static void setWebviewOrientation(JoypleScreenOrientation webviewOrientation) {
        GalvanoConfig.webviewOrientation = webviewOrientation;
    }

    public static JoypleScreenOrientation getHelpdeskWebviewOrientation() {
        return helpdeskWebviewOrientation;
    }

    public static void setHelpdeskWebviewOrientation(
            JoypleScreenOrientation helpdeskWebviewOrientation) {
        GalvanoConfig.helpdeskWebviewOrientation = helpdeskWebviewOrientation;
    }
}
