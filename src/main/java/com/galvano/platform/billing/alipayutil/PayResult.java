package com.galvano.platform.billing.alipayutil;

import com.galvano.platform.billing.IIabCallback;
import com.galvano.platform.billing.JoypleInAppItem;

import java.util.Map;

/**
 * What PayTask answered for one order ("resultStatus", "result", "memo"), with the item and the
 * purchase listener it belongs to. Status 9000 is a paid order.
 */
public class PayResult {
	private final JoypleInAppItem mRequestItem;
	private final IIabCallback.OnPurchaseListener mPurchaseListener;
	private final String mResultStatus;
	private final String mResult;
	private final String mMemo;

	public PayResult(JoypleInAppItem requestItem, Map<String, String> rawResult, IIabCallback.OnPurchaseListener purchaseListener) {
		mRequestItem = requestItem;
		mPurchaseListener = purchaseListener;
		// Without a raw result, all three are null: isSuccess is false and getResultStatus is
		// 4000.
		mResultStatus = rawResult == null ? null : rawResult.get("resultStatus");
		mResult = rawResult == null ? null : rawResult.get("result");
		mMemo = rawResult == null ? null : rawResult.get("memo");
	}

	public boolean isSuccess() {
		// An exact string match; no other status counts as paid.
		return "9000".equals(mResultStatus);
	}

	/**
	 * The status as a number; a missing or unreadable one counts as a failed order (4000).
	 */
	public int getResultStatus() {
		try {
			// parseInt also throws NumberFormatException on null, so a missing status lands in the
			// catch.
			return Integer.parseInt(mResultStatus);
		} catch (NumberFormatException e) {
			return 4000;
		}
	}

	public String getResult() { return mResult; }
	public String getMemo() { return mMemo; }
	public JoypleInAppItem getRequestItem() { return mRequestItem; }
	public IIabCallback.OnPurchaseListener getPurchaseListener() { return mPurchaseListener; }

	@Override
	public String toString() {
		return "resultStatus={" + mResultStatus + "};memo={" + mMemo + "};result={" + mResult + "}";
	}
}
