/*
 * Posts a batch of tracker logs as JSON over HTTPS in the background, then on the main thread
 * decides whether the batch goes into the retry cache or a cached copy comes out of it. The batch
 * is cached when the HTTP code is not 200, which includes an exception, whose Result code stays 0.
 * It is also cached when the server answers status 0 with error code 801; other failures drop it.
 * When the server answers status 1 and the task was given a cache key, the entry under that key is
 * deleted. Payment logs (subid 3) use a cache separate from all other logs.
 */
package com.galvano.tracker.net;

import android.os.AsyncTask;
import android.util.Log;

import com.galvano.tracker.JoypleTrackerLib;
import com.galvano.tracker.cache.CacheManager;
import com.galvano.tracker.model.JoypleTrackerAccessType;
import com.galvano.tracker.model.JoypleTrackerDWLogSubID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버로 요청할때 SSL 연결 (HTTPS)
 */
public class RequestHttpsAsyncTask extends AsyncTask<String, Void, RequestHttpsAsyncTask.Result> {
    /**
     * Error code inside a status-0 reply that makes the batch cacheable; any other error code
     * drops the batch.
     */
    private static final int API_SYSTEM_ERROR = 801;       // 시스템 에러인 경우
    private static final int API_REQUEST_SUCCESS = 1;
    private static final int API_REQUEST_FAIL = 0;
    /**
     * Key of the cached entry to delete once the server accepts this batch; null or empty means
     * nothing is deleted.
     */
    private String cacheKey;
    /**
     * The raw JSON body as sent, kept so that onPostExecute caches or inspects the same logs.
     */
    private String paramString;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * @params urlString
     * @params params
     * @params connectTimeout
     * @params readTimeout
     * @params cacheKey
     * HttpsURLConnection 사용
     */
    @Override
    protected Result doInBackground(String... params) {
        Result result = null;

        // Callers pass five strings: url, a JSON body holding a "logs" array, connect and read
        // timeouts in milliseconds, and the cache key.
        if (!isCancelled() && params != null && params.length > 0) {
            String urlString = params[0];

            paramString = params[1];

            Integer connectTimeout = Integer.parseInt(params[2]);
            Integer readTimeout = Integer.parseInt(params[3]);
            cacheKey = params[4];

            try {
                URL url = new URL(urlString);

                if (JoypleTrackerLib.isVisibleLog) {
                    Log.i("JoypleTracker", "url: : "+urlString);
                }

                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setConnectTimeout(connectTimeout);
                httpsURLConnection.setReadTimeout(readTimeout);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setInstanceFollowRedirects(false);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(httpsURLConnection.getOutputStream(), "UTF-8"));
                bufferedWriter.write(paramString);
                bufferedWriter.close();

                int retCode = httpsURLConnection.getResponseCode();

                String resultStr = "";
                // Only a 200 body is read. For any other code resultStr stays "" and the code
                // alone sends the batch to the cache.
                if (retCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "UTF-8"));
                    String tempReadStr = bufferedReader.readLine();
                    while (tempReadStr != null) {
                        resultStr += tempReadStr + "\n";
                        tempReadStr = bufferedReader.readLine();
                    }
                    bufferedReader.close();
                }

                httpsURLConnection.disconnect();

                if (JoypleTrackerLib.isVisibleLog) {
                    Log.i("JoypleTracker", "RequestHttpsAsyncTask::doInBackground resultStr=" + resultStr);
                    Log.i("JoypleTracker", "RequestHttpsAsyncTask::doInBackground retCode=" + retCode);
                }

