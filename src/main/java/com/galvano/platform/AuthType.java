/*
 * Maps numeric login types to named sign-in kinds, each carrying its number and a notifyExternal
 * flag; valueOf(int) turns a received number back into a constant, and only REFRESH_TOKEN and
 * RETRY_API have the flag set.
 */
package com.galvano.platform;

public enum AuthType {
    NONE(0, false),
    GUEST(1, false),
    JOYPLE(3, false),
    FACEBOOK(4, false),
    GOOGLE(5, false),
    TWITTER(6, false),
    NAVER(7, false),
    GOOGLE_PLAY(8, false),
    REFRESH_TOKEN(9, true),
    JOIN(10, false),
    RETRY_API(11, true),
    CHINA_360(12, false),
    KAKAO(28, false),
    ;
    /**
     * The loginType numbers are not contiguous: 2 and 13 to 27 have no constant, and valueOf(int)
     * lists exactly the numbers used by the constants.
     */
    private int loginType;
    private boolean notifyExternal;

    AuthType(int loginType, boolean notifyExternal) {
        this.loginType = loginType;
        this.notifyExternal = notifyExternal;
    }

    public int getLoginType() {
        return loginType;
    }

    public boolean isNotifyExternal() {
        return notifyExternal;
    }

    /**
     * Overloads Enum.valueOf(String) with an int lookup. Any unlisted number falls to the default
     * branch, so valueOf(2) returns GUEST and getLoginType() on it gives 1, not 2; the number does
     * not survive a round trip.
     */
    public static AuthType valueOf(int loginType) {
        AuthType authType;
        switch (loginType) {
            case 0:
                authType = NONE;
                break;
            case 1:
                authType = GUEST;
                break;
            case 3:
                authType = JOYPLE;
                break;
            case 4:
                authType = FACEBOOK;
                break;
            case 5:
                authType = GOOGLE;
                break;
            case 6:
                authType = TWITTER;
                break;
            case 7:
                authType = NAVER;
                break;
            case 8:
                authType = GOOGLE_PLAY;
                break;
            case 9:
                authType = REFRESH_TOKEN;
                break;
            case 10:
                authType = JOIN;
                break;
            case 11:
                authType = RETRY_API;
                break;
            case 12:
                authType = CHINA_360;
                break;
            case 28:
                authType = KAKAO;
                break;
            default:
                //과연 GUEST가 default로 괜찮을까?
                authType = GUEST;
                break;
            }

            return authType;
    }
}
