/*
 * Sends the tracker's init request as a JSON POST over HTTPS off the main thread, then applies the
 * reply on the main thread. doInBackground returns the raw body and HTTP code in a Result. On
 * status 1, onPostExecute sets the two collection flags from islogs1 and islogs2, clears the
 * init-requesting flag and asks the library to resend logs. Any failure schedules a fresh task 5 s
 * later. The static requestCount, shared by all instances, limits this to two retries, after which
 * both collection flags are turned off.
 */
package com.galvano.tracker.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvano.tracker.JoypleTrackerLib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequestHttpsAsyncTask extends AsyncTask<String, Void, InitRequestHttpsAsyncTask.Result> {
    /**
     * Value of the reply's "status" field that means the server accepted the init request.
     */
    private static final int API_REQUEST_SUCCESS = 1;
    /**
     * An islogs1 or islogs2 value equal to this turns that collection on; any other value,
     * including 0 from a missing key, turns it off.
     */
    private static final int COLLECT_ON = 1;
    private static final int MAX_RETRY_REQUEST = 2;      // 총 3번 (첫번째 + 2번 재시도)
    private String urlString;
    private String paramString;
    /**
     * Per-instance failure flag: doInBackground sets it for a non-200 reply and onPostExecute
     * makes the final decision. Each retry is a new instance, so every attempt starts with it
     * false.
     */
    private boolean isRequestFail = false;
    /**
     * Static so the count survives across the chained retry instances; it goes back to 0 on
     * success and when the retries give up.
     */
    private static int requestCount;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * @params urlString
     * @params params
     * @params connectTimeout
     * @params readTimeout
     * HttpsURLConnection 사용
     */
    @Override
    protected Result doInBackground(String... params) {
        Result result = null;

        // Callers pass four strings: url, JSON body, connect timeout and read timeout in
        // milliseconds.
        if (!isCancelled() && params != null && params.length > 0) {
            urlString = params[0];
            paramString = params[1];
            Integer connectTimeout = Integer.parseInt(params[2]);
            Integer readTimeout = Integer.parseInt(params[3]);

            try {
                URL url = new URL(urlString);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setConnectTimeout(connectTimeout);
                httpsURLConnection.setReadTimeout(readTimeout);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                // With redirects off, a 3xx reply reaches getResponseCode as it is and counts as a
                // failure, because only a 200 body is read.
                httpsURLConnection.setInstanceFollowRedirects(false);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(httpsURLConnection.getOutputStream(), "UTF-8"));
                bufferedWriter.write(paramString);
                bufferedWriter.close();

                int retCode = httpsURLConnection.getResponseCode();

                String resultStr = "";
                if (retCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "UTF-8"));
                    String tempReadStr = bufferedReader.readLine();
                    while (tempReadStr != null) {
                        // Each line gets a trailing newline, so a one-line body {"status":1}
                        // becomes {"status":1}\n, which JSONObject still parses.
                        resultStr += tempReadStr + "\n";
                        tempReadStr = bufferedReader.readLine();
                    }
                    bufferedReader.close();
                } else {
                    // For a non-200 code the body stays "", so onPostExecute also sees an empty
                    // value and takes the failure path.
                    this.isRequestFail = true;
                }
                httpsURLConnection.disconnect();

                if (JoypleTrackerLib.isVisibleLog) {
                    Log.i("JoypleTracker", "InitRequestHttpsAsyncTask::doInBackground resultStr=" + resultStr);
                    Log.i("JoypleTracker", "InitRequestHttpsAsyncTask::doInBackground retCode=" + retCode);
                }

                result = new Result(resultStr, retCode);
            } catch (Exception e) {
                if (JoypleTrackerLib.isVisibleLog) {
                    Log.i("JoypleTracker", "InitRequestHttpsAsyncTask::doInBackground Exception=" + e);
                }
                // This constructor leaves mResultValue null, which onPostExecute treats as a
                // failed request.
                result = new Result(e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // Only a non-empty body is parsed. An empty body from a non-200 reply, or a null body from
        // an exception, counts as a failure.
        if (result.mResultValue != null && result.mResultValue.length() > 0) {
            try {
                JSONObject resJSON = new JSONObject(result.mResultValue);

                int retStatus = resJSON.optInt("status");

                if (retStatus == API_REQUEST_SUCCESS) {
                    this.isRequestFail = false;
                    // Success resets the shared retry counter, so a later failure again gets the
                    // full two retries.
                    requestCount = 0;

                    JSONObject resultJSON = resJSON.optJSONObject("result");

                    if (resultJSON.optInt("islogs1") == COLLECT_ON) {
                        JoypleTrackerLib.getInstance().setIsAllCollect(true);
                    } else {
                        JoypleTrackerLib.getInstance().setIsAllCollect(false);
                    }

                    if (resultJSON.optInt("islogs2") == COLLECT_ON) {
                        JoypleTrackerLib.getInstance().setIsFiveMinCollect(true);
                    } else {
                        JoypleTrackerLib.getInstance().setIsFiveMinCollect(false);
                    }

                    // Active 가 Success 일 경우에만.
                    JoypleTrackerLib.getInstance().setIsInitAPIRequesting(false);
                    JoypleTrackerLib.getInstance().retryRequestLogs();
                } else {
                    // Any status other than 1, including 0 from a missing "status" key, counts as
                    // a failure.
                    this.isRequestFail = true;
                }
            } catch (JSONException e) {
                if (JoypleTrackerLib.isVisibleLog) {
                    Log.i("JoypleTracker", "InitRequestHttpsAsyncTask::onPostExecute Exception=" + e);
                }

                this.isRequestFail = true;
            }
        } else {
            this.isRequestFail = true;
        }

        if (this.isRequestFail) {
            // Trace with MAX_RETRY_REQUEST 2. The first failure makes the count 1 and schedules a
            // retry, and the second makes it 2 and retries again. The third makes it 3, which
            // exceeds the limit, so the else branch gives up.
            requestCount++;
            // Stays true while retries are pending; the shown code clears it only on success or
            // when the retries run out.
            JoypleTrackerLib.getInstance().setIsInitAPIRequesting(true);

            if (requestCount <= MAX_RETRY_REQUEST) {
                SSLConnect sslConnect = new SSLConnect();

                // postHttps installs a new process-wide default SSL socket factory for
                // HttpsURLConnection before the retry task opens its own connection.
                sslConnect.postHttps(urlString, 5000, 5000);

                // An AsyncTask executes only once, so each retry needs a new instance. It reuses
                // the same url and body with 5000 ms timeouts, and starts 5 s later through the
                // main looper, which onPostExecute runs on and which stays free in the meantime.
                final InitRequestHttpsAsyncTask initRequestHttpsAsyncTask = new InitRequestHttpsAsyncTask();

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        initRequestHttpsAsyncTask.execute(urlString, paramString, "5000", "5000");
                    }
                }, 5000);
            } else {
                // Giving up resets the counter so the next failure starts from zero, turns both
                // collection flags off and clears the requesting flag.
                requestCount = 0;

                JoypleTrackerLib.getInstance().setIsAllCollect(false);
                JoypleTrackerLib.getInstance().setIsFiveMinCollect(false);

                JoypleTrackerLib.getInstance().setIsInitAPIRequesting(false);
            }
        }
    }

    /**
     * Carries the body and HTTP code of a completed exchange, or the exception that ended it;
     * onPostExecute reads only mResultValue.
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
