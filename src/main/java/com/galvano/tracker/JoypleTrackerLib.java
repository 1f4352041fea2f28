/*
 * Collects game analytics events, turns each one into a one-log JSON batch with a shared block of
 * common fields, and posts it over HTTPS to a live or QA collector, caching it on the device when
 * no network is active. A single eager instance holds the settings. initialize() stores game and
 * device fields in JoypleTrackerProperties, starts a looper thread whose handler counts play
 * seconds, registers activity lifecycle callbacks and sends an init request. The public tracker
 * methods fill a map of short keys, and trackerEvent picks a builder by log and sub id, adds the
 * common block, then sends, drops or caches the log. The tick loop and the lifecycle callbacks
 * send heartbeat access logs with elapsed seconds and replay cached logs through retryRequestLogs.
 */
package com.galvano.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvano.tracker.cache.CacheData;
import com.galvano.tracker.cache.CacheManager;
import com.galvano.tracker.model.JoypleTrackerAccessType;
import com.galvano.tracker.model.JoypleTrackerAuthType;
import com.galvano.tracker.model.JoypleTrackerDWLogSubID;
import com.galvano.tracker.model.JoypleTrackerJTLogSubID;
import com.galvano.tracker.model.JoypleTrackerLogID;
import com.galvano.tracker.model.JoypleTrackerMarket;
import com.galvano.tracker.model.JoypleTrackerOS;
import com.galvano.tracker.net.InitRequestHttpsAsyncTask;
import com.galvano.tracker.net.RequestHttpsAsyncTask;
import com.galvano.tracker.net.SSLConnect;
import com.galvano.tracker.utils.DeviceInfoUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection")
public class JoypleTrackerLib {

	/**
	 * Static, so one value covers every caller; when true, the verbose Log.i lines across the
	 * class are written, full log payloads included. setIsDebug sets it.
	 */
	public static boolean isVisibleLog = false;
	/**
	 * Chooses between the live and QA collector URIs for events, cache replays and the init
	 * request; setLogServer sets it, and a change takes effect from the next send.
	 */
	private boolean isLiveServer = true;
	/**
	 * When true and mainActivity is set, missing or invalid fields each raise their own dialog;
	 * only the QA choice in setLogServer turns it on.
	 */
	private boolean isAlert = false;

	/**
	 * Gate for every network send: when false, events reached while online are neither sent nor
	 * cached, and retryRequestLogs returns at once.
	 */
	private boolean isCollectAllEvent = false;
	/**
	 * Together with isCollectAllEvent, this gates the play timer; when false, heartbeat access
	 * logs are skipped just before sending.
	 */
	private boolean isCollectFiveMinEvent = false;
	private boolean isInitAPIRequesting = false;

	/**
	 * Eager singleton created when the class loads; the constructor is private, so getInstance()
	 * is the only way to reach it.
	 */
	private static JoypleTrackerLib instance = new JoypleTrackerLib();
	/**
	 * Static and set only by initialize() when an activity is given; while it is null,
	 * trackerEvent logs a line and returns without sending or caching.
	 */
	private static Application mApplication;
	/**
	 * Advertising id written by the background task. It stays null until that task finishes, and
	 * initialize() clears it when Play services are unavailable, so early events carry no c16.
	 */
	private String androidAdID;

	/**
	 * Payment cache lifetime: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, checked against a
	 * cached log's age in retryCachedLogs.
	 */
	private static final long MAX_PAY_CACHE_TIME_MILLISEC = 1000 * 60 * 60 * 24;
	/**
	 * Lifetime for every other cached log: 1000 × 60 × 15 = 900,000 ms, fifteen minutes.
	 */
	private static final long MAX_OTHER_CACHE_TIME_MILLISEC = 1000 * 60 * 15;
	/**
	 * Printed to the log by every initialize() call that has an activity.
	 */
	private static final String JOYPLE_TRACKER_VERSION_CODE = "1.5.0";
	private static final String JOYPLE_TRACKER_LIVE_SERVER_URI = "https://log-api.tracker.example/collect/v1/logs";
	private static final String JOYPLE_TRACKER_LIVE_LOG_INIT_URI = "https://log-api.tracker.example/collect/init";
	private static final String JOYPLE_TRACKER_QA_SERVER_URI = "https://log-api-qa.tracker.example/collect/v1/logs";
	private static final String JOYPLE_TRACKER_QA_LOG_INIT_URI = "https://log-api-qa.tracker.example/collect/init";
	/**
	 * Number of one-second ticks between periodic heartbeats: 300 ticks of 1000 ms make five
	 * minutes, and that heartbeat is sent with a2 = 300.
	 */
	private static final int INTERVAL_TIME_SEC = 300;

	/**
	 * Guards lifecycle callback registration so repeated initialize() calls register only once; it
	 * is set back to true when the main activity is destroyed and the callbacks are removed.
	 */
	private boolean isAppStartRequest = true;

	/**
	 * Used to check Play services, to host alert dialogs and to supply its class name; it is
	 * static, so it lives as long as the class.
	 */
	private static Activity mainActivity;
	/**
	 * Local class name of the main activity; the lifecycle callbacks act only for activities whose
	 * name equals it.
	 */
	private static String mainActivityName;

