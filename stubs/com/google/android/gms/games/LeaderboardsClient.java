/*
 * Stand-in for Google Play services' LeaderboardsClient: each leaderboard keeps the best (highest)
 * score submitted to it, in memory; its screens are Intents started for a result.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    public static final String ACTION_LEADERBOARDS = "standin.games.LEADERBOARDS";
    /** The best score on each leaderboard, by leaderboard id. */
    public static final Map<String, Long> scores = new ConcurrentHashMap<>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.signedIn(account, new Intent(ACTION_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Games.signedIn(account, new Intent(ACTION_LEADERBOARDS).putExtra("leaderboardId", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        if (account == null) return;
        // Always keeps the highest score; real leaderboards can rank lower scores as better.
        scores.merge(leaderboardId, score, Math::max);
    }
}
