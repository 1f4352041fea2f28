/*
 * Stand-in for Google Play services' AchievementsClient: the game's achievements, as a test or the
 * example defines them, keep their steps and state in memory; the screen is an Intent started for
 * a result.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    public static final String ACTION_ACHIEVEMENTS = "standin.games.ACHIEVEMENTS";
    /** The game's achievements by id. */
    public static final Map<String, Achievement> achievements = new ConcurrentHashMap<>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.signedIn(account, new Intent(ACTION_ACHIEVEMENTS));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // forceReload is ignored; the in-memory achievements are always returned, with no cache.
        return Games.signedIn(account, new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    public void setSteps(String id, int numSteps) {
        Achievement achievement = achievements.get(id);
        if (account != null && achievement != null) achievement.setSteps(numSteps);
    }

    public void unlock(String id) {
        Achievement achievement = achievements.get(id);
        if (account != null && achievement != null) achievement.unlock();
    }
}
