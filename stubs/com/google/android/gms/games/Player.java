/*
 * Stand-in for Google Play services' Player: the signed-in account's Play Games player.
 */
package com.google.android.gms.games;

public class Player {
    final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }
}
