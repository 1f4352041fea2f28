package com.galvano.platform.push;

/**
 * @brief RegistrationID instance class(Notification reg instance).
 * @see {@link #getRegistrationID}
 */
public class RegistrationID {
    /**
     * Push channel the token belongs to. JoyplePushService picks ADM when the manufacturer is
     * "Amazon", and GCM otherwise.
     */
    public enum TYPE {
        GCM,
        ADM
    }

    private TYPE _type;
    private String _registrationID;

    /**
     * Immutable value pair of the channel type and its token.
     */
    public RegistrationID(TYPE type, String registrationID) {
        _type = type;
        _registrationID = registrationID;
    }

    public TYPE getType() {
        return _type;
    }

    public String getRegistrationID() {
        return _registrationID;
    }

} // end class
