/*
 * Exposes account-server endpoint strings as public constants, each built by concatenating a fixed
 * path onto the base string from GalvanoConfig.getAccountServer(). Most paths carry a /v2 prefix,
 * while logout, e-mail certificate sending, advertising-id collection and the real-name pair are
 * unversioned.
 */
package com.galvano.platform.account;

import com.galvano.platform.GalvanoConfig;

/**
 * Every endpoint is built by appending a path to GalvanoConfig.getAccountServer() once, when this
 * class is first initialized, so a server change made after that point is not picked up by these
 * constants.
 */
public class GalvanoAccounts {		

	/**
	 * The base string is used exactly as returned, so a base ending in a slash would yield a
	 * doubled slash before the path.
	 */
	public static final String AUTHENTICATION_URI					= GalvanoConfig.getAccountServer()+"/v2/login";
	public static final String REISSUED_URI						= GalvanoConfig.getAccountServer()+"/v2/auto-login";	
	/**
	 * The logout path lacks the /v2 prefix that the neighbouring login and join paths use.
	 */
	public static final String DISCONNECT_URI						= GalvanoConfig.getAccountServer()+"/session/logout";	
	public static final String JOIN_URI							= GalvanoConfig.getAccountServer()+"/v2/users/join";	
	public static final String WITHDRAW_URI						= GalvanoConfig.getAccountServer()+"/v2/users/deactivate";
	
	/**
	 * Dormant accounts get their own login and password paths, separate from the regular user
	 * paths below.
	 */
	public static final String DORMANT_USER_AUTHENTICATION_URI		= GalvanoConfig.getAccountServer()+"/v2/dormant-account/revoke-login";	
	public static final String DORMANT_USER_FIND_PW_URI			= GalvanoConfig.getAccountServer()+"/v2/dormant-account/pw/find";	
	public static final String ACCOUNT_CHECK_URI					= GalvanoConfig.getAccountServer()+"/v2/thirdparty/check";
	public static final String FIND_PW_URI							= GalvanoConfig.getAccountServer()+"/v2/users/pw/find";
	public static final String PASSWORD_CHECK_URI					= GalvanoConfig.getAccountServer()+"/v2/users/pw/check";
	public static final String AUTH_EMAIL_SEND_URI					= GalvanoConfig.getAccountServer()+"/email/certkey/send";	
	public static final String PASSWORD_CHANGE_URI					= GalvanoConfig.getAccountServer()+"/v2/users/pw/change";	
	
	/**
	 * This group shares the /v2/thirdparty prefix with ACCOUNT_CHECK_URI above.
	 */
	public static final String THIRD_PARTY_ACCOUNT_LINK_URI		= GalvanoConfig.getAccountServer()+"/v2/thirdparty/link";
	public static final String VERIFY_ACCOUNT_SEARCH_URI			= GalvanoConfig.getAccountServer()+"/v2/thirdparty/verify";
	public static final String MERGE_ACCOUNT_URI					= GalvanoConfig.getAccountServer()+"/v2/thirdparty/change";

	
	public static final String ADVERTISINGID_COLLECT_URI			= GalvanoConfig.getAccountServer()+"/collect/ad-id";
	/**
	 * These two constants have no URI suffix in their names and no /v2 prefix in their paths.
	 */
	public static final String CHECK_EXIST_CHINESE_REALNAME			= GalvanoConfig.getAccountServer()+"/users/realname/exists";
	public static final String ADD_CHINESE_REALNAME					= GalvanoConfig.getAccountServer()+"/users/realname/add";
	
}
