/*
 * Stand-in for the MyCard payment SDK's constants (tw.com.mycard.paymentsdk.baseLib.Config): the
 * result extra of the payment screen.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static final String PaySDK_Result = "PaySDK_Result";
}
