/*
 * Stand-in for Google Play services' Achievement: one of the game's achievements, standard or
 * incremental, with its steps and state.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int type;
    private final int totalSteps;
    private int currentSteps;
    private int state = STATE_REVEALED;

    /** An achievement of the game; totalSteps counts only for an incremental one. */
    public Achievement(String achievementId, int type, int totalSteps) {
        this.achievementId = achievementId;
        this.type = type;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /** Steps only go up; reaching the total unlocks the achievement. */
    public synchronized void setSteps(int steps) {
        currentSteps = Math.max(currentSteps, Math.min(steps, totalSteps));
        if (currentSteps == totalSteps) state = STATE_UNLOCKED;
    }

    public synchronized void unlock() {
        state = STATE_UNLOCKED;
    }
}