	/**
	 * Volatile because timeThread writes it while initialize()'s wait loop on another thread reads
	 * it.
	 */
	private volatile Handler mFiveMinTimerHandler;
	/**
	 * True while a play session is being timed. It stays true across a pause so that a resume
	 * knows to restart the ticks, and only trackerAccessEnd clears it, or
	 * callHeartbeatEventAndStartTimer when collection has been switched off.
	 */
	private boolean isTimerEventStart = false;
	/**
	 * Seconds counted since the last heartbeat that reported them; each such heartbeat resets it
	 * to 0.
	 */
	private int accessTimeSec = 0;
	/**
	 * This thread owns its own Looper, so mFiveMinTimerHandler runs its ticks off the main thread.
	 * The handler is null until this thread has started and run Looper.prepare(), so initialize()
	 * waits for it after starting the thread.
	 */
	private Thread timeThread = new Thread(new Runnable() {
		// Handler() without arguments binds to the current thread's Looper, so prepare() must come
		// first; loop() then keeps this thread busy processing ticks.
		public void run() {
			Looper.prepare();
			mFiveMinTimerHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The loop runs every second even when no session is being timed; seconds only
					// count while isTimerEventStart is true.
					if(isTimerEventStart) accessTimeSec++;
					// Example: after 300 counted ticks the heartbeat reports a2 = 300, cached logs
					// are replayed, and counting starts again from 0.
					if(isTimerEventStart && (accessTimeSec == INTERVAL_TIME_SEC)) {
						Map<Object, Object> info = new HashMap<Object, Object>();
						info.put("a1", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
						info.put("a2", INTERVAL_TIME_SEC);
						// Called through the outer instance on the timer thread, so this heartbeat
						// is built and sent off the main thread.
						JoypleTrackerLib.this.trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
						retryRequestLogs();
						accessTimeSec = 0;
					}
					if(isVisibleLog) Log.i("JoypleTracker", "ACCESS TIMER::" + accessTimeSec);
					// Each tick posts the next one 1000 ms later, so the chain runs until
					// removeMessages(0) clears the pending message. A second sendEmptyMessage(0)
					// while the chain runs would start a second chain and count twice as fast.
					mFiveMinTimerHandler.sendEmptyMessageDelayed(0, 1000);
				}
			};
			Looper.loop();
		}
	});

	/**
	 * QA sends to the QA URIs with alert dialogs, REVIEW sends to the QA URIs without dialogs, and
	 * LIVE sends to the live URIs.
	 */
	public enum JOYPLE_TRACKER_LOG_SERVER {
		QA,
		REVIEW,
		LIVE
	}

	private JoypleTrackerLib() {}

	/**
	 * Returns the one shared instance.
	 */
	public static JoypleTrackerLib getInstance() {
		return instance;
	}

	/**
	 * Needs a non-null activity; with null, only the timer thread is started and a line is logged,
	 * so mApplication stays as an earlier call left it and events are neither sent nor cached
	 * until it is set.
	 */
	public void initialize(int game_id, int market_id, int auth_type_id, int gcode, Application application, Activity activity) {
		// Starts the thread only on the first call, since a started thread can't be started again.
		if(timeThread.getState() == Thread.State.NEW) timeThread.start();
		while(mFiveMinTimerHandler == null) Thread.yield();
		mainActivity = activity;
		if(mainActivity != null) {
			// getLocalClassName() gives the name relative to the package; the lifecycle callbacks
			// compare against this exact value.
			mainActivityName = mainActivity.getLocalClassName();
			Log.i("JoypleTracker", "JOYPLE_TRACKER_VERSION_CODE = " + JOYPLE_TRACKER_VERSION_CODE);
			Log.i("JoypleTracker", "JoypleTracker Initialize");
			if(isVisibleLog) Log.i("JoypleTracker", "initialize::game_id=" + game_id + ", market_id=" + market_id + ", auth_type_id=" + auth_type_id + ", gcode=" + gcode + ", context=" + application.getBaseContext() + ", mainActivityName=" + mainActivityName);

			mApplication = application;
			// Registration happens once per main activity lifetime; onActivityDestroyed for the
			// main activity unregisters the callbacks and sets the flag back.
			if(isAppStartRequest) {
				mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
				isAppStartRequest = false;
			}

			// Store the parameters in Common Info.
			JoypleTrackerProperties.getInstance().set("c1", game_id);
			// Market and auth type go through the model enums' valueOf, so the stored value is
			// what the enum's own getter returns rather than the raw argument.
			JoypleTrackerProperties.getInstance().set("c6", JoypleTrackerMarket.valueOf(market_id).getMarketID());
			JoypleTrackerProperties.getInstance().set("c9", JoypleTrackerAuthType.valueOf(auth_type_id).getAuthTypeID());
			JoypleTrackerProperties.getInstance().set("c3", gcode);
			// The device id from DeviceInfoUtils, sent as c12 in every log's common block.
			JoypleTrackerProperties.getInstance().set("c12", DeviceInfoUtils.getAndroidID(mApplication.getBaseContext()));

			// The advertising id is fetched, off the main thread, by
			// GoogleAdvertisingInfoAsyncTask only when Play services report SUCCESS.
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mainActivity);
			if(resultCode == ConnectionResult.SUCCESS){
				GoogleAdvertisingInfoAsyncTask googleAdvertisingInfoAsyncTask = new GoogleAdvertisingInfoAsyncTask(mApplication.getBaseContext());
				googleAdvertisingInfoAsyncTask.execute();
			} else {
				// Clears any id left from an earlier initialize() call.
				getInstance().androidAdID = null;
			}
			// The cache gets the base context here, before the init request and before the flow
			// stores or reads any cached logs.
			CacheManager.getInstance().init(mApplication.getBaseContext());
			// Every initialize() turns both collection flags on and clears the init-request flag,
			// which overrides any earlier setIsAllCollect or setIsFiveMinCollect call, until the
			// collector's init answer sets them.
			setIsInitAPIRequesting(false);
			setIsAllCollect(true);
			setIsFiveMinCollect(true);
			// The init request reads isLiveServer now, so setLogServer has to be called before
			// initialize() for the init request to go to the QA URI.
			trackerServerInit(game_id, gcode);
		} else {
			Log.i("JoypleTracker", "Game mainActivity is NULL");
		}
	}

	/**
	 * Needs mainActivity to be non-null: the dialog is posted to mainActivity's UI thread but
	 * built on the given activity. Each call opens its own non-cancelable dialog, so several
	 * failed checks stack several dialogs.
	 */
	public void alert(final Activity activity, final String message) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public  void run() {
				new AlertDialog.Builder(activity)
						.setTitle("JoypleTracker")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.setCancelable(false)
						.create()
						.show();
			}
		});
	}

	/**
	 * Stores the build version as c4, and logs it even when isVisibleLog is false.
	 */
	public void setGameBuildVersion(String game_build_version) {
		Log.i("JoypleTracker", "setGameBuildVersion:" + game_build_version);
		JoypleTrackerProperties.getInstance().set("c4", game_build_version);
	}

	/**
	 * Stored as c14; the common block sends it as text, or as JSON null when it was never set.
	 */
	public void setTrackerID(String tracker_id) {
		if(isVisibleLog) Log.i("JoypleTracker", "setTrackerID:" + tracker_id);
		JoypleTrackerProperties.getInstance().set("c14", tracker_id);
	}

	public void setIsDebug(boolean isDebug) {
		isVisibleLog = isDebug;
	}

	/**
	 * Whatever is passed, this ends with the live server selected and alert dialogs off.
	 */
	@Deprecated
	public void setIsLive(boolean isLive) {
		this.isLiveServer = isLive;
		isLiveServer = true;
		isAlert = false;
	}

	/**
	 * A null argument matches no case and falls into the final branch, which selects the live
	 * server with alerts off, the same as LIVE.
	 */
	public void setLogServer(JOYPLE_TRACKER_LOG_SERVER server) {
		if(server == JOYPLE_TRACKER_LOG_SERVER.QA) {
			isLiveServer = false;
			isAlert = true;
		} else if(server == JOYPLE_TRACKER_LOG_SERVER.REVIEW) {
			isLiveServer = false;
			isAlert = false;
		} else if(server == JOYPLE_TRACKER_LOG_SERVER.LIVE) {
			isLiveServer = true;
			isAlert = false;
		} else {
			isLiveServer = true;
			isAlert = false;
		}
		if(isVisibleLog) {
			Log.i("JoypleTracker", "isLiveServer : " + isLiveServer);
			Log.i("JoypleTracker", "isAlert : " + isAlert);
		}
	}

	/**
	 * Reports the URI choice: true after LIVE and after the deprecated setIsLive, false after QA
	 * or REVIEW.
	 */
	public boolean getIsLive(){
		return this.isLiveServer;
	}

	/**
	 * initialize() calls this with true, overwriting any earlier value.
	 */
	public void setIsAllCollect(boolean isAllCollect) {
		this.isCollectAllEvent = isAllCollect;
	}

	public void setIsFiveMinCollect(boolean isFiveMinCollect) {
		this.isCollectFiveMinEvent = isFiveMinCollect;
	}

	public void setIsInitAPIRequesting(boolean isInitAPIRequest) {
		this.isInitAPIRequesting = isInitAPIRequest;
	}

	public Application getApplication() {
		return  mApplication;
	}

	/**
	 * Kept in a field so the same object can later be passed to
	 * unregisterActivityLifecycleCallbacks.
	 */
	@SuppressLint("NewApi")
	Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =  new Application.ActivityLifecycleCallbacks() {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Log.i("JoypleTracker", "onActivityCreated");
		}

		@Override
		public void onActivityStarted(Activity activity) {
			Log.i("JoypleTracker", "onActivityStarted");
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Log.i("JoypleTracker", "onActivityResumed");
			// Only the main activity's resume resumes the session; the app's other activities are
			// ignored.
			if(activity.getLocalClassName().equals(mainActivityName)) {
				appStateForeground();
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Log.i("JoypleTracker", "onActivityPaused");
			// Pausing the main activity reports the seconds played so far and stops the ticks, but
			// keeps isTimerEventStart true so the next resume restarts them. Example: a pause
			// after 137 counted seconds sends a2 = 137 and resets the count.
			if(activity.getLocalClassName().equals(mainActivityName)) {
				stopTimerAndCallHeartbeatEvent();
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			Log.i("JoypleTracker", "onActivityStopped");
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			Log.i("JoypleTracker", "onActivitySaveInstanceState");
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			Log.i("JoypleTracker", "onActivityDestroyed");
			// Destroying the main activity sends the last heartbeat, removes these callbacks and
			// lets a later initialize() register them again; isTimerEventStart is left as it is.
			if(activity.getLocalClassName().equals(mainActivityName)) {
				stopTimerAndCallHeartbeatEvent();
				mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
				isAppStartRequest = true;
			}
		}

	};

	// # 1. ACCESS Event Method
	private void trackerAccessStart() {
		// A zero-length heartbeat goes out first, and trackerEvent drops it when five-minute
		// collection is off. The ticks start only when both collect flags are on and no session is
		// being timed, so a second play start does not begin a second tick chain; the cache is
		// replayed just before.
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("a1", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());	// a1 - getAccessTypeID
		info.put("a2", 0);	// a2 - gameActivityTime
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
		if(isCollectAllEvent && isCollectFiveMinEvent && !isTimerEventStart) {
			retryRequestLogs();
			isTimerEventStart = true;
			mFiveMinTimerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Does nothing when either collect flag is off, leaving the timer state untouched. Otherwise
	 * it stops the ticks, reports the seconds counted since the last heartbeat if a session was
	 * running, and ends the session.
	 */
	private void trackerAccessEnd() {
		if(isCollectAllEvent && isCollectFiveMinEvent) {
			if(isTimerEventStart) {
				mFiveMinTimerHandler.removeMessages(0);
				Map<Object, Object> info = new HashMap<Object, Object>();
				info.put("a1", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());	// a1 - getAccessTypeID
				info.put("a2", accessTimeSec);	// a2 - gameActivityTime
				trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
			}

			isTimerEventStart = false;
			if(isVisibleLog) Log.i("JoypleTracker", "PlayEnd::accessTimeSec=" + accessTimeSec);
			accessTimeSec = 0;
		}
	}

	/**
	 * Stops the tick chain and reports the seconds counted so far without ending the session:
	 * isTimerEventStart stays true. Does nothing when no session is being timed.
	 */
	private void stopTimerAndCallHeartbeatEvent() {
		if(isTimerEventStart) {
			mFiveMinTimerHandler.removeMessages(0);
			Map<Object, Object> info = new HashMap<Object, Object>();
			info.put("a1", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());	// a1 - getAccessTypeID
			info.put("a2", accessTimeSec);	// a2 - gameActivityTime
			trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);

			accessTimeSec = 0;
		}
	}

	/**
	 * Acts only inside a timed session: it sends a heartbeat with a2 = 0, then restarts the ticks
	 * if both collect flags are still on. If either flag is off, isTimerEventStart stays false and
	 * the session ends. Pending tick messages have to be gone before this, as they are after
	 * stopTimerAndCallHeartbeatEvent, or two chains run.
	 */
	private void callHeartbeatEventAndStartTimer() {
		if(isTimerEventStart) {
			Map<Object, Object> info = new HashMap<Object, Object>();
			info.put("a1", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());	// a1 - getAccessTypeID
			info.put("a2", 0);	// a2 - gameActivityTime
			trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
			// Clearing the flag makes the check below depend only on the two collect flags.
			isTimerEventStart = false;

			if(isCollectAllEvent && isCollectFiveMinEvent && !isTimerEventStart) {
				isTimerEventStart = true;
				mFiveMinTimerHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Coming back to the foreground during a session sends the cached logs, then a zero-length
	 * heartbeat, and starts the tick loop again.
	 */
	private void appStateForeground() {
		Log.i("JoypleTracker", "appStateForeground");
		// Runs only for a session timed while collection is on; the cache replay comes before the
		// restart heartbeat.
		if(isTimerEventStart && isCollectAllEvent && isCollectFiveMinEvent) {
			retryRequestLogs();
			callHeartbeatEventAndStartTimer();
		}
	}

	// # 2. FUNNEL Event Methods
	public void trackerEventFunnelInstallGame() {
		// Each fixed funnel method sends one FUNNEL log with a preset id given as text and a name;
		// getFunnelJSONObject parses the id, so "1000" goes out as the number 1000.
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "1000");	// f1 - event_id
		info.put("f2", "install game");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelInitializeStart() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "2000");	// f1 - event_id
		info.put("f2", "initialize start");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelDownloadStart() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "2100");	// f1 - event_id
		info.put("f2", "download start");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelDownloadEnd() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "2200");	// f1 - event_id
		info.put("f2", "download end");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelInitializeEnd() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "3000");	// f1 - event_id
		info.put("f2", "initialize end");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelPolicyStart() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "3700");	// f1 - event_id
		info.put("f2", "policy start");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelPolicyEnd() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "3800");	// f1 - event_id
		info.put("f2", "policy end");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelAuthStart() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "3900");	// f1 - event_id
		info.put("f2", "auth start");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelAuthEnd() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "4000");	// f1 - event_id
		info.put("f2", "auth end");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelInGame() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "4500");	// f1 - event_id
		info.put("f2", "access");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelTutorialStart() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "5000");	// f1 - event_id
		info.put("f2", "tutorial start");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelTutorialEnd() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "6000");	// f1 - event_id
		info.put("f2", "tutorial end");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	public void trackerEventFunnelPay() {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", "8000");	// f1 - event_id
		info.put("f2", "pay");	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}
	/**
	 * The caller picks the funnel id and name; event_name must not be null, since the builder
	 * calls toString() on it.
	 */
	public void trackerEventFunnelKpi(int event_id, String event_name) {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("f1", event_id);	// f1 - event_id
		info.put("f2", event_name);	// f2 - event_name
		trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), info);
	}

	// # 3. CHANGE USER INFO Methods
	public void trackerEventChangeUserInfo(int worldID, String gameServerID, int gameUserLevel, String authUserKey, String gameUserKey, String gameSubUserKey) {
		// Order matters: the seconds played so far are reported under the old user fields, then
		// the fields change, then a zero-length heartbeat under the new fields restarts the ticks.
		Log.i("JoypleTracker", "trackerEventChangeUserInfo");
		stopTimerAndCallHeartbeatEvent();

		// c2 and c15 are turned back into ints with Integer.parseInt in getCommonInfoJSONObject.
		JoypleTrackerProperties.getInstance().set("c2", worldID);
		// A null server id is stored as JSONObject.NULL so that it is sent as JSON null; the other
		// values are passed as given.
		if(gameServerID == null) {
			JoypleTrackerProperties.getInstance().set("c5", JSONObject.NULL);
		} else {
			JoypleTrackerProperties.getInstance().set("c5", gameServerID);
		}
		JoypleTrackerProperties.getInstance().set("c15", gameUserLevel);
		JoypleTrackerProperties.getInstance().set("c10", authUserKey);
		JoypleTrackerProperties.getInstance().set("c11", gameUserKey);
		JoypleTrackerProperties.getInstance().set("c18", gameSubUserKey);

		callHeartbeatEventAndStartTimer();
	}

	// # 4. PAYMENT Event Methods
	public void trackerEventPay(int pgID, String currencyCode, String productCode, String productName, double price, String orderID, String productMainCategoryName, String productSubCategoryName) {
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("p4", productMainCategoryName);	// p4 - Product main category name
		info.put("p3", productSubCategoryName);	// p3 - Product sub category name
		info.put("p1", productCode);	// p1 - Product code
		info.put("p5", currencyCode);	// p5 - Currency code
		// A PG id of zero or less is replaced with 1, and a negative price is clamped to 0.
		info.put("p8", (pgID <= 0)? 1 : pgID);	// p8 - PG id
		info.put("p7", orderID);	// p7 - Order id
		// Example: a price of -3.5 becomes the Integer 0, which the builder parses back with
		// Double.parseDouble to give 0.0.
		info.put("p6", (price <= 0)? 0 : price);	// p6 - Price
		info.put("p2", productName);	// p2 - Product name
		getInstance().trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.PAYMENT.getLogSubID(), info);
	}

	// # 5. GOODS Event Methods
	public void trackerEventGoods(int actionID, String actionName, int gameMoneyId, String gameMoneyName, int gameMoneyChangeValue, String gameMoneyCategory, String actionMainCategoryName, String actionSubCategoryName) {
		// Ids and the change value are clamped at 0 on the way in, so a change of -50, for
		// instance, is sent as 0. actionName and gameMoneyName must not be null, since the builder
		// calls toString() on them.
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("g4", actionMainCategoryName);	// g4 - Action main category name
		info.put("g3", actionSubCategoryName);	// g3 - Action sub category name
		info.put("g1", (actionID <= 0)? 0 : actionID);	// g1 - Action id
		info.put("g5", (gameMoneyId <= 0)? 0 : gameMoneyId);	// g5 - Game money id
		info.put("g7", gameMoneyCategory);	// g7 - Game money category
		info.put("g6", gameMoneyName);	// g6 - Game money name
		info.put("g8", (gameMoneyChangeValue <= 0)? 0 : gameMoneyChangeValue);	// g8 - Game money change value
		info.put("g2", actionName);	// g2 - Action name
		getInstance().trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.GOODS.getLogSubID(), info);
	}

	// # 6. CONTENTS Event Methods
	public void trackerEventContents(int contentID, String contentName, int contentSuccess, int contentScore, int contentPlayTime, String contentMainCategoryName, String contentSubCategoryName) {
		// Numbers below 0 are sent as 0, and contentName must not be null. The content keys c1 to
		// c7 belong to this map only and are separate from the common c-keys in
		// JoypleTrackerProperties.
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("c4", contentMainCategoryName);	// c4 - Content main category name
		info.put("c3", contentSubCategoryName);	// c3 - Content sub category name
		info.put("c1", (contentID <= 0)? 0 : contentID);	// c1 - Content id
		info.put("c5", (contentSuccess <= 0)? 0 : contentSuccess);	// c5 - Content success
		info.put("c6", (contentScore <= 0)? 0 : contentScore);	// c6 - Content score
		info.put("c7", (contentPlayTime <= 0)? 0 : contentPlayTime);	// c7 - Content play time
		info.put("c2", contentName);	// c2 - Content name
		getInstance().trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.CONTENTS.getLogSubID(), info);
	}

	// # 7. LEVELUP Event Methods
	public void trackerEventLevelUp(int gameLevel) {
		// The stored level is updated first so that the LEVELUP log's common block already carries
		// it; the log itself has no game block.
		JoypleTrackerProperties.getInstance().set("c15", gameLevel);
		getInstance().trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.LEVELUP.getLogSubID(), null);
	}

	// # 8. ITEM Event Methods
	public void trackerEventItem(int actionID, String actionName, int itemID, String itemName, int itemChangeValue, String actionMainCategoryName, String actionSubCategoryName, String itemMainCategoryName, String itemSubCategoryName) {
		// Action and item ids and the change value are clamped at 0; actionName and itemName must
		// not be null, while the four category names may be.
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("i4", actionMainCategoryName);	// i4 - Action main category name
		info.put("i3", actionSubCategoryName);	// i3 - Action sub category name
		info.put("i2", actionName);	// i2 Action name
		info.put("i1", (actionID <= 0)? 0 : actionID);	// i1 - Action id
		info.put("i8", itemMainCategoryName);	// i8 - Item main category name
		info.put("i7", itemSubCategoryName);	// i7 - Item sub category name
		info.put("i5", (itemID <= 0)? 0 : itemID);	// i5 - Item ID
		info.put("i9", (itemChangeValue <= 0)? 0 : itemChangeValue);	// i9 - Item change value
		info.put("i6", itemName);	// i6 - Item name
		getInstance().trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ITEM.getLogSubID(), info);
	}

	// # 9. INGAME Event Methods - Heartbeat, Login, Logout, Play Start, Play End
	public void trackerEventInGame() {
		// A LOGIN access log. getAccessJSONObject always sends a2 = 0 for this type, and the log
		// is sent even when five-minute collection is off, since only heartbeats are filtered.
		Map<Object, Object> info = new HashMap<Object, Object>();
		info.put("a1", JoypleTrackerAccessType.LOGIN.getAccessTypeID());	// a1 - getAccessTypeID
		info.put("a2", 0);	// a2 - gameActivityTime
		getInstance().trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), info);
	}

	public void trackerEventLogout() {
		// Play end is reported while the user fields are still set; the fields are cleared
		// afterwards so that later logs carry none.
		trackerEventGamePlayEnd();
		JoypleTrackerProperties.getInstance().set("c2", null);
		JoypleTrackerProperties.getInstance().set("c5", null);
		JoypleTrackerProperties.getInstance().set("c15", null);
		JoypleTrackerProperties.getInstance().set("c10", null);
		JoypleTrackerProperties.getInstance().set("c11", null);
		JoypleTrackerProperties.getInstance().set("c18", null);
	}

	public void trackerEventGamePlayStart() {
		Log.i("JoypleTracker", "JoypleTracker PlayStart");
		// The checks run only when alerts are on; trackerAccessStart sends the log whatever the
		// checks find.
		if(isAlert && (mainActivity != null)) {
			if(JoypleTrackerProperties.getInstance().getObject("c1") == null || JoypleTrackerProperties.getInstance().getInt("c1", 0) <= 0) {
				alert(mainActivity, "GAME_ID 정보가 없거나 잘못 설정했습니다. 초기화 메서드를 호출 해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c3") == null || JoypleTrackerProperties.getInstance().getInt("c3", 0) <= 0) {
				alert(mainActivity, "GCODE 정보가 없거나 잘못 설정했습니다. 초기화 메서드를 호출 해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c2") == null || JoypleTrackerProperties.getInstance().getInt("c2", 0) <= 0) {
				alert(mainActivity, "월드 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c5") == null) {
				alert(mainActivity, "서버 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c15") == null || JoypleTrackerProperties.getInstance().getInt("c15", 0) <= 0) {
				alert(mainActivity, "유저 대표 레벨 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c10") == null) {
				alert(mainActivity, "인증 고유키 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c11") == null) {
				alert(mainActivity, "게임 유저 고유키 1 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c18") == null) {
				alert(mainActivity, "게임 유저 고유키 2 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
			}
		}

		trackerAccessStart();
	}

	public void trackerEventGamePlayEnd() {
		Log.i("JoypleTracker", "JoypleTracker PlayEnd");
		// Only ends the timed session; the user fields stay set.
		trackerAccessEnd();
	}

	// Basic trackerEvent Method
	public void trackerEvent(int log_id, int log_sub_id, Map<Object, Object> info) {
		trackerEvent(log_id, log_sub_id, info, null);
	}

	// Extend trackerEvent Method
	public void trackerEvent(int log_id, int log_sub_id, Map<Object, Object> info, Map<Object, Object> desc_info) {
		if(isAlert && (mainActivity != null)) {
			if(log_id <= 0) alert(mainActivity, "logid 정보가 없습니다.");
			if(log_sub_id <= 0) alert(mainActivity, "subid 정보가 없습니다.");

			if(JoypleTrackerProperties.getInstance().getObject("c1") == null || JoypleTrackerProperties.getInstance().getInt("c1", 0) <= 0) {
				alert(mainActivity, "GAME_ID 정보가 없거나 잘못 설정했습니다. 초기화 메서드를 호출 해주세요!");
			}

			if(JoypleTrackerProperties.getInstance().getObject("c3") == null || JoypleTrackerProperties.getInstance().getInt("c3", 0) <= 0) {
				alert(mainActivity, "GCODE 정보가 없거나 잘못 설정했습니다. 초기화 메서드를 호출 해주세요!");
			}

			// User fields are checked only for the six sub ids listed here; FUNNEL and MEDIUM logs
			// skip these checks.
			if(log_sub_id == JoypleTrackerDWLogSubID.ACCESS.getLogSubID() || log_sub_id == JoypleTrackerDWLogSubID.PAYMENT.getLogSubID() ||
					log_sub_id == JoypleTrackerDWLogSubID.GOODS.getLogSubID() || log_sub_id == JoypleTrackerDWLogSubID.CONTENTS.getLogSubID() ||
					log_sub_id == JoypleTrackerDWLogSubID.LEVELUP.getLogSubID() || log_sub_id == JoypleTrackerDWLogSubID.ITEM.getLogSubID()) {

				if(JoypleTrackerProperties.getInstance().getObject("c2") == null || JoypleTrackerProperties.getInstance().getInt("c2", 0) <= 0) {
					alert(mainActivity, "월드 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
				}

				if(JoypleTrackerProperties.getInstance().getObject("c5") == null) {
					alert(mainActivity, "서버 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
				}

				if(JoypleTrackerProperties.getInstance().getObject("c15") == null || JoypleTrackerProperties.getInstance().getInt("c15", 0) <= 0) {
					alert(mainActivity, "유저 대표 레벨 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
				}

				if(JoypleTrackerProperties.getInstance().getObject("c10") == null) {
					alert(mainActivity, "인증 고유키 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
				}

				if(JoypleTrackerProperties.getInstance().getObject("c11") == null) {
					alert(mainActivity, "게임 유저 고유키 1 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
				}

				if(JoypleTrackerProperties.getInstance().getObject("c18") == null) {
					alert(mainActivity, "게임 유저 고유키 2 정보가 없습니다. trackerEventChangeUserInfo 메서드를 호출해주세요!");
				}
			}
		}

		JSONObject logs = new JSONObject();
		JSONArray logArr = new JSONArray();
		JSONObject log = new JSONObject();
		JSONObject gameInfo = new JSONObject();
		JSONObject descInfo = null;
		// The desc map's entries become a JSON object that is sent under "desc" without further
		// checks.
		if(desc_info != null)
			descInfo = new JSONObject(desc_info);

		try {
			// Each builder returns null when info is null, and org.json's put with a null value
			// leaves the key out, so the log then carries an empty game object.
			if(log_id == JoypleTrackerLogID.DW.getLogID()) {
				if(log_sub_id == JoypleTrackerDWLogSubID.ACCESS.getLogSubID()) {
					gameInfo.put("access", getAccessJSONObject(info));
				} else if(log_sub_id == JoypleTrackerDWLogSubID.FUNNEL.getLogSubID()) {
					gameInfo.put("funnel", getFunnelJSONObject(info));
				} else if(log_sub_id == JoypleTrackerDWLogSubID.CONTENTS.getLogSubID()) {
					gameInfo.put("conts", getContentsJSONObject(info));
				} else if(log_sub_id == JoypleTrackerDWLogSubID.GOODS.getLogSubID()) {
					gameInfo.put("goods", getGoodsJSONObject(info));
				} else if(log_sub_id == JoypleTrackerDWLogSubID.ITEM.getLogSubID()) {
					gameInfo.put("item", getItemJSONObject(info));
				} else if(log_sub_id == JoypleTrackerDWLogSubID.LEVELUP.getLogSubID()) {
					// LEVELUP has no game block; the level travels in the common block as c15.
					gameInfo = null;
				} else if(log_sub_id == JoypleTrackerDWLogSubID.PAYMENT.getLogSubID()) {
					gameInfo.put("pay", getPaymentJSONObject(info));
				} else if(log_sub_id == JoypleTrackerDWLogSubID.MEDIUM.getLogSubID()) {
					gameInfo.put("medium", getMediumJSONObject(info));
				} else {
					Log.i("JoypleTracker", "DW에 정의되지 않은 log sub id 사용.");
				}
			} else if(log_id == JoypleTrackerLogID.JOYPLE_TRACKER.getLogID()) {
				if(log_sub_id == JoypleTrackerJTLogSubID.APPSFLYER_CALLBACK_FAIL.getLogSubID()) {
					gameInfo.put("medium", getMediumJSONObject(info));
				} else if(log_sub_id == JoypleTrackerJTLogSubID.APPSFLYER_CALLBACK_DATAERROR.getLogSubID()) {
					gameInfo.put("medium", getMediumJSONObject(info));
				} else {
					Log.i("JoypleTracker", "앱스플라이어 유입경로 조회 실패 (초기화 설정에 따른 영향을 받음)");
				}
			} else {
				Log.i("JoypleTracker", "정의되지 않은 log id 사용.");
			}

			log.put("logid", log_id);
			log.put("subid", log_sub_id);
			// A fresh key for each log; see getLogKey.
			log.put("key", getLogKey());
			log.put("common", getCommonInfoJSONObject());
			if(gameInfo != null)
				log.put("game", gameInfo);
			if(descInfo != null)
				log.put("desc", descInfo);

			// The batch holds exactly one log, at index 0.
			logs.put("logs", logArr.put(0, log));
			if(isVisibleLog) Log.i("JoypleTracker", "extend trackEvent::logs=" + logs.toString());
		} catch (JSONException e) {
			if(isVisibleLog) Log.i("JoypleTracker", "extend trackEvent::JSONException=" + e.toString());
		}

		if(mApplication != null) {
			if(isConnectedNetwork(mApplication.getBaseContext())) {
				// When online with collection off, the log is dropped rather than cached.
				if(isCollectAllEvent) {
					// Heartbeats are not sent while five-minute collection is off
					if(!isCollectFiveMinEvent && (log_sub_id == JoypleTrackerDWLogSubID.ACCESS.getLogSubID())) {
						// gameInfo is non-null here because only LEVELUP clears it. optJSONObject
						// gives null when there is no access object, which counts as type 0 and is
						// sent.
						JSONObject accessInfo = gameInfo.optJSONObject("access");
						int accessType = (accessInfo == null) ? 0 : accessInfo.optInt("a1");
						if (JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID() == accessType) {
							return;
						}
					}

					SSLConnect sslConnect = new SSLConnect();

					if (isLiveServer) {
						sslConnect.postHttps(JOYPLE_TRACKER_LIVE_SERVER_URI, 5000, 5000);
					} else {
						sslConnect.postHttps(JOYPLE_TRACKER_QA_SERVER_URI, 5000, 5000);
					}

					// Both timeouts are the same 5000, passed to the task as strings.
					RequestHttpsAsyncTask requestHttpsAsyncTask = new RequestHttpsAsyncTask();

					if (isLiveServer) {
						requestHttpsAsyncTask.execute(JOYPLE_TRACKER_LIVE_SERVER_URI, logs.toString(), "5000", "5000", null);
					} else {
						requestHttpsAsyncTask.execute(JOYPLE_TRACKER_QA_SERVER_URI, logs.toString(), "5000", "5000", null);
					}
				}
			} else {
				// Offline payments go to their own cache, which keeps them for a day instead of
				// fifteen minutes.
				if(log_sub_id == JoypleTrackerDWLogSubID.PAYMENT.getLogSubID()) {
					CacheManager.getInstance().setPaymentCachedRequest(logs.toString());
				} else {
					if(log_sub_id == JoypleTrackerDWLogSubID.ACCESS.getLogSubID()) {
						JSONObject accessInfo = gameInfo.optJSONObject("access");
						int accessType = (accessInfo == null) ? 0 : accessInfo.optInt("a1");
						// Offline heartbeats are dropped; other access types, such as LOGIN, are
						// cached.
						if (JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID() != accessType) {
							CacheManager.getInstance().setOtherCachedRequest(logs.toString());
						}
					} else {
						CacheManager.getInstance().setOtherCachedRequest(logs.toString());
					}
				}
			}
		} else {
			Log.i("JoypleTracker", "application null");
		}
	}

	/**
	 * Sends what the cache holds while collection is on. Each cached log leaves the cache as it is
	 * handed on, and a failed send caches it again; one older than its cache lifetime is dropped.
	 */
	public void retryRequestLogs() {
		Log.i("JoypleTracker", "retryRequestLogs");
		// Nothing is sent before initialize() or while collection is off; payments are replayed
		// before the rest.
		if(mApplication == null || !isCollectAllEvent) return;
		retryCachedLogs(CacheManager.getInstance().getPayCachedRequests(), MAX_PAY_CACHE_TIME_MILLISEC, true);
		retryCachedLogs(CacheManager.getInstance().getOtherCachedRequests(), MAX_OTHER_CACHE_TIME_MILLISEC, false);
	}

	/**
	 * Each entry is deleted from its cache before the age check, so an expired or empty entry is
	 * gone for good. The cache key has to be the store time in milliseconds as decimal text, since
	 * Long.parseLong reads it. Example with the fifteen-minute limit: key 1,000,000 and now
	 * 1,900,001 give an age of 900,001 ms, over 900,000, so the entry is skipped.
	 */
	private void retryCachedLogs(List<CacheData> cacheDatas, long maxCacheTime, boolean isPayment) {
		for(CacheData cacheData : cacheDatas) {
			// Null entries are skipped without a delete call.
			if(cacheData == null) continue;
			if(isPayment) {
				CacheManager.getInstance().deletePayCacheDataRequest(cacheData.getCacheKey());
			} else {
				CacheManager.getInstance().deleteOtherCacheDataRequest(cacheData.getCacheKey());
			}
			if(cacheData.getData() == null || System.currentTimeMillis() - Long.parseLong(cacheData.getCacheKey()) > maxCacheTime) continue;
			// The target URI follows isLiveServer at replay time, not at the time the log was
			// cached.
			new RequestHttpsAsyncTask().execute(isLiveServer ? JOYPLE_TRACKER_LIVE_SERVER_URI : JOYPLE_TRACKER_QA_SERVER_URI, cacheData.getData(), "5000", "5000", null);
		}
	}

	public String getDeviceOsVersion() {
		return DeviceInfoUtils.getDeviceOSVersion();
	}

	public String getDeviceModel() {
		return DeviceInfoUtils.getDeviceModel();
	}

	/**
	 * Needs mApplication, so initialize() must have run with an activity first.
	 */
	public String getDeviceUDID() {
		return DeviceInfoUtils.getAndroidID(mApplication.getBaseContext());
	}

	/**
	 * Null until the background lookup finishes, and null when Play services were unavailable at
	 * initialize().
	 */
	public String getDeviceADID() {
		return getInstance().androidAdID;
	}

	// Server Init Request
	private void trackerServerInit(int game_id, int gcode) {
		// Sends game_id and gcode as JSON to the init URI chosen by isLiveServer;
		// InitRequestHttpsAsyncTask handles the reply.
		JSONObject initInfo = new JSONObject();
		try {
			initInfo.put("game_id", game_id);
			initInfo.put("gcode", gcode);
			if(isVisibleLog) Log.i("JoypleTracker", "trackerServerInit::initInfo=" + initInfo.toString());
		} catch (JSONException e) {
			if(isVisibleLog) Log.i("JoypleTracker", "trackerServerInit::JSONException=" + e.toString());
		}

		SSLConnect sslConnect = new SSLConnect();

		if(isLiveServer) {
			sslConnect.postHttps(JOYPLE_TRACKER_LIVE_LOG_INIT_URI, 5000, 5000);
		} else {
			sslConnect.postHttps(JOYPLE_TRACKER_QA_LOG_INIT_URI, 5000, 5000);
		}

		InitRequestHttpsAsyncTask initRequestHttpsAsyncTask = new InitRequestHttpsAsyncTask();

		if(isLiveServer) {
			initRequestHttpsAsyncTask.execute(JOYPLE_TRACKER_LIVE_LOG_INIT_URI, initInfo.toString(), "5000", "5000");
		} else {
			initRequestHttpsAsyncTask.execute(JOYPLE_TRACKER_QA_LOG_INIT_URI, initInfo.toString(), "5000", "5000");
		}
	}

	/**
	 * The current time in milliseconds followed by a random number from 0 to 999, without padding.
	 * Example: time 12345 with random 7 gives "123457", while random 700 gives "12345700", so keys
	 * vary in length.
	 */
	private String getLogKey() {
		String logkey = "" + System.currentTimeMillis() + (int)(Math.random() * 1000);
		if(isVisibleLog) Log.i("JoypleTracker", "getLogKey::" + logkey);
		return logkey;
	}

	/**
	 * Rebuilt for every log from the stored properties and device info. c1 and c3 fall back to 1
	 * when unset. c2 and c15 are parsed with Integer.parseInt, so non-numeric text throws
	 * NumberFormatException, which this method does not catch. Unset text fields become JSON null.
	 */
	private JSONObject getCommonInfoJSONObject() {
		JSONObject commonInfo = new JSONObject();
		try {
			commonInfo.put("c1", JoypleTrackerProperties.getInstance().getInt("c1", 1));

			Object worldID = JoypleTrackerProperties.getInstance().getObject("c2");
			if(worldID == null) {
				worldID = JSONObject.NULL;
				commonInfo.put("c2", worldID);
			} else {
				commonInfo.put("c2", Integer.parseInt(worldID.toString()));
			}

			commonInfo.put("c3", JoypleTrackerProperties.getInstance().getInt("c3", 1));

			Object gameBuildVersion = JoypleTrackerProperties.getInstance().getObject("c4");
			if(gameBuildVersion == null) {
				gameBuildVersion = JSONObject.NULL;
				commonInfo.put("c4", gameBuildVersion);
			} else {
				commonInfo.put("c4", gameBuildVersion.toString());
			}

			Object gameServerID = JoypleTrackerProperties.getInstance().getObject("c5");
			if(gameServerID == null) {
				gameServerID = JSONObject.NULL;
			}
			// c5 and c18 keep the stored object's type instead of being turned into text.
			commonInfo.put("c5", gameServerID);
			commonInfo.put("c6", JoypleTrackerProperties.getInstance().getInt("c6", JoypleTrackerMarket.ETC.getMarketID()));	// c6 - Market ID, defaults to 90
			commonInfo.put("c7", JoypleTrackerOS.AOS.getOS());
			commonInfo.put("c8", DeviceInfoUtils.getDeviceOSVersion());
			commonInfo.put("c9", JoypleTrackerProperties.getInstance().getInt("c9", JoypleTrackerAuthType.JOYPLE.getAuthTypeID()));
			Object authUserkey = JoypleTrackerProperties.getInstance().getObject("c10");
			if(authUserkey == null) {
				authUserkey = JSONObject.NULL;
				commonInfo.put("c10", authUserkey);
			} else {
				commonInfo.put("c10", authUserkey.toString());
			}

			Object gameUserkey = JoypleTrackerProperties.getInstance().getObject("c11");
			if(gameUserkey == null) {
				gameUserkey = JSONObject.NULL;
				commonInfo.put("c11", gameUserkey);
			} else {
				commonInfo.put("c11", gameUserkey.toString());
			}
			commonInfo.put("c12", JoypleTrackerProperties.getInstance().getString("c12"));
			commonInfo.put("c13", DeviceInfoUtils.getDeviceModel());
			Object trackerID = JoypleTrackerProperties.getInstance().getObject("c14");
			if(trackerID == null) {
				trackerID = JSONObject.NULL;
				commonInfo.put("c14", trackerID);
			} else {
				commonInfo.put("c14", trackerID.toString());
			}
			Object gameUserLevel = JoypleTrackerProperties.getInstance().getObject("c15");
			if(gameUserLevel == null) {
				gameUserLevel = JSONObject.NULL;
				commonInfo.put("c15", gameUserLevel);
			} else {
				commonInfo.put("c15", Integer.parseInt(gameUserLevel.toString()));
			}
			// While androidAdID is null, put removes c16, so the key is missing rather than null.
			commonInfo.put("c16", androidAdID);
			commonInfo.put("c17", DeviceInfoUtils.getCurrentLocalDate());
			Object gameSubUserKey = JoypleTrackerProperties.getInstance().getObject("c18");
			if(gameSubUserKey == null) {
				gameSubUserKey = JSONObject.NULL;
			}
			commonInfo.put("c18", gameSubUserKey);
		} catch (JSONException e) {
			if(isVisibleLog) Log.i("JoypleTracker", "getCommonInfoJSONObject::JSONException=" + e);
		}

		Log.i("JoypleTracker", "JoypleTracker commonInfo:" + commonInfo.toString());
		return commonInfo;
	}

	/**
	 * Expects f1 as integer text or an Integer, and f2 non-null; a missing value throws
	 * NullPointerException at toString(), which the JSONException catch does not handle.
	 */
	private JSONObject getFunnelJSONObject(Map<Object, Object> info) {
		JSONObject funnel = null;
		if(info != null) {
			funnel = new JSONObject();
			try {
				if(isAlert) {
					if(info.get("f1") == null) {
						alert(mainActivity, "FUNNEL\nEVENT_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("f2") == null) {
						alert(mainActivity, "FUNNEL\nEVENT_NAME 파라미터 정보가 없습니다.");
					}
				}

				String event_id_str = info.get("f1").toString();
				int event_id = 0;
				if(event_id_str != null) {
					event_id = Integer.parseInt(event_id_str);
				}
				funnel.put("f1", event_id);
				funnel.put("f2", info.get("f2").toString());
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getFunnelJSONObject::JSONException=" + e);
			}
		}
		return funnel;
	}

	/**
	 * m3 is required and parsed as an int; m1 and m2 are optional and become JSON null when
	 * absent.
	 */
	private JSONObject getMediumJSONObject(Map<Object, Object> info) {
		JSONObject medium = null;
		if(info != null) {
			medium = new JSONObject();
			try {
				// JoypleTracker The submission information of appsflyer entry channels(media, campaign, is_success)
				String is_success_str = info.get("m3").toString();
				int is_success = 0;
				if(is_success_str != null) {
					is_success = Integer.parseInt(is_success_str);
				}
				medium.put("m3", is_success);

				Object media = info.get("m1");
				if(media == null) {
					media = JSONObject.NULL;
					medium.put("m1", media);
				} else {
					medium.put("m1", media.toString());
				}

				Object campaign = info.get("m2");
				if(campaign == null) {
					campaign = JSONObject.NULL;
					medium.put("m2", campaign);
				} else {
					medium.put("m2", campaign.toString());
				}
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getMediumJSONObject::JSONException=" + e);
			}
		}
		return medium;
	}

	/**
	 * a1 and a2 must both be present and hold integer text. For LOGIN, a2 is forced to 0 whatever
	 * was passed; for a heartbeat it carries the seconds; any other type gets no a2.
	 */
	private JSONObject getAccessJSONObject(Map<Object, Object> info) {
		JSONObject access = null;
		if(info != null) {
			access = new JSONObject();
			try {
				String access_type_id_str = info.get("a1").toString();
				int access_type_id = 0;
				if(access_type_id_str != null) {
					access_type_id = Integer.parseInt(access_type_id_str);
				}

				access.put("a1", access_type_id);

				String game_activity_time_str = info.get("a2").toString();
				int game_activity_time = 0;

				if(game_activity_time_str != null) {
					game_activity_time = Integer.parseInt(game_activity_time_str);
				}

				if(access_type_id == JoypleTrackerAccessType.LOGIN.getAccessTypeID()) {
					access.put("a2", 0);
				} else if(access_type_id == JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID()) {
					access.put("a2", game_activity_time);
				}
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getAccessJSONObject::JSONException=" + e);
			}
		}
		return access;
	}

	/**
	 * p2, p1, p5, p8, p7 and p6 must be present, or toString() throws. Only the category fields may be
	 * null.
	 */
	private JSONObject getPaymentJSONObject(Map<Object, Object> info) {
		JSONObject payment = null;
		if(info != null) {
			payment = new JSONObject();
			try {
				if(isAlert) {
					if(info.get("p2") == null) {
						alert(mainActivity, "PAYMENT\nPAY_PRODUCT_NAME 파라미터 정보가 없습니다.");
					}

					if(info.get("p1") == null) {
						alert(mainActivity, "PAYMENT\nPAY_PRODUCT_CODE 파라미터 정보가 없습니다.");
					}

					if(info.get("p5") == null) {
						alert(mainActivity, "PAYMENT\nPAY_CURRENCY_CODE 파라미터 정보가 없습니다.");
					}

					if(info.get("p8") == null) {
						alert(mainActivity, "PAYMENT\nPAY_PG_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("p7") == null) {
						alert(mainActivity, "PAYMENT\nPAY_ORDER_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("p6") == null) {
						alert(mainActivity, "PAYMENT\nPAY_PRICE 파라미터 정보가 없습니다.");
					}
				}

				// The category fields are the only optional ones here and become JSON null when
				// absent.
				Object payProductMainCategoryName = info.get("p4");
				if(payProductMainCategoryName == null) {
					payProductMainCategoryName = JSONObject.NULL;
					payment.put("p4", payProductMainCategoryName);
				} else {
					payment.put("p4", payProductMainCategoryName.toString());
				}

				Object payProductSubCategoryName = info.get("p3");
				if(payProductSubCategoryName == null) {
					payProductSubCategoryName = JSONObject.NULL;
					payment.put("p3", payProductSubCategoryName);
				} else {
					payment.put("p3", payProductSubCategoryName.toString());
				}

				payment.put("p2", info.get("p2").toString());
				payment.put("p1", info.get("p1").toString());
				payment.put("p5", info.get("p5").toString());
				// The PG id is parsed back to an int, so the 1 set by trackerEventPay, or the
				// caller's value, stays numeric.
				payment.put("p8", Integer.parseInt(info.get("p8").toString()));
				payment.put("p7", info.get("p7").toString());

				String product_price_str = info.get("p6").toString();
				double product_price = 0;
				if(product_price_str != null) {
					// p6 arrives as the Integer 0 or as a Double, and both parse as a double: 0
					// becomes 0.0.
					product_price = Double.parseDouble(product_price_str);
				}
				payment.put("p6", product_price);
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getPaymentJSONObject::JSONException=" + e);
			}
		}
		return payment;
	}

	/**
	 * g1, g5 and g8 must be present as integer text, and g2 and g6 must be non-null; g3, g4 and g7
	 * may be absent, in which case they go out as JSON null.
	 */
	private JSONObject getGoodsJSONObject(Map<Object, Object> info) {
		JSONObject goods = null;
		if(info != null) {
			goods = new JSONObject();
			try {
				if(isAlert) {
					if(info.get("g2") == null) {
						alert(mainActivity, "GOODS\nGOODS_ACTION_NAME 파라미터 정보가 없습니다.");
					}

					if(info.get("g1") == null) {
						alert(mainActivity, "GOODS\nGOODS_ACTION_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("g5") == null) {
						alert(mainActivity, "GOODS\nGAME_MONEY_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("g6") == null) {
						alert(mainActivity, "GOODS\nGAME_MONEY_NAME 파라미터 정보가 없습니다.");
					}

					if(info.get("g8") == null) {
						alert(mainActivity, "GOODS\nGAME_MONEY_CHANGE_VALUE 파라미터 정보가 없습니다.");
					}
				}

				Object goodsActionMainCategoryName = info.get("g4");
				if(goodsActionMainCategoryName == null) {
					goodsActionMainCategoryName = JSONObject.NULL;
					goods.put("g4", goodsActionMainCategoryName);
				} else {
					goods.put("g4", goodsActionMainCategoryName.toString());
				}

				Object goodsActionSubCategoryName = info.get("g3");
				if(goodsActionSubCategoryName == null) {
					goodsActionSubCategoryName = JSONObject.NULL;
					goods.put("g3", goodsActionSubCategoryName);
				} else {
					goods.put("g3", goodsActionSubCategoryName.toString());
				}

				goods.put("g2", info.get("g2").toString());

				String action_id_str = info.get("g1").toString();
				int action_id = 0;
				if(action_id_str != null) {
					action_id = Integer.parseInt(action_id_str);
				}
				goods.put("g1", action_id);

				String game_money_id_str = info.get("g5").toString();
				int game_money_id = 0;
				if(game_money_id_str != null) {
					game_money_id = Integer.parseInt(game_money_id_str);
				}
				goods.put("g5", game_money_id);

				goods.put("g6", info.get("g6").toString());

				Object gameMoneyCategory = info.get("g7");
				if(gameMoneyCategory == null) {
					gameMoneyCategory = JSONObject.NULL;
					goods.put("g7", gameMoneyCategory);
				} else {
					goods.put("g7", gameMoneyCategory.toString());
				}

				String game_money_change_value_str = info.get("g8").toString();
				int game_money_change_value = 0;
				if(game_money_change_value_str != null) {
					game_money_change_value = Integer.parseInt(game_money_change_value_str);
				}
				goods.put("g8", game_money_change_value);
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getGoodsJSONObject::JSONException=" + e);
			}
		}
		return goods;
	}

	/**
	 * c1, c5, c6 and c7 must be integer text and c2 must be non-null; only the two category names
	 * are optional.
	 */
	private JSONObject getContentsJSONObject(Map<Object, Object> info) {
		JSONObject contents = null;
		if(info != null) {
			contents = new JSONObject();
			try {
				if(isAlert) {
					if(info.get("c1") == null) {
						alert(mainActivity, "CONTENTS\nGAME_CONTENT_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("c5") == null) {
						alert(mainActivity, "CONTENTS\nGAME_CONTENT_SUCCESS 파라미터 정보가 없습니다.");
					}

					if(info.get("c6") == null) {
						alert(mainActivity, "CONTENTS\nGAME_CONTENT_SCORE 파라미터 정보가 없습니다.");
					}

					if(info.get("c7") == null) {
						alert(mainActivity, "CONTENTS\nGAME_CONTENT_PLAY_TIME 파라미터 정보가 없습니다.");
					}

					if(info.get("c2") == null) {
						alert(mainActivity, "CONTENTS\nGAME_CONTENT_NAME 파라미터 정보가 없습니다.");
					}
				}

				// As in the other builders, a missing category name c4 or c3 is sent as null.
				contents.put("c4", (info.get("c4") == null)? JSONObject.NULL : info.get("c4").toString());
				contents.put("c3", (info.get("c3") == null)? JSONObject.NULL : info.get("c3").toString());
				contents.put("c2", info.get("c2").toString());

				String game_content_id_str = info.get("c1").toString();
				int game_content_id = 0;
				if(game_content_id_str != null) {
					game_content_id = Integer.parseInt(game_content_id_str);
				}
				contents.put("c1", game_content_id);

				String game_content_success_str = info.get("c5").toString();
				int game_content_success = 0;
				if(game_content_success_str != null) {
					game_content_success = Integer.parseInt(game_content_success_str);
				}
				contents.put("c5", game_content_success);

				String game_content_score_str = info.get("c6").toString();
				int game_content_score = 0;
				if(game_content_score_str != null) {
					game_content_score = Integer.parseInt(game_content_score_str);
				}
				contents.put("c6", game_content_score);

				String game_content_play_time_str = info.get("c7").toString();
				int game_content_play_time = 0;
				if(game_content_play_time_str != null) {
					game_content_play_time = Integer.parseInt(game_content_play_time_str);
				}
				contents.put("c7", game_content_play_time);
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getContentsJSONObject::JSONException=" + e);
			}
		}
		return contents;
	}

	/**
	 * i1, i5 and i9 must be integer text, and i2 and i6 must be non-null; the four category names
	 * i3, i4, i7 and i8 are optional.
	 */
	private JSONObject getItemJSONObject(Map<Object, Object> info) {
		JSONObject item = null;
		if(info != null) {
			item = new JSONObject();
			try {
				if(isAlert) {
					if(info.get("i2") == null) {
						alert(mainActivity, "ITEM\nITEM_ACTION_NAME 파라미터 정보가 없습니다.");
					}

					if(info.get("i1") == null) {
						alert(mainActivity, "ITEM\nITEM_ACTION_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("i6") == null) {
						alert(mainActivity, "ITEM\nGAME_ITEM_NAME 파라미터 정보가 없습니다.");
					}

					if(info.get("i5") == null) {
						alert(mainActivity, "ITEM\nGAME_ITEM_ID 파라미터 정보가 없습니다.");
					}

					if(info.get("i9") == null) {
						alert(mainActivity, "ITEM\nGAME_ITEM_CHANGE_VALUE 파라미터 정보가 없습니다.");
					}
				}

				Object itemActionMainCategoryName = info.get("i4");
				if(itemActionMainCategoryName == null) {
					itemActionMainCategoryName = JSONObject.NULL;
					item.put("i4", itemActionMainCategoryName);
				} else {
					item.put("i4", itemActionMainCategoryName.toString());
				}

				Object itemActionSubCategoryName = info.get("i3");
				if(itemActionSubCategoryName == null) {
					itemActionSubCategoryName = JSONObject.NULL;
					item.put("i3", itemActionSubCategoryName);
				} else {
					item.put("i3", itemActionSubCategoryName.toString());
				}

				item.put("i2", info.get("i2").toString());

				String action_id_str = info.get("i1").toString();
				int action_id = 0;
				if(action_id_str != null) {
					action_id = Integer.parseInt(action_id_str);
				}
				item.put("i1", action_id);

				Object gameItemMainCategoryName = info.get("i8");
				if(gameItemMainCategoryName == null) {
					gameItemMainCategoryName = JSONObject.NULL;
					item.put("i8", gameItemMainCategoryName);
				} else {
					item.put("i8", gameItemMainCategoryName.toString());
				}

				Object gameItemSubCategoryName = info.get("i7");
				if(gameItemSubCategoryName == null) {
					gameItemSubCategoryName = JSONObject.NULL;
					item.put("i7", gameItemSubCategoryName);
				} else {
					item.put("i7", gameItemSubCategoryName.toString());
				}

				item.put("i6", info.get("i6").toString());

				String item_id_str = info.get("i5").toString();
				int item_id = 0;
				if(item_id_str != null) {
					item_id = Integer.parseInt(item_id_str);
				}
				item.put("i5", item_id);

				String item_change_value_str = info.get("i9").toString();
				int item_change_value = 0;
				if(item_change_value_str != null) {
					item_change_value = Integer.parseInt(item_change_value_str);
				}
				item.put("i9", item_change_value);
			} catch (JSONException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "getItemJSONObject::JSONException=" + e);
			}
		}
		return item;
	}

	/**
	 * Any non-null active network counts as connected; its connection state is not checked.
	 */
	private boolean isConnectedNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(null != networkInfo) { /* 현재 네트워크 상태 값을 알아내기 */
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks up the advertising id off the main thread and writes it into the singleton's
	 * androidAdID. Play services or I/O failures are logged only when isVisibleLog is set and
	 * leave the id as it was.
	 */
	class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> {
		private Context mContext;

		GoogleAdvertisingInfoAsyncTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected AdvertisingIdClient.Info doInBackground(Object... params) {
			AdvertisingIdClient.Info adInfo = null;

			try {
				// getAdvertisingIdInfo blocks, so it runs in doInBackground rather than on the
				// main thread.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.mContext);
				getInstance().androidAdID = adInfo.getId();
				Log.i("JoypleTracker", "ADID 2 : " + getInstance().androidAdID);
				if(isVisibleLog) Log.i("JoypleTracker", "initialize::GoogleAdvertisingInfoAsyncTask adid=" + getInstance().androidAdID);
			} catch (IOException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "initialize::GoogleAdvertisingInfoAsyncTask Exception=" + e);
			} catch (GooglePlayServicesNotAvailableException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "initialize::GoogleAdvertisingInfoAsyncTask Exception=" + e);
			} catch (GooglePlayServicesRepairableException e) {
				if(isVisibleLog) Log.i("JoypleTracker", "initialize::GoogleAdvertisingInfoAsyncTask Exception=" + e);
			}

			return adInfo;
		}
	}

}
