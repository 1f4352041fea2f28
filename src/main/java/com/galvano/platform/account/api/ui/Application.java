/*
 * Opens the account main activity, loaded by class name, for a result and turns the result code
 * into a session state for the caller's status callback. The static mainFlag, guarded by LOCK,
 * lets only one launch be pending at a time. The flag is cleared either when the result arrives or
 * when the activity class cannot be found. The blurred background bitmap is left in the public
 * static backgroundImage field rather than passed in the intent.
 */
package com.galvano.platform.account.api.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;

public class Application {
	public static final String JOYPLE_MAIN_ACTIVITY = "com.galvano.platform.account.ui.JoypleMainActivity";
	public static final String JOYPLE_BLUR_IMAGE = "joyple_blur_image";
	private static final String TAG = "[Application] ";

	public static boolean mainFlag = false;
	private static final Object LOCK = new Object();
	public static Bitmap backgroundImage = null;

	/**
	 * If a launch is already pending this returns at once without calling authorizationCallback,
	 * so a second call made while the activity is open is dropped without any report.
	 */
	public static void main(final Activity activity, Bundle extras, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		synchronized (LOCK) {
			if (mainFlag) {
				return;
			}
			mainFlag = true;
		}

		try {
			final Intent intent = new Intent(activity, Class.forName(JOYPLE_MAIN_ACTIVITY));
			// A null extras is replaced so that the byte-array lookup and putExtras below always
			// have a Bundle; the caller's extras, including any blur bytes, are forwarded to the
			// activity as they are.
			if (extras == null) {extras = new Bundle();}
			byte[] blurImage = extras.getByteArray(JOYPLE_BLUR_IMAGE); 
			// Blur the background here only when no blur image was passed in.
			if (blurImage == null) {
				backgroundImage = JoypleUtil.getBackgroundWithBlur(activity,  15);
			} else {
				// Clearing the field here drops a bitmap left over from an earlier launch.
				backgroundImage = null;				
			}
			intent.putExtras(extras);

			ActivityResultHelper.startActivityForResult(activity, 15002, intent, new ActivityResultHelper.ActivityResultListener() {
				@Override
				public void onActivityResult(int resultCode, Intent data) {
					// The flag is cleared before the callback runs, so the callback itself may
					// start a new launch.
					synchronized (LOCK) {
						mainFlag = false;
					}
					// Result code 15012 is reported as a user-cancelled login and 15004 (the account
					// deleted) as a closed session; every other code is reported as an open session.
					if(resultCode == 15012) {	
						authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
					} else if(resultCode == 15004) {
						authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
					} else {
						authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.OPEN, null);
					}
				}
			});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			synchronized (LOCK) {
				mainFlag = false;
			}
			Joyple.getInstance().hideProgress();
		}
	}
}
