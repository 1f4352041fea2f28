/*
 * Models the friends answer. Each getter maps to its JSON array, so an absent array yields null
 * rather than an empty list.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.PropertyName;
import com.galvano.platform.account.model.common.JoypleObject;

import java.util.List;

/**
 * The user's friends lists.
 */
public interface JoypleFriends extends JoypleObject {
    @PropertyName("friends")
    List<JoypleFriendsInfo> getAllFriends();

    @PropertyName("game_friends")
    List<JoypleFriendsInfo> getGameFriends();

    @PropertyName("recommend_users")
    List<JoypleFriendsInfo> getRecommendUsers();
}
