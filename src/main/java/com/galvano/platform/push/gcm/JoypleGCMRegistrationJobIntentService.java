/*
 * Runs one GCM registration per enqueued intent on JobIntentService's worker thread. The intent
 * carries the sender id and the ResultReceiver, and a run that ends normally sends one result
 * through that receiver, with the registration id only on success.
 */
package com.galvano.platform.push.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.push.RegistrationResultReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Asks Google's registration for a token with the sender id it is given, off the main thread, and
 * answers through the RegistrationResultReceiver it was handed: RESULT_OK with registration_id,
 * 1 when the token is empty, RESULT_CANCELED when registration fails.
 */
public class JoypleGCMRegistrationJobIntentService extends JobIntentService {
    private static final String TAG = "[JoypleGCMRegistrationJobIntentService] ";
    /**
     * JobIntentService needs one fixed job id for all work of this class, so every enqueue uses
     * this one.
     */
    private static final int JOB_ID = 0x4A50;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, JoypleGCMRegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The receiver is read from the extra keyed by RegistrationResultReceiver.TAG.
        ResultReceiver receiver = intent.getParcelableExtra(RegistrationResultReceiver.TAG);
        String senderId = intent.getStringExtra(JoyplePushService.PROPERTY_GCM_ID);
        Bundle resultData = new Bundle();
        try {
            // register blocks on the network, which is why this runs in onHandleWork, off the main
            // thread.
            String registrationId = GoogleCloudMessaging.getInstance(this).register(senderId);
            if (TextUtils.isEmpty(registrationId)) {
                // An empty token is answered with RESULT_FIRST_USER and an empty bundle, so the
                // receiver sees no registration_id.
                receiver.send(Activity.RESULT_FIRST_USER, resultData);
                return;
            }
            resultData.putString(JoyplePushService.PROPERTY_REG_ID, registrationId);
            receiver.send(Activity.RESULT_OK, resultData);
        } catch (IOException e) {
            JoypleLogger.e(e, TAG + "GCM registration failed %s", e.getMessage());
            // A failure sends RESULT_CANCELED with the same empty bundle; only IOException is
            // caught here.
            receiver.send(Activity.RESULT_CANCELED, resultData);
        }
    }
}
