/*
 * Stand-in for Google Play services' GamesClient: Play Games pop-ups are not drawn here, so the
 * view they would attach to is only taken.
 */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }
}
