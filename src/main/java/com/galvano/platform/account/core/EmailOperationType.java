package com.galvano.platform.account.core;

/**
 * The e-mail account operations of Joyple.managementEmailAccount, one for each e-mail call of
 * Profile.
 */
public enum EmailOperationType {
    /** Links an e-mail account to the signed-in user (Profile.requestEnrollAccount). */
    EMAIL_REGISTER,
    /** Profile.requestFindPassword. */
    EMAIL_FIND_PASSWORD,
    /** Profile.requestCheckPassword. */
    EMAIL_CHECK_PASSWORD,
    /** Profile.requestEditPassword. */
    EMAIL_CHANGE_PASSWORD,
    /** Profile.requestSendAuthEmail. */
    EMAIL_SEND_CERTIFICATION,
    /** Profile.requestCheckExistAccount. */
    EMAIL_CHECK_EXIST,
    /** Profile.requestEditAccount. */
    EMAIL_CHANGE_ADDRESS,
}
