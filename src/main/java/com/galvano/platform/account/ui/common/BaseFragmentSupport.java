package com.galvano.platform.account.ui.common;

/**
 * What an activity hosting the account fragments does with them: add the first screen, switch to
 * another one with a back stack entry, and go back one entry.
 */
public interface BaseFragmentSupport {
    /**
     * Adds without a back stack entry, unlike switchFragment.
     */
    void addFragment(BaseFragment fragment);

    void switchFragment(BaseFragment fragment);

    /**
     * Returns false when a PASS screen was popped together with the screen below it.
     */
    boolean popFragment();
}
