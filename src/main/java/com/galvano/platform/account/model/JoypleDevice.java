package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

/**
 * A device of the user's profile.
 */
public interface JoypleDevice extends JoypleObject {
}
