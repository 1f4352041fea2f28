/*
 * Exposes the tracking library as static methods, so callers need no instance. Each method writes
 * a debug line through JTLog, then forwards its arguments to the shared JoypleTrackerLib instance;
 * the device getters also return its answer. Only three methods change the data on the way:
 * initialize reads the Application and Activity from UnityPlayer.currentActivity, trackerEvent
 * turns two JSON strings into maps via Utils, and setLogServer maps an integer to a server enum.
 * The log lines appear only after JTLog.enableLog, and this class keeps no state apart from its
 * tag.
 */
package com.galvano.tracker.unity;

import com.galvano.tracker.JoypleTrackerLib;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class JoypleTrackerPlugin {

	private static String TAG = "[JoypleTrackerPlugin]";

	/**
	 * UnityPlayer.currentActivity must be non-null when this runs, since both the Application and
	 * the Activity passed on are read from it.
	 */
	public static void initialize(int gameID, int marketID, int authTypeID, int gCode) {
		JTLog.d(TAG, "initialize" + " : gameID = %d, marketID = %d, authTypeID = %d, gCode = %d",
				gameID, marketID, authTypeID, gCode);
		JoypleTrackerLib.getInstance().initialize(gameID, marketID, authTypeID, gCode,
				UnityPlayer.currentActivity.getApplication(), UnityPlayer.currentActivity);
	}

	/**
	 * Takes no arguments, and nothing here records that a start was sent, so any pairing with
	 * trackerEventGamePlayEnd is left to the library.
	 */
	public static void trackerEventGamePlayStart() {
		JTLog.d(TAG, "trackerEventGamePlayStart");
		JoypleTrackerLib.getInstance().trackerEventGamePlayStart();
	}

	public static void trackerEventGamePlayEnd() {
		JTLog.d(TAG, "trackerEventGamePlayEnd");
		JoypleTrackerLib.getInstance().trackerEventGamePlayEnd();
	}

	/**
	 * info and extend are JSON object strings, and each becomes a map of top-level keys to string
	 * values; for example, info {"gold":10} reaches the library as gold mapped to "10". An empty,
	 * null or unparsable string yields a null map, which is passed on as is rather than replaced
	 * by an empty map.
	 */
	public static void trackerEvent(int logID, int logSubID, String info, String extend) {
		JTLog.d(TAG, "trackerEvent" + " : logID = %d, logSubID = %d,\n info = %s,\n extend = %s",
				logID, logSubID, info, extend);
		Map<Object, Object> infoMap = Utils.StringToMap(info);
		Map<Object, Object> extendMap = Utils.StringToMap(extend);
		JoypleTrackerLib.getInstance().trackerEvent(logID, logSubID, infoMap, extendMap);
	}

	public static void setIsDebug(boolean isDebug) {
		JTLog.d(TAG, "setIsDebug" + " : debug = %s", isDebug);
		JoypleTrackerLib.getInstance().setIsDebug(isDebug);
	}

	public static void setIsLive(boolean isLive) {
		JTLog.d(TAG, "setIsLive" + " : isLive = %s", isLive);
		JoypleTrackerLib.getInstance().setIsLive(isLive);
	}

	/**
	 * Maps the integer to a server enum: 1 selects QA and 2 selects REVIEW. Every other value,
	 * including 0 and negatives, falls through to LIVE, so setLogServer(5) logs to LIVE.
	 */
	public static void setLogServer(int serverID) {
		JTLog.d(TAG, "setLogServer" + " : serverID = %d", serverID);
		if (serverID == 1) {
			JoypleTrackerLib.getInstance().setLogServer(JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.QA);
		} else if (serverID == 2) {
			JoypleTrackerLib.getInstance().setLogServer(JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.REVIEW);
		} else {
			JoypleTrackerLib.getInstance().setLogServer(JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER.LIVE);
		}
	}

	/**
	 * The exported name keeps the spelling setGameBulidVersion, while the library method it calls
	 * is setGameBuildVersion, so renaming this method breaks callers that use the exact name.
	 */
	public static void setGameBulidVersion(String gameBulidVersion) {
		JTLog.d(TAG, "setGameBulidVersion" + " : gameBulidVersion = %s", gameBulidVersion);
		JoypleTrackerLib.getInstance().setGameBuildVersion(gameBulidVersion);
	}

	public static void setTrackerID(String trackerID) {
		JTLog.d(TAG, "setTrackerID" + " : trackerID = %s", trackerID);
		JoypleTrackerLib.getInstance().setTrackerID(trackerID);
	}

	/**
	 * All six values go to the library in the order received. The two ints are logged with %d and
	 * the four strings with %s, so a null string shows as null in the log.
	 */
	public static void trackerEventChangeUserInfo(int worldID, String gameServerID, int gameUserLevel, String authUserKey, String gameUserKey, String gameSubUserKey) {
		JTLog.d(TAG, "trackerEventChangeUserInfo"
				+ " : worldID = %d, gameServerID = %s, gameUserLevel = %d, authUserKey = %s, gameUserKey = %s, gameSubUserKey = %s"
				, worldID, gameServerID, gameUserLevel, authUserKey, gameUserKey, gameSubUserKey);
		JoypleTrackerLib.getInstance().trackerEventChangeUserInfo(worldID, gameServerID, gameUserLevel, authUserKey, gameUserKey, gameSubUserKey);
	}

	/**
	 * The funnel methods from here through trackerEventFunnelTutorialEnd take no arguments and
	 * only log and forward; this class does not check any expected order of start and end steps.
	 */
	public static void trackerEventFunnelInstallGame() {
		JTLog.d(TAG, "trackerEventFunnelInstallGame");
		JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();
	}

	public static void trackerEventFunnelInitializeStart() {
		JTLog.d(TAG, "trackerEventFunnelInitializeStart");
		JoypleTrackerLib.getInstance().trackerEventFunnelInitializeStart();
	}

	public static void trackerEventFunnelDownloadStart() {
		JTLog.d(TAG, "trackerEventFunnelDownloadStart");
		JoypleTrackerLib.getInstance().trackerEventFunnelDownloadStart();
	}

	public static void trackerEventFunnelDownloadEnd() {
		JTLog.d(TAG, "trackerEventFunnelDownloadEnd");
		JoypleTrackerLib.getInstance().trackerEventFunnelDownloadEnd();
	}

	public static void trackerEventFunnelInitializeEnd() {
		JTLog.d(TAG, "trackerEventFunnelInitializeEnd");
		JoypleTrackerLib.getInstance().trackerEventFunnelInitializeEnd();
	}

	public static void trackerEventFunnelPolicyStart() {
		JTLog.d(TAG, "trackerEventFunnelPolicyStart");
		JoypleTrackerLib.getInstance().trackerEventFunnelPolicyStart();
	}

	public static void trackerEventFunnelPolicyEnd() {
		JTLog.d(TAG, "trackerEventFunnelPolicyEnd");
		JoypleTrackerLib.getInstance().trackerEventFunnelPolicyEnd();
	}

	public static void trackerEventFunnelAuthStart() {
		JTLog.d(TAG, "trackerEventFunnelAuthStart");
		JoypleTrackerLib.getInstance().trackerEventFunnelAuthStart();
	}

	public static void trackerEventFunnelAuthEnd() {
		JTLog.d(TAG, "trackerEventFunnelAuthEnd");
		JoypleTrackerLib.getInstance().trackerEventFunnelAuthEnd();
	}

	public static void trackerEventFunnelInGame() {
		JTLog.d(TAG, "trackerEventFunnelInGame");
		JoypleTrackerLib.getInstance().trackerEventFunnelInGame();
	}

	public static void trackerEventFunnelTutorialStart() {
		JTLog.d(TAG, "trackerEventFunnelTutorialStart");
		JoypleTrackerLib.getInstance().trackerEventFunnelTutorialStart();
	}

	public static void trackerEventFunnelTutorialEnd() {
		JTLog.d(TAG, "trackerEventFunnelTutorialEnd");
		JoypleTrackerLib.getInstance().trackerEventFunnelTutorialEnd();
	}

	/**
	 * event_id is an int but is logged with %s, which still prints it in decimal; for example, 7
	 * appears as 7.
	 */
	public static void trackerEventFunnelKpi(int event_id, String event_name) {
		JTLog.d(TAG, "trackerEventFunnelKpi" + ": event_id = %s, event_name = %s", event_id, event_name);
		JoypleTrackerLib.getInstance().trackerEventFunnelKpi(event_id, event_name);
	}

	/**
	 * price is forwarded unchanged; only the log line rounds it to six decimals through %f, so 1.5
	 * appears as 1.500000, and a very small fraction may look like zero.
	 */
	public static void trackerEventPay(int pgID, String currencyCode, String productCode, String productName, double price, String orderID, String productMainCategoryName, String productSubCategoryName) {
		JTLog.d(TAG, "trackerEventPay" + ": pgID = %d, currencyCode = %s, productCode = %s, productName = %s,price = %f, orderID = %s, productMainCategoryName = %s, productSubCategoryName = %s", pgID, currencyCode, productCode, productName, price, orderID, productMainCategoryName, productSubCategoryName);
		JoypleTrackerLib.getInstance().trackerEventPay(pgID, currencyCode, productCode, productName, price, orderID, productMainCategoryName, productSubCategoryName);
	}

	/**
	 * Forwards the eight values in the order received. The change amount is an int, so fractional
	 * amounts cannot be expressed through this entry point.
	 */
	public static void trackerEventGoods(int actionID, String actionName, int gameMoneyId, String gameMoneyName, int gameMoneyChangeValue, String gameMoneyCategory, String actionMainCategoryName, String actionSubCategoryName) {
		JTLog.d(TAG, "trackerEventGoods" + ": actionID = %d, actionName = %s, gameMoneyId = %d, gameMoneyName = %s,gameMoneyChangeValue = %d, gameMoneyCategory = %s, actionMainCategoryName = %s, actionSubCategoryName = %s", 
				actionID, actionName, gameMoneyId, gameMoneyName, gameMoneyChangeValue, gameMoneyCategory, actionMainCategoryName, actionSubCategoryName);
		JoypleTrackerLib.getInstance().trackerEventGoods(actionID, actionName, gameMoneyId, gameMoneyName, gameMoneyChangeValue, gameMoneyCategory, actionMainCategoryName, actionSubCategoryName);
	}

	/**
	 * contentSuccess, contentScore and contentPlayTime are plain ints forwarded as given; no range
	 * or unit is checked here.
	 */
	public static void trackerEventContents(int contentID, String contentName, int contentSuccess, int contentScore, int contentPlayTime, String contentMainCategoryName, String contentSubCategoryName) {
		JTLog.d(TAG, "trackerEventContents" + ": contentID = %d, contentName = %s, contentSuccess = %d, contentScore = %d,contentPlayTime = %d, contentMainCategoryName = %s, contentSubCategoryName = %s", 
				contentID, contentName, contentSuccess, contentScore, contentPlayTime, contentMainCategoryName, contentSubCategoryName);
		JoypleTrackerLib.getInstance().trackerEventContents(contentID, contentName, contentSuccess, contentScore, contentPlayTime, contentMainCategoryName, contentSubCategoryName);
	}

	public static void trackerEventLevelUp(int gameLevel) {
		JTLog.d(TAG, "trackerEventLevelUp" + ": gameLevel = %d", gameLevel);
		JoypleTrackerLib.getInstance().trackerEventLevelUp(gameLevel);
	}

	/**
	 * Takes nine values, the most of any method here, and forwards them all in the same order; a
	 * swapped pair of same-typed strings would compile and log without any error.
	 */
	public static void trackerEventItem(int actionID, String actionName, int itemID, String itemName, int itemChangeValue, String actionMainCategoryName, String actionSubCategoryName, String itemMainCategoryName, String itemSubCategoryName) {
		JTLog.d(TAG, "trackerEventItem" + ": actionID = %d, actionName = %s, itemID = %d, itemName = %s, itemChangeValue = %d, actionMainCategoryName = %s, actionSubCategoryName = %s, itemMainCategoryName = %s, itemSubCategoryName = %s", 
				actionID, actionName, itemID, itemName, itemChangeValue, actionMainCategoryName, actionSubCategoryName, itemMainCategoryName, itemSubCategoryName);
		JoypleTrackerLib.getInstance().trackerEventItem(actionID, actionName, itemID, itemName, itemChangeValue, actionMainCategoryName, actionSubCategoryName, itemMainCategoryName, itemSubCategoryName);
	}

	/**
	 * This is a separate call from trackerEventFunnelInGame; each forwards to its own library
	 * method.
	 */
	public static void trackerEventInGame() {
		JTLog.d(TAG, "trackerEventInGame");
		JoypleTrackerLib.getInstance().trackerEventInGame();
	}

	public static void trackerEventLogout() {
		JTLog.d(TAG, "trackerEventLogout");
		JoypleTrackerLib.getInstance().trackerEventLogout();
	}

	/**
	 * The four getters log only the call, not the returned value, and pass the library's string
	 * back unchanged, null included.
	 */
	public static String getDeviceOsVersion() {
		JTLog.d(TAG, "getDeviceOsVersion");
		return JoypleTrackerLib.getInstance().getDeviceOsVersion();
	}

	public static String getDeviceModel() {
		JTLog.d(TAG, "getDeviceModel");
		return JoypleTrackerLib.getInstance().getDeviceModel();
	}

	public static String getDeviceUDID() {
		JTLog.d(TAG, "getDeviceUDID");
		return JoypleTrackerLib.getInstance().getDeviceUDID();
	}

	public static String getDeviceADID() {
		JTLog.d(TAG, "getDeviceADID");
		return JoypleTrackerLib.getInstance().getDeviceADID();
	}
}
