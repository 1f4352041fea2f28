/*
 * Stand-in for Google Play services' VideosClient: whether this device can capture video is kept
 * in memory (yes unless a test says otherwise); the capture overlay is an Intent started for a
 * result.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient {
    public static final String ACTION_CAPTURE_OVERLAY = "standin.games.CAPTURE_OVERLAY";
    /** The status a capture request fails with on a device that cannot capture. */
    public static final int VIDEO_NOT_SUPPORTED = 9000;
    public static volatile boolean captureSupported = true;

    private final GoogleSignInAccount account;

    VideosClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getCaptureOverlayIntent() {
        if (account != null && !captureSupported) {
            return Tasks.forException(new ApiException(new Status(VIDEO_NOT_SUPPORTED)));
        }
        return Games.signedIn(account, new Intent(ACTION_CAPTURE_OVERLAY));
    }
}
