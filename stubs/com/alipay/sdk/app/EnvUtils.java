/*
 * Stand-in for Alipay's environment switch (com.alipay.sdk.app.EnvUtils), the member
 * AlipayIabService calls: which Alipay environment payments go to. The stand-in pays nothing in
 * either.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    /**
     * The value is only stored here; in Alipay's SDK it switches payments to the sandbox gateway.
     */
    public static void setEnv(EnvEnum value) {
        env = value;
    }
}
