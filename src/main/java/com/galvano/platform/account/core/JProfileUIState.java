/*
 * Holds one profile UI state kind together with a JSON payload string; setUiStateData builds that
 * payload from the user key, account id and dup type, then returns this for chaining.
 */
package com.galvano.platform.account.core;

import com.galvano.android.utils.JoypleLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JProfileUIState {

	private static final String TAG = "[JProfileUIState] ";

	private final UIStateType _uiStateType;
	/**
	 * Stays an empty string until setUiStateData runs, so a reader gets "" rather than null.
	 */
	private String _uiStateData = "";

	public enum UIStateType {
		WITHDRAW, DUPLICATE_ACCOUNT, CLOSED
	}

	public JProfileUIState(UIStateType uiStateType) {
		this._uiStateType = uiStateType;
	}

	public UIStateType getUiStateType() {
		return _uiStateType;
	}

	public String getUiStateData() {
		return _uiStateData;
	}

	public JProfileUIState setUiStateData(String userkey, String accountId, int dupType) {

		JSONObject data = new JSONObject();

		try {
			data.put("userkey", userkey);
			data.put("account_id", accountId);
			data.put("dup_type", dupType);

		} catch (JSONException e) {
			JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
		}
		_uiStateData = data.toString();
		return this;
	}
}
