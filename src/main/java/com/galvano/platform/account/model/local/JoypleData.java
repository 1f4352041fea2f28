package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleFriendsInfo;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleObject;

import java.util.List;

/**
 * The last profile, friends and search results that the servers gave, kept in memory until the
 * session ends.
 */
public class JoypleData {
    /**
     * The holder class is loaded, and the instance made, only on the first getInstance call; class
     * initialization makes that safe across threads.
     */
    private static final class JoypleDataHolder {
        static final JoypleData instance = new JoypleData();
    }

    public static JoypleData getInstance() {
        return JoypleDataHolder.instance;
    }

    private JoypleProfile profile;
    private JoypleFriends friends;
    private List<JoypleFriendsInfo> searchedUsers;

    /**
     * Keeps a model that the local getters read; other models are not kept.
     */
    public synchronized void save(JoypleObject object) {
        if (object instanceof JoypleProfile) profile = (JoypleProfile) object;
        if (object instanceof JoypleFriends) friends = (JoypleFriends) object;
        // Only the users list is kept, not the JoypleUsers object.
        if (object instanceof JoypleUsers) searchedUsers = ((JoypleUsers) object).getUsers();
    }

    /**
     * The getters give null after this until the next save.
     */
    public synchronized void clear() {
        profile = null;
        friends = null;
        searchedUsers = null;
    }

    public synchronized JoypleProfile getProfile() {
        return profile;
    }

    public synchronized JoypleFriends getFriends() {
        return friends;
    }

    public synchronized List<JoypleFriendsInfo> getSearchedUsers() {
        return searchedUsers;
    }
}
