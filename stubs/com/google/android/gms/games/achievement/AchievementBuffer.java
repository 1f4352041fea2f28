/*
 * Stand-in for Google Play services' AchievementBuffer: the loaded achievements.
 */
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    /** Lets the loaded achievements go; the buffer is empty after. */
    public void release() {
        achievements.clear();
    }
}
