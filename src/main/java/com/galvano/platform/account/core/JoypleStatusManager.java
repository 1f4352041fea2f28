package com.galvano.platform.account.core;

import java.util.ArrayList;
import java.util.List;

public class JoypleStatusManager {

	public interface StatusCallback {
		public void notifyStatus(Status status);
	}

	public enum Status {
		JOYPLE_POLICY_START,		// 약관 동의 시작
		JOYPLE_POLICY_SHOW,			// 약관 동의 뷰 보여짐
		JOYPLE_POLICY_END,			// 약관 동의 종료
		JOYPLE_AUTH_SHOW,
		BILLING_GOOGLE_PROMOTION	// 구글 결재 프로모션 받았음
	}

	/**
	 * Plain list with no locking; adding or removing a callback during notifyStatus throws a
	 * concurrent modification error.
	 */
	private List<StatusCallback> _joypleStatusCallback = new ArrayList<StatusCallback>();

	// singleton implement.
	private JoypleStatusManager() {}

	private static final class JoypleStatusHolder {
		public static final JoypleStatusManager instance = new JoypleStatusManager();
	}

	public static JoypleStatusManager getInstance() {
		return JoypleStatusHolder.instance;
	}

	public void addStatusCallback(StatusCallback statusCallback) {
		_joypleStatusCallback.add(statusCallback);
	}

	public void removeStatusCallback(StatusCallback statusCallback) {
		_joypleStatusCallback.remove(statusCallback);
	}

	/**
	 * Callbacks run in registration order.
	 */
	public void notifyStatus(Status status) {
		for(StatusCallback callback : _joypleStatusCallback) {
			callback.notifyStatus(status);
		}
	}
}
