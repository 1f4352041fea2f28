/*
 * Numbers the UI screens from 0 to 4. valueOf(int) maps a number back to its constant, and any
 * other value, e.g. 9 or -1, falls back to LOGIN_UI rather than throwing.
 */
package com.galvano.platform.account.core;

public enum JoypleUIType {

	NONE(0), 
	LOGIN_UI(1), 
	SWITCH_ACCOUNT_UI(2), 
	ACCOUNT_SETTING_UI(3),
	GUEST_ACCOUNT_LINK_UI(4);

	private int loginViewType;

	private JoypleUIType(int loginViewType) {
		this.loginViewType = loginViewType;
	}

	public int getLoginUIType() {
		return this.loginViewType;
	}

	public static JoypleUIType valueOf(int loginViewType) {
		JoypleUIType type = JoypleUIType.LOGIN_UI;
		switch (loginViewType) {
		case 0:
			type = JoypleUIType.NONE;
			break;

		case 1:
			type = JoypleUIType.LOGIN_UI;
			break;

		case 2:
			type = JoypleUIType.SWITCH_ACCOUNT_UI;
			break;

		case 3:
			type = JoypleUIType.ACCOUNT_SETTING_UI;
			break;

		case 4:
			type = JoypleUIType.GUEST_ACCOUNT_LINK_UI;
			break;
		}

		return type;
	}
}
