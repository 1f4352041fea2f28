package com.galvano.platform.account.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * <p>구글 광고 ID 정보 조회 AsyncTask.</p>
 *
 */
public class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, Info> {

    /**
     * Instance field, not static, unlike the TAG of the other classes.
     */
    private final String TAG = "[GAIDInfoAsyncTask]";

    private GalvanoAsyncResultListener mGalvanoAsyncResultListener;

    private Context mContext;

    /**
     * 생성자.
     * @param context
     */
    public GoogleAdvertisingInfoAsyncTask(Context context) {
        super();

        mContext = context;
    }

    /**
     * 구글 광고 ID 정보의 백그라운드 작업 결과를 통보하기 위한 이벤트 리스너.
     * @param galvanoAsyncResultListener
     */
    public void setGalvanoAsyncResultListener(GalvanoAsyncResultListener galvanoAsyncResultListener) {
        mGalvanoAsyncResultListener = galvanoAsyncResultListener;
    }

    /**
     * Runs off the main thread; the listener is called from here on failure, so it must tolerate a
     * background thread.
     */
    @Override
    protected Info doInBackground(Object... params) {

        Info adInfo = null;

        // On any of the caught failures adInfo stays null and is still returned.
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).

            mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_FAIL);

            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.

            mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_FAIL);

            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.

            mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_FAIL);

            e.printStackTrace();
        }

        // Reached on both success and failure.
        Log.d(TAG, "GoogleAdvertisingInfoAsyncTask doInBackground end");

        return adInfo;
    }

    /**
     * Runs on the main thread for every outcome, so after a failure the listener gets RESULT_FAIL
     * and then RESULT_SUCCEEE, and advertisingInfo is set to null.
     */
    @Override
    protected void onPostExecute(Info result) {
        super.onPostExecute(result);

        Joyple.getInstance().advertisingInfo = result;

        mGalvanoAsyncResultListener.onReceiveEvent(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.RESULT_SUCCEEE);
    }

}