                result = new Result(resultStr, retCode);
            } catch (Exception e) {
                if (JoypleTrackerLib.isVisibleLog) {
                    Log.e("JoypleTracker", "RequestHttpsAsyncTask::doInBackground Exception=" + e);
                }
                // The exception Result keeps mResultCode at 0, which tryWriteLogsCache handles
                // like any non-200 code by caching the batch.
                result = new Result(e);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Passes paramString as the logs to cache, so a failed batch is stored exactly as it was
        // sent.
        tryWriteLogsCache(result.mResultCode, result.mResultValue, paramString);
    }

    /**
     * Decides the batch's fate from the HTTP code and the reply's "status". A 200 with status 1
     * deletes the entry under cacheKey, and a 200 with status 0 and error 801 caches the batch.
     * Any non-200 code caches it, and every other case does nothing. Parse errors are only logged,
     * so a malformed reply neither caches nor deletes.
     */
    private void tryWriteLogsCache(int netResultCode, String netResultStr, String logsStr) {
        try {
            if (netResultCode == HttpsURLConnection.HTTP_OK) { //200 OK
                // A 200 body is at least "". An empty body makes the JSONObject constructor throw,
                // which lands in the outer JSONException handler with nothing cached.
                if (netResultStr == null) {
                    return;
                }

                JSONObject netResultJSON = new JSONObject(netResultStr);

                int retStatus = netResultJSON.optInt("status");

                if (retStatus == API_REQUEST_SUCCESS) {
                    if (cacheKey != null && cacheKey.length() > 0) {
                        //캐시에 저장된 로그와 동일한 URL, 파라미터로 요청한 성공건이므로 캐시 삭제.
                        try {
                            if (paramString == null) {
                                // This return leaves the whole method, so the netResultCode log
                                // further down is skipped as well.
                                return;
                            }

                            JSONObject paramJSON = new JSONObject(paramString);
                            JSONArray logsArr = paramJSON.optJSONArray("logs");

                            // The cache to delete from is chosen per log. A batch holding both
                            // payment and other logs deletes the key from both caches, and a kind
                            // that repeats in the batch repeats the same delete.
                            for (int i = 0; i < logsArr.length(); i++) {
                                JSONObject tempLogJSON = logsArr.getJSONObject(i);

                                int log_sub_id = tempLogJSON.optInt("subid");

                                if (log_sub_id == JoypleTrackerDWLogSubID.PAYMENT.getLogSubID()) {
                                    CacheManager.getInstance().deletePayCacheDataRequest(cacheKey);
                                } else {
                                    CacheManager.getInstance().deleteOtherCacheDataRequest(cacheKey);
                                }

                                if (JoypleTrackerLib.isVisibleLog) {
                                    Log.i("JoypleTracker", "RequestHttpsAsyncTask::tryWriteLogsCache delete log_sub_id=" + log_sub_id);
                                }
                            }

                            cacheKey = "";
                        } catch (JSONException e) {
                            if (JoypleTrackerLib.isVisibleLog) {
                                Log.i("JoypleTracker", "RequestHttpsAsyncTask::tryWriteLogsCache delete JSONException=" + e);
                            }
                        }
                    }
                }

                // Checked apart from status 1: a status that is neither 1 nor 0 leads to no
                // caching and no deletion.
                if (retStatus == API_REQUEST_FAIL) {
                    JSONObject resultJSON = netResultJSON.optJSONObject("result");
                    int errorCode = resultJSON.optInt("error_code");

                    if (errorCode == API_SYSTEM_ERROR) {
                        writeLogsCache(logsStr);
                    }

                    if (JoypleTrackerLib.isVisibleLog) {
                        Log.i("JoypleTracker", "RequestHttpsAsyncTask::tryWriteLogsCache API_REQUEST_FAIL errorCode=" + errorCode);
                    }
                }
            } else {
                // Covers every non-200 code, including redirects, which are not followed, and 0
                // from a failed exchange.
                writeLogsCache(logsStr);
            }

            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::tryWriteLogsCache netResultCode=" + netResultCode);
            }
        } catch (JSONException e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::tryWriteLogsCache JSONException=" + e);
            }
        } catch (Exception e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::tryWriteLogsCache Exception=" + e);
            }
        }
    }

    /**
     * Writes the whole batch string, not the single log, into a cache once for each log that
     * qualifies: every log except ACCESS logs whose access type is HEARTBEAT (2). For the batch
     * [PAYMENT, ACCESS with a1=2, LEVELUP], the payment cache gets the batch, the heartbeat is
     * skipped, and the other cache gets the same batch.
     */
    private void writeLogsCache(String logsStr) {
        int access_type_id;

        try {
            if (logsStr != null) {
                JSONObject logsJSON = new JSONObject(logsStr);
                JSONArray logsArr = logsJSON.optJSONArray("logs");

                for (int i = 0; i < logsArr.length(); i++) {
                    JSONObject tempLogJSON = logsArr.getJSONObject(i);
                    int log_sub_id = tempLogJSON.optInt("subid");

                    boolean isSaveCacheData = true;

                    if (log_sub_id == JoypleTrackerDWLogSubID.ACCESS.getLogSubID()) {
                        JSONObject tempGameJSON = tempLogJSON.optJSONObject("game");
                        JSONObject tempAccessJSON = tempGameJSON.optJSONObject("access");
                        // The access type of an ACCESS log sits at game.access.a1.
                        access_type_id = tempAccessJSON.optInt("a1");

                        if (access_type_id == JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID()) {
                            isSaveCacheData = false;
                        }
                    }

                    if (isSaveCacheData) {
                        if (log_sub_id == JoypleTrackerDWLogSubID.PAYMENT.getLogSubID()) {
                            CacheManager.getInstance().setPaymentCachedRequest(logsStr);
                        } else {
                            CacheManager.getInstance().setOtherCachedRequest(logsStr);
                        }

                        if (JoypleTrackerLib.isVisibleLog) {
                            Log.i("JoypleTracker", "RequestHttpsAsyncTask::writeLogsCache log_sub_id=" + log_sub_id);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::writeLogsCache JSONException=" + e);
            }
        } catch (NullPointerException e) {
            // Reached when the body has no "logs" array, or when an ACCESS log lacks the game or
            // access object. Logs handled before the throw stay cached.
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "logsStr:"+ logsStr);
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::writeLogsCache NullPointerException=" + e);
            }
        } catch (Exception e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::writeLogsCache Exception=" + e);
            }
        }
    }

    /**
     * Holds the body and HTTP code of a completed exchange, or the exception; tryWriteLogsCache
     * reads only the code and the body.
     */
    static class Result {
        public String mResultValue;
        public int mResultCode;
        public Exception mException;

        public Result(String resultValue, int retCode) {
            this.mResultValue = resultValue;
            this.mResultCode = retCode;
        }

        public Result(Exception exception) {
            this.mException = exception;
        }
    }
}
