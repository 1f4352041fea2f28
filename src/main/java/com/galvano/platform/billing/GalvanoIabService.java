/*
 * Connects the app's purchase calls to one market billing backend and to the Galvano payment
 * server. init asks the server for market info, builds the backend that matches the configured
 * market, and starts it. The static mBillingService then serves every later query, purchase and
 * consume call, and is set back to null when setup fails, when stopService runs, or when the
 * market reports it is not connected. A purchase goes from a server payment key, to the market
 * purchase flow, to a server receipt save, and then to a consume or a local subscription record.
 * After a successful setup on consumable markets, receipts for purchases still held by the market
 * are sent again. A logged-in user key is checked before any work, and init must succeed before
 * purchases or inventory queries can reach the market.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.AuthType;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;
import com.galvano.platform.GalvanoService;
import com.galvano.platform.JoypleSharedPreferenceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared entry point for billing, reached through getInstance; the instance fields hold the
 * activity and the promotion state, while the backend itself is held in a static field.
 */
public class GalvanoIabService implements GalvanoService {
	private static final String TAG = "[GalvanoIabService] ";

	private static final String USERKEY_PARAMETER_KEY = "userkey";
	private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
	/**
	 * The started market backend, shared by all calls; null means init has not succeeded yet, or
	 * the backend was dropped, and market calls then answer BILLING_NOT_CONNECT_MARKET instead of
	 * running.
	 */
	private static IIabService mBillingService = null;
	/**
	 * Set by init and used to build results, read and write local pay info, and post consume calls
	 * with runOnUiThread; it stays null until init has run.
	 */
	private Activity mActivity;
	
	/**
	 * Base delay in milliseconds for Alipay receipt retries, multiplied by the attempt number,
	 * which gives waits of 1000, 2000 and 3000 ms.
	 */
	private static final int RETRY_PAY_RECEIPT_CALL_THREAD_TIME = 1000;
	/**
	 * Server error code that requestSaveReceiptWithChina treats as retryable rather than final.
	 */
	private static final int DELAY_RECEIPT_CALLBACK = -117;

	/**
	 * Called at most once per restorePurchasedAsync run, after the inventory loop, if any held
	 * purchase matched a promotion SKU.
	 */
	private OnPromotionItemCheckedListener onPromotionItemCheckListener = null;

	/**
	 * Promotion의 sku list
	 */
	private ArrayList<String> mPromotionItems = new ArrayList<String>();

	/**
	 * Holder idiom: the JVM builds the instance the first time GalvanoIabHolder is touched, and
	 * class initialization is thread-safe, so no locking is needed.
	 */
	public static GalvanoIabService getInstance() {
		return GalvanoIabHolder.instance;
	}

	private static final class GalvanoIabHolder {
		public static GalvanoIabService instance = new GalvanoIabService();
	}

	public interface OnPromotionItemFinishedListener {
		public void onPromotionItemFinished(IabPurchase purchase);
	}

	public interface OnPromotionItemCheckedListener {
		public void onPromotionItemChecked();
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
	}

	/**
	 * The list holds the payment keys cut out by getPaymentKeys, despite the parameter name; it is
	 * null when the server call fails.
	 */
	public interface OnRestoreItemsFinishedListener {
		public void onRestoreItemsFinished(IabResult result, List<String> orderIds);
	}

	public interface OnQueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, IabInventory inv);
	}

	/**
	 * Events that reach the service interface are only logged; billing work goes through the
	 * receivers passed to each request instead.
	 */
	@Override
	public void receiveEvent(GalvanoEvent event, JSONObject response) {
		JoypleLogger.d(TAG + "receiveEvent event = %s, response = %s", event.name(), response);
	}

	/**
	 * Stores the caller's list by reference, not as a copy, so later changes to that list affect
	 * restorePurchasedAsync and getPromotionItem(listener).
	 */
	public void setPromotionItems(ArrayList<String> promotionItems, OnPromotionItemCheckedListener listener) {
		this.mPromotionItems = promotionItems;
		this.onPromotionItemCheckListener = listener;
	}

	/**
	 * IAB 모듈 초기화. 먼저 클라이언트 secret key와 마켓 타입에 맞는 멤버 객체 생성한 뒤 <br> 결제모듈 서비스 바인드 시작
	 * 
	 * Initialize IAP Module. First, create target class<br>
	 * and launch bind service with each client secret key and market type.
	 */
	@SuppressWarnings("static-access")
	public void init(final Activity activity, final OnIabSetupFinishedListener listener) {
		// Stored before the checks so that even the early error results below can be built with
		// this activity.
		this.mActivity = activity;

		/*
		 * [START] 마켓의 종류에 따라 생성되는 Billing Service 객체가 달라지는 부분.
		 * 
		 * [START] According to Market type,
		 * configuration Billing Service will be different.
		 */
		if (TextUtils.isEmpty(Galvano.getInstance().getLoginedUserKey())) {
			// Without a logged-in user key, setup fails at once and no server or market call is
			// made.
			listener.onIabSetupFinished(new IabResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY",  mActivity));
		} else if (mBillingService != null) {
			// A backend that is already started is reused and reported as OK without binding
			// again; to switch markets, call stopService first so that init rebuilds it.
			listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", activity));
		} else {
			// Only on this path is the server asked for market info; the backend is created inside
			// the success callback, so it exists only after the response arrives.
			requestPaymentMarketInfo(new GalvanoEventReceiver() {
				public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
					// optJSONObject returns null when the key is absent; this value is handed as
					// it stands to the OneStore, MyCard and Alipay constructors.
					JSONObject marketInfo = response.optJSONObject("market_info");

					switch (Galvano.getMarket()) {
					case GOOGLE:
						mBillingService = new GoogleIabService(mActivity);
						break;
					case ONESTORE:
						// The OneStore API version comes from the app manifest meta-data, not from
						// the server.
						int clientApiVersion = getOneStoreClientApiVersion(activity);
						// A missing version fails setup with code 3 and returns before
						// startIabService, so mBillingService stays null and a later init tries
						// again.
						if (clientApiVersion == -1) {
							listener.onIabSetupFinished(new IabResult(3, "Not exist iap:api_version meta data.", activity));
							return;
						}
						// Only a version of exactly 4 selects the v4 class; any other value, such
						// as 5, goes to the v5 class.
						if (clientApiVersion == 4) {// API Ver.4
							mBillingService = new OneStoreIabService_v4(mActivity, marketInfo, clientApiVersion);
						} else {// other API versions
							mBillingService = new OneStoreIabService_v5(mActivity, marketInfo, clientApiVersion);
						}
						break;
					case MYCARD:
						mBillingService = new MyCardIabService(mActivity, marketInfo);
						break;
					case ALIPAY:
						mBillingService = new AlipayIabService(mActivity, marketInfo);
						break;
					case AMAZON:
						mBillingService = new AmazonIabService(Galvano.getStaticContext());
						break;
					default:
						break;
					}
					// Setup finishes only when the backend reports it has started; the listener
					// hears the backend's own result and not the server's.
					mBillingService.startIabService(new IIabCallback.OnInitListener() {
						public void success(IabResult result) {
							JoypleLogger.d(TAG + "billingService startIabService Start Success!!!");
							listener.onIabSetupFinished(result);
							// The listener is told first, and only then are held purchases
							// restored, so restore callbacks arrive after setup has been reported.
							if (Galvano.getMarketConsumable()) {
								restorePurchasedAsync();
							}
						}
						public void fail(IabResult result) {
							JoypleLogger.d(TAG + "billingService startIabService fail!!!");
							// Cleared so that the next init builds a new backend instead of
							// reporting the failed one as ready.
							mBillingService = null;
							listener.onIabSetupFinished(result);
						}
					});
				}
				public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
					// A market-info failure passes the server's error code and message straight to
					// the caller.
					listener.onIabSetupFinished(new IabResult(errorCode, errorMessage, mActivity));
				}
			});
		}
	}

	/**
	 * Returns -1 when the package cannot be found or its meta-data has no "iap:api_version".
	 */
	private int getOneStoreClientApiVersion(Activity activity) {
		// Stays -1 when the package lookup fails or no meta-data bundle exists.
		int clientVersion = -1;
		try {
			// GET_META_DATA is needed; without it, ApplicationInfo.metaData is not filled in.
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// A missing key gives the default of -1, which init treats as a setup failure.
				clientVersion = ai.metaData.getInt("iap:api_version", -1);
			}
		} catch (PackageManager.NameNotFoundException e) {
			JoypleLogger.d(TAG + " Could not get package name " + e);
		}
		return clientVersion;
	}

	/**
	 * 결제 서비스를 중지하고 해제한다. <br>
	 * Stops the billing service and releases it.
	 */
	public void stopService() {
		// After this, market calls fail with BILLING_NOT_CONNECT_MARKET until init has run again.
		if (mBillingService != null) {
			mBillingService.stopIabService();
			mBillingService = null;
		}
	}

	/**
	 * Lifecycle calls are forwarded only to a started backend, and do nothing before init.
	 */
	public void onResume() {
		if (mBillingService != null) {
			mBillingService.onResume();
		}
	}

	public void onPause() {
		if (mBillingService != null) {
			mBillingService.onPause();
		}
	}

	/**
	 * Public name for queryInventoryAsync, with the same user key and backend checks.
	 */
	public void queryInventoryItems(boolean querySkuDetails, ArrayList<String> moreSkus, final OnQueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, moreSkus, listener);
	}

	/**
	 * Inapp item buying request function. <br>
	 * First, it requests a payment key from the Galvano server, then
	 * launchPurchaseFlow is called with it.
	 * 
	 * @param sku
	 *            product Id
	 * @param price
	 *            product price
	 * @param itemType
	 *            item type
	 * @param toUserkey
	 *            The opposite party userkey for gift.
	 * @param developerPayload
	 *            developer payload
	 * @param listener
	 */
	public void buyItem(String sku, int price, String itemType, OnIabPurchaseFinishedListener listener) {
		// No gift target and no developer payload: both are passed on as empty strings.
		buyItem(sku, price, itemType, "", "", listener);
	}

	public void buyItem(String sku, int price, String itemType, String toUserkey, OnIabPurchaseFinishedListener listener) {
		buyItem(sku, price, itemType, toUserkey, "", listener);
	}

	public void buyItem(String sku, int price, String itemType, String toUserkey, String developerPayload, OnIabPurchaseFinishedListener listener) {
		
		// The item records its own validation result, which the next overload reads through
		// getCreateResult before any network call.
		JoypleInAppItem item = JoypleInAppItem.createJoypleInAppItem(Galvano.getInstance().getLoginedUserKey(), itemType, sku, itemType, price, developerPayload);
		buyItem(toUserkey, item, listener);
	}
	/**
	 * Checks run in order: user key, started backend, item validation; only after all three pass
	 * is a payment key requested from the server.
	 */
	public void buyItem(String toUserKey, JoypleInAppItem item, OnIabPurchaseFinishedListener listener) {
		if (TextUtils.isEmpty(Galvano.getInstance().getLoginedUserKey())) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY",  mActivity), null);
			
		} else if (mBillingService == null) {
			// Reached whenever the backend has not been started or has been dropped; the caller
			// must run init again before buying.
			String errorMessage = "Cannot stop Google Service during async process. Will be stopped when async operation is finished.";
			IabResult iabResult = new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET, errorMessage, Galvano.getStaticContext());
			listener.onIabPurchaseFinished(iabResult, null);
			
		} else if (TextUtils.isEmpty(Galvano.getInstance().getLoginedUserKey())) {
			mBillingService = null;
			listener.onIabPurchaseFinished(new IabResult(-3502, "Joyple Userkey is null or empty..", Galvano.getStaticContext()), null);
			
		} else {
			// An invalid item is reported with the item's own code and message, and no payment key
			// is requested.
			JoypleInAppItem.InAppItemResult inAppItemResult = item.getCreateResult();
			if (!inAppItemResult.isSuccess()) {
				listener.onIabPurchaseFinished(new IabResult(inAppItemResult.getResponse(), inAppItemResult.getMessage(), mActivity), null);
			} else { 
				// The logged-in user key, the gift target and the item's extra JSON go to the
				// server, which answers with a payment key.
				requestPaymentIabToken(Galvano.getInstance().getLoginedUserKey(), toUserKey, item, new GalvanoEventReceiver() {
					public void onSuccessEvent(GalvanoEvent event, JSONObject response) {

						JoypleLogger.d(TAG + "requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), response);
						// optString returns an empty string when payment_key is missing, so the
						// flow goes on with an empty key rather than stopping.
						final String paymentKey = response.optString("payment_key");
						StringBuilder extraData = new StringBuilder(paymentKey);
						
						// For Google and OneStore, the value passed to the market is
						// "paymentKey#userKey#productId". For Kakao logins,
						// "#loginType#kakaoPlayerId" is appended. MyCard gets
						// "paymentKey,authCode".
						if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE || Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
							// Example: payment key PK1, user U9 and product gem100 give
							// PK1#U9#gem100 for Google or OneStore; a Kakao login turns this into
							// PK1#U9#gem100#type#player. Any other market receives PK1 alone.
							extraData.append("#");
							extraData.append(Galvano.getInstance().getLoginedUserKey());
							extraData.append("#").append(item.getProductId());
							// Append additional kakao user info
							String authTypeStr = JoypleSharedPreferenceManager.getLoginType(Galvano.sContext);
							if (!TextUtils.isEmpty(authTypeStr)) {
								AuthType authType = AuthType.valueOf(authTypeStr);
								JoypleLogger.d(TAG + "user_purchase_data authType : " + authType);
								if (authType == AuthType.KAKAO) {
									extraData.append("#").append(authType.getLoginType());
									extraData.append("#").append(Galvano.getInstance().getKakaoPlayerId());
								}
							}
						} else if (Galvano.getMarket() == GameInfoManager.Market.MYCARD) {
							extraData.append(",").append(response.optString("auth_code"));
						}
					
						// The payment key goes separately so that launchPurchaseFlow can attach it
						// to promo-code purchases that come back without an order id.
						launchPurchaseFlow(item, paymentKey, extraData.toString(), new OnIabPurchaseFinishedListener(){
							public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
								// A not-connected result drops the backend, so later calls fail
								// fast until init runs again.
								if (result.getResponse() == IabResult.BILLING_NOT_CONNECT_MARKET) {
									mBillingService = null;
								}
								if (listener != null) {
									listener.onIabPurchaseFinished(result, purchase);
								}
							}
						});
					}
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
						JoypleLogger.d(TAG + "requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), errorMessage);
						// Only PAYMENT_IAB_TOKEN_FAILED produces a listener call here.
						if (event == GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED) {
							IabResult iabResult = new IabResult(errorCode, errorMessage, mActivity);
							// Code -3420 is passed on unchanged; any other server code is replaced
							// by a network check, and the server's message is dropped.
							if (iabResult.getResponse() == -3420) {
								listener.onIabPurchaseFinished(iabResult, null);
							} else {
								boolean isConnected;
								// getActiveNetworkInfo returns null when no network is active,
								// which counts as not connected.
								ConnectivityManager cm = (ConnectivityManager) Galvano.getStaticContext().getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo netInfo = cm.getActiveNetworkInfo();
								if (netInfo != null && netInfo.isConnectedOrConnecting()) {
									isConnected = true;
								} else {
									isConnected = false;
								}
								if (!isConnected) {
									listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_NETWORK_NOT_CONNECTED, "", mActivity), null);
								} else {
									// With a network present, any other token failure is reported
									// as code 4 with an empty message.
									listener.onIabPurchaseFinished(new IabResult(4, "", mActivity), null);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 결제 실패시 조회 요청 함수 <br>
	 * 유저가 결제했으나 결제 내역 서버에 저장이 실패한 상품의 payment key 목록을 Galvano Server에서 조회한다.
	 * <p>
	 * 
	 * <br>
	 * Requests the payment keys of failed purchased items from the Galvano server.
	 * 
	 * @param listener
	 */
	public void restoreItems(final OnRestoreItemsFinishedListener listener) {
		// Asks the server for payment keys of purchases that were paid but not saved; the market
		// backend is not involved.
		requestPaymentFailRestore(Galvano.getInstance().getLoginedUserKey(), new GalvanoEventReceiver() {
			public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
				JoypleLogger.d(TAG + "restoreItems onSuccessEvent = %s, response = %s", event.name(), response);
				// The comma-separated payment_key string is cut into individual keys by
				// getPaymentKeys.
				String keyStr = response.optString("payment_key");
				List<String> keyList = getPaymentKeys(keyStr);
				// Success is code 0 with the parsed key list.
				listener.onRestoreItemsFinished(new IabResult(0, "", mActivity), keyList);
			}
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				JoypleLogger.d(TAG + "restoreItems onFailedEvent = %s, response = %s", event.name(), errorMessage);
				listener.onRestoreItemsFinished(new IabResult(errorCode, errorMessage, mActivity), null);
			}
		});
	}

	/**
	 * Uses the list stored by setPromotionItems.
	 */
	public void getPromotionItem(OnPromotionItemFinishedListener listener) {
		getPromotionItem(mPromotionItems, listener);
	}

	public void getPromotionItem(ArrayList<String> skus, final OnPromotionItemFinishedListener listener) {
		JoypleLogger.d(TAG + "Search List = " + skus.toString());
		// Goes to the backend directly, asking for SKU details of the promotion SKUs.
		mBillingService.queryInventoryAsync(true, skus, new IIabCallback.OnQueryInventoryListener() {
			public void success(IabInventory inv) {
				JoypleLogger.d(TAG + "success Query Inventory");
				List<IabPurchase> promotionItems = inv.getAllPurchases();
				// Only the first purchase in the inventory is handled. An empty inventory answers
				// null, as a missing purchase does.
				if (promotionItems.size() > 0) {
					// Only the first purchase is handled; any others stay in the inventory
					// untouched.
					final IabPurchase purchase = promotionItems.get(0);
					if (purchase == null) {
						listener.onPromotionItemFinished(null);
					} else {
						// 신규 결제 요청을 위한 request
						requestPaymentIabToken(Galvano.getInstance().getLoginedUserKey(), "", "", new GalvanoEventReceiver() {
							public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
								JoypleLogger.d("[Promotion]requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(),
										response);
								String extraData = response.optString("payment_key");
								purchase.setPaymentKey(extraData);
								// Builds the custom order id as payment key, dot, user key; for
								// example PK1 and U9 give PK1.U9.
								String customOrderId = extraData + "." + Galvano.getInstance().getLoginedUserKey();// payment
								// key.userkey
								purchase.setCustomOrderId(customOrderId);
								// The listener gets the purchase only after the server has saved
								// its receipt; a save failure yields null, exactly as if no
								// promotion item existed.
								requestSaveReceipt(Galvano.getInstance().getLoginedUserKey(), purchase,
										new GalvanoEventReceiver() {

											@Override
											public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
												JoypleLogger.d("[Promotion]requestSaveReceipt onSuccessEvent = %s, response = %s",
														event.name(), response);
												listener.onPromotionItemFinished(purchase);
											}

											@Override
											public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
												JoypleLogger.d("[Promotion]requestSaveReceipt onFailedEvent = %s, response = %s",
														event.name(), errorMessage);
												listener.onPromotionItemFinished(null);
											}

										});

							}

							public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
								JoypleLogger.d("[Promotion]Payment is invalid!!!");
								// A failed payment-key request also yields null, so null alone
								// does not tell the caller which step failed.
								listener.onPromotionItemFinished(null);
							}
						});
					}
				} else {
					// Empty inventory: nothing to redeem.
					listener.onPromotionItemFinished(null);
				}
			}
			public void fail(IabResult result) {
				JoypleLogger.d("[Promotion]Query failed (Promotion Item)");
				// A failed market query likewise yields null.
				listener.onPromotionItemFinished(null);
			}
		});
	}
	
	/**
	 * 이전에 받은 구매 상품에 대한 영수증을 다시 서버에 저장한다.
	 * <p>
	 * 
	 * <br>
	 * Sends the receipt of an earlier purchase to the server again.
	 * 
	 * @param purchaseInfo : The product item you buy at the before
	 * @param listener
	 */
	public void retryPurchaseItem(IabPurchase purchaseInfo, final OnIabPurchaseFinishedListener listener) {
		JoypleLogger.d("[retryPurchaseItem]purchase develop payload : " + purchaseInfo.getDeveloperPayload());
		String purchaseUserKey = purchaseInfo.getUserKey();
		// A purchase without its own user key is saved under the user who is logged in now.
		if (TextUtils.isEmpty(purchaseUserKey)) {
			purchaseUserKey = Galvano.getInstance().getLoginedUserKey();
		}
		final IabPurchase purchase = purchaseInfo;
		// Sends the receipt again through the market-specific path in requestSaveReceipt,
		// including the inventory price lookup for Google and OneStore.
		requestSaveReceipt(purchaseUserKey, purchaseInfo, new GalvanoEventReceiver() {
			public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
				JoypleLogger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), response);
				// Success is reported as code 0 with the same purchase object.
				listener.onIabPurchaseFinished(new IabResult(0, "", mActivity), purchase);
			}
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				JoypleLogger.d(TAG + "requestSaveReceipt errorCode = %d, message : %s", errorCode, errorMessage);
				// On failure the purchase is still returned, so the caller keeps what it needs to
				// retry.
				listener.onIabPurchaseFinished(new IabResult(errorCode, errorMessage, mActivity), purchase);
			}
		});
	}


	/**
	 * 구매한 상품을 소비 처리한다. <br>
	 * 소비 결과는 사용하지 않는다.
	 * 
	 * @param purchaseInfo
	 */
	public void consumePurchaseItem(IabPurchase purchaseInfo) {
		// Wraps one purchase in a list for the list overload.
		ArrayList<IabPurchase> purchaseInfos = new ArrayList<IabPurchase>();
		purchaseInfos.add(purchaseInfo);
		consumePurchaseItem(purchaseInfos);
	}
	
	public void consumePurchaseItem(ArrayList<IabPurchase> purchaseInfos) {
		if (mBillingService != null) {
			// The per-purchase consume results are ignored; without a started backend the call
			// does nothing at all.
			mBillingService.consume(purchaseInfos, new IIabCallback.OnConsumeListener() {
				@Override
				public void onConsumeFinished(List<IabPurchase> purchases, List<IabResult> results) {
					
				}
			});
		}
	}	

	/**
	 * Returns false when no backend exists, so the caller handles the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(mBillingService == null){
			return false;
		} else {
			return mBillingService.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 결제 모듈을 위하여 Market Info를 가져오는 API를 호출하는 함수 <br>
	 * Use for retrieving Market Info datas which be used in Billing modlues.
	 * 
	 * @param receiver
	 */
	private void requestPaymentMarketInfo(final GalvanoEventReceiver receiver) {
		// Wraps the caller's receiver so that both outcomes are logged before being forwarded
		// unchanged.
		GalvanoEventReceiver galvanoEventReceiverWrapper = new GalvanoEventReceiver() {
			public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
				JoypleLogger.d(TAG + " receiveEvent: event: " + event + " data: " + result);
				receiver.onSuccessEvent(event, result);
			}
			public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
				JoypleLogger.d(TAG + "requestPaymentMarketInfo onFailedEvent = %s, errorCode = %d, errorMessage : %s", event.name(), errorCode,
						errorMessage);
				receiver.onFailedEvent(event, errorCode, errorMessage);
			}
		};
		// Sends the client secret and market code by POST; the response supplies the market_info
		// object that init reads.
		AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_MARKETINFO_API)
				.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters("market_code", Galvano.getMarketCode());

		/* 전문 요청 */
		JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
		// MARKET_INFO_IAB and MARKET_INFO_IAB_FAILED are the events registered with this request's
		// response handler.
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[] {
				GalvanoEvent.MARKET_INFO_IAB, GalvanoEvent.MARKET_INFO_IAB_FAILED }, galvanoEventReceiverWrapper));
	}

	/**
	 * 인앱 결제를 위하여 payment key를 받아오는 함수 <br>
	 * Use for retrieving Payment key.
	 * 
	 * @param receiver
	 */
	public void requestPaymentIabToken(String userKey, String toUserKey, JoypleInAppItem item,
			final GalvanoEventReceiver receiver) {

		// Item overload: the item's extra JSON goes as extra_data, along with the device IP and a
		// rooting flag of 1 or 0.
		AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_TOKEN_API)
				.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("to_userkey", toUserKey)
				.addParameters("extra_data", item.toExtraJSONString())
				.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
				.addParameters("rooting", DeviceUtilsManager.getInstance().isRooted() ? 1 : 0);

		/* 전문 요청 */
		JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[] {
				GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED }, receiver));
	}

	/**
	 * 인앱 결제를 위하여 payment key를 받아오는 함수 <br>
	 * Use for retrieving Payment key.
	 * 
	 * @param receiver
	 */
	public void requestPaymentIabToken(String userKey, String toUserKey, String extraInfo,
			final GalvanoEventReceiver receiver) {

		// String overload for callers that have no in-app item; the promotion path passes an empty
		// string here.
		AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_TOKEN_API)
				.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("to_userkey", toUserKey)
				.addParameters("extra_data", extraInfo)
				.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
				.addParameters("rooting", DeviceUtilsManager.getInstance().isRooted() ? 1 : 0);

		/* 전문 요청 */
		JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[] {
				GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED }, receiver));
	}

	/**
	 * 결제 grant 전문 호출 내부 함수 <br>
	 * internal function for call grant Joyple Server
	 * 
	 * @param userKey - user's userkey
	 * @param iabPurchase - Purchased item info
	 * @return server response
	 */
	private JSONObject requestSaveReceiptInternal(String userKey, IabPurchase iabPurchase) {
		// Unlike the other receipt requests, this one sends product_price taken from the purchase
		// itself, not from an inventory lookup.
		AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
				.method(HttpMethod.POST)
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters("payment_key", iabPurchase.getPaymentKey())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("product_id", iabPurchase.getProductId())
				.addParameters("order_id", iabPurchase.getOrderId())
				.addParameters("product_price", iabPurchase.getPrice())
				.addParameters("money_type", iabPurchase.getMoneyType())
				.addParameters("receipt", iabPurchase.getToken())
				.addParameters("transaction", iabPurchase.getReceipt())
				.addParameters("is_subscription", iabPurchase.isSubscription());

		JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
		// Returns the response to the calling thread; the only caller is the worker thread in
		// requestSaveReceiptWithChina, which treats null as failure code 5.
		return runner.get();
	}
	
	/**
	 * Joyple Server 결제 Grant 를 위한 전문 호출 함수 <br>
	 * Function which will call Joyple Server
	 * 
	 * @param userKey - user's userkey
	 * @param iabPurchase - purchased item information
	 * @param receiver - callback function
	 */
	public void requestSaveReceipt(String userKey, IabPurchase iabPurchase, final GalvanoEventReceiver receiver) {
		// 중국 마켓 알리페이 처리,
		if (Galvano.getMarket() == GameInfoManager.Market.ALIPAY) {
			// Alipay receipts go through the retry thread instead of the single asynchronous call
			// used below.
			requestSaveReceiptWithChina(userKey, iabPurchase, receiver);
		} else if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE || Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
			// For Google and OneStore, the product's SKU details are fetched first, to obtain the
			// price and the currency for the receipt.
			ArrayList<String> item = new ArrayList<String>();
			item.add(iabPurchase.getProductId());
			queryInventoryAsync(true, item,  new OnQueryInventoryFinishedListener() {
	            @Override
				public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
	                // A failed lookup is reported as code 4 ITEM_UNAVAILABLE, and no receipt
	                // request is sent.
	                if (result.isSuccess()) {
						AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
	                    .method(HttpMethod.POST)
	                    .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
	                    .addParameters("payment_key", iabPurchase.getPaymentKey())
	                    .addParameters(USERKEY_PARAMETER_KEY, userKey)
	                    .addParameters("market_code", Galvano.getMarketCode())
	                    .addParameters("product_id", iabPurchase.getProductId())
	                    .addParameters("order_id", iabPurchase.getOrderId())
	                    .addParameters("money_type", iabPurchase.getMoneyType())
	                    .addParameters("receipt", iabPurchase.getToken())
	                    .addParameters("transaction", iabPurchase.getReceipt())
	                    .addParameters("is_subscription", iabPurchase.isSubscription());

						IabSkuDetails productDetail = inv.getSkuDetails(iabPurchase.getProductId());
						if( Galvano.getMarket() == GameInfoManager.Market.ONESTORE ){
							// OneStore sends the price as the SKU details give it; Google converts
							// micros, so 1,200,000 micros becomes 1.2.
							requestBuilder.addParameters("product_price",  productDetail.getPrice());
						}else{ // Google: micros to currency units
							requestBuilder.addParameters("product_price",  (double)productDetail.getPriceAmountMicros() / 1000000d);
						}

	                    // user_purchase_data collects the currency, device locale, purchase time
	                    // and package name, plus a Kakao id when that login applies.
	                    JSONObject transactionData = new JSONObject();
	                    try {
	                        transactionData.put("currency", productDetail.getPriceCurrencyCode());
							transactionData.put("country", DeviceUtilsManager.getInstance().getLocale());
	                        transactionData.put("purchase_time", iabPurchase.getPurchaseTime());
	                        transactionData.put("package_name", iabPurchase.getPackageName());
			
							// Make user information for only kakao
							if( iabPurchase.getLoginType() != -1){
								AuthType authType = AuthType.valueOf(iabPurchase.getLoginType());
								JoypleLogger.d(TAG + "user_purchase_data authType : " + authType);
								if (authType == AuthType.KAKAO) {
	                                transactionData.put("uid", iabPurchase.getKakaoId());
	                                transactionData.put("login_type", iabPurchase.getLoginType());
	                            }
	                        }
	                        // If building the JSON throws, this parameter is left out, and the
	                        // receipt request is still sent without it.
	                        requestBuilder.addParameters("user_purchase_data", transactionData.toString());
	                    } catch (JSONException e) {
	                        JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
	                    }

						JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
	                    runner.call(new GalvanoResponseHandler(new GalvanoEvent[] { GalvanoEvent.SAVE_RECEIPT_IAB, GalvanoEvent.SAVE_RECEIPT_IAB_FAILED }, receiver));
	                } else {
	                	// Reported through the receiver with the same failed event that a server
	                	// failure would use.
	                	receiver.onFailedEvent(GalvanoEvent.SAVE_RECEIPT_IAB_FAILED, 4, "ITEM_UNAVAILABLE");
					}
				}
	        });
		} else {
			// Any other market, such as MyCard or Amazon, sends no product_price and skips the
			// inventory lookup.
			AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
					.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
					.addParameters("payment_key", iabPurchase.getPaymentKey())
					.addParameters(USERKEY_PARAMETER_KEY, userKey)
					.addParameters("market_code", Galvano.getMarketCode())
					.addParameters("product_id", iabPurchase.getProductId())
					.addParameters("order_id", iabPurchase.getOrderId())
					.addParameters("money_type", iabPurchase.getMoneyType())
					.addParameters("receipt", iabPurchase.getToken())
					.addParameters("transaction", iabPurchase.getReceipt())
					.addParameters("is_subscription", iabPurchase.isSubscription());

			/* 전문 요청 */
			JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
			runner.call(new GalvanoResponseHandler(new GalvanoEvent[] { GalvanoEvent.SAVE_RECEIPT_IAB,
					GalvanoEvent.SAVE_RECEIPT_IAB_FAILED }, receiver));
		}
	}

	/**
	 * 알리페이 Joyple 전문 처리 <br>
	 * 응답이 지연(-117)되면 Joyple 서버 호출을 최대 3번까지 재시도 하도록 처리.
	 * @param userKey - user's userkey
	 * @param iabPurchase - Purchased product's information
	 * @param receiver - callback function
	 */
	public void requestSaveReceiptWithChina(final String userKey, final IabPurchase iabPurchase, final GalvanoEventReceiver receiver) {
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one; the receiver is called back on that thread.
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable() {
			public void run() {
				JSONObject response = null;

				boolean isResult = false;
				int error_code = 0;
				String errorMsg = "";
				// At most three attempts; only the retryable delay code leads to another one.
				for (int i = 0; i < 3; i++) {
					response = requestSaveReceiptInternal(userKey, iabPurchase);
					// No response at all ends the loop with code 5 and an empty message.
					if (response == null) {
						error_code = 5;
						isResult = false;
						break;
					}
					// optInt gives 0 when status is missing, so a response without status counts
					// as a failure.
					int status = response.optInt("status");
					if (status == 0) {
						error_code = response.optJSONObject("error").optInt("errorCode");
						errorMsg = response.optJSONObject("error").optString("errorType");
						// Example: three delay answers in a row sleep 1000, 2000 and 3000 ms,
						// after which the loop ends and the failure reports the delay code with
						// the server's errorType.
						if (error_code == DELAY_RECEIPT_CALLBACK) {
							JoypleLogger.d(TAG + String.format("Save Receipt (%d) : Retry Count %d", error_code, (i + 1)));

							int delayTime = RETRY_PAY_RECEIPT_CALL_THREAD_TIME * (i + 1);
							try {
								JoypleLogger.d(TAG + "Save Receipt " + error_code + " : Retry count " + i + " delayTime : " + delayTime);
								Thread.sleep(delayTime);
							} catch (InterruptedException e) {
								// An interrupt is only printed; the loop goes on to the next
								// attempt.
								e.printStackTrace();
							}
						} else {
							isResult = false;
							break;
						}
					} else {
						isResult = true;
						break;
					}
				}
				// The results are copied into final locals because the posted Runnable can capture
				// only final variables.
				if (receiver != null) {
					final boolean mIsResult = isResult;
					final int mError_code = error_code;
					final String mErrorMsg = errorMsg;
					final JSONObject mResponse = response;
					// Moves the outcome back to the Handler's thread, so the receiver does not run
					// on this worker thread.
					handler.post(new Runnable() {
						public void run() {
							if (mIsResult) {
								receiver.onSuccessEvent(GalvanoEvent.SAVE_RECEIPT_IAB, mResponse);
							} else {
								receiver.onFailedEvent(GalvanoEvent.SAVE_RECEIPT_IAB_FAILED, mError_code, mErrorMsg);
							}
						}
					});
				}
			}
		});
		// Returns at once; the outcome arrives later through the Handler.
		t.start();
	}

	/**
	 * Subscription Join API provide.
	 * @param transactionId
	 * @param receiver
	 */
	void requestPaySubscriptionCheck(String transactionId, final GalvanoEventReceiver receiver) {

		// Sends the logged-in user key and a transaction id; the callers here pass the purchase
		// token.
		AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_SUBSCRIPTION_CHECK_API)
				.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, Galvano.getInstance().getLoginedUserKey())
				.addParameters("market_code", Galvano.getMarketCode())
				.addParameters("transaction_id", transactionId);

		/* 전문 요청 */
		JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[] {
				GalvanoEvent.SUBSCRIPTION_CHECK_IAB, GalvanoEvent.SUBSCRIPTION_CHECK_IAB_FAILED }, receiver));
	}

	/**
	 * 결제 실패 조회 및 재결제 요청 처리를 위한 조회 호출 함수 <br>
	 * Use for retrieving failed purchase payment only.
	 * 
	 * @param userKey
	 * @param receiver
	 */
	public void requestPaymentFailRestore(String userKey, final GalvanoEventReceiver receiver) {
		// Failed-purchase lookup for the given user and market code; the result is parsed by
		// restoreItems.
		AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RESTORE_API)
				.method(HttpMethod.POST).addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userKey)
				.addParameters("market_code", Galvano.getMarketCode());

		/* 전문 요청 */
		JSONRequestRunner runner = new JSONRequestRunner(requestBuilder);
		runner.call(new GalvanoResponseHandler(new GalvanoEvent[] {
				GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB, GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB_FAILED }, receiver));
	}

	// paymentKey List 반환
	private List<String> getPaymentKeys(String keyStr) {
		// Each comma-separated piece yields 20 characters: the first piece skips two leading
		// characters and every later one skips one. Each piece must be at least 22 or 21
		// characters long, otherwise substring throws StringIndexOutOfBoundsException, and this
		// includes an empty input string.
		String[] paymentKeyArr = keyStr.split(",");
		List<String> keyList = new LinkedList<String>();
		for (int i = 0; i < paymentKeyArr.length; i++) {
			String keyOrigin;
			if (i == 0) {
				keyOrigin = paymentKeyArr[i].substring(2, 22);
			} else {
				keyOrigin = paymentKeyArr[i].substring(1, 21);
			}
			keyList.add(keyOrigin);
		}
		return keyList;
	}

	/**
	 * 결제 모듈 초기화 후 이전에 결제한 복구 가능한 항목에 대해 영수증 저장을 다시 수행하는 함수
	 * <p>
	 * 
	 * <br>
	 * This function will be called after billing setup succeeds.<br> 
	 * Purchases still held by the market are sent to the server again
	 * and consumed; promotion items are reported to the listener.
	 */
	private void restorePurchasedAsync() {
		// Amazon gets a consume call with an empty list; every other market runs a full inventory
		// query with SKU details.
		if (Galvano.getMarket() == GameInfoManager.Market.AMAZON) {
			ArrayList<IabPurchase> iabPurchases = new ArrayList<IabPurchase>();
			consumePurchaseItem(iabPurchases);
		} else {
			queryInventoryItems(true, null, new OnQueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
					if (result.isFailure()) {
						JoypleLogger.d(TAG + " errorCode : " + result.getResponse() + ", errorMessage : "
								+ result.getMessage());
					} else {
						// Promotion checks apply only when setPromotionItems supplied a non-empty
						// list.
						boolean hasGooglePromotion = !(mPromotionItems == null || mPromotionItems.isEmpty());
						boolean hasPromotionItem = false;
						// Save receipts of purchases still held by the market;
						// subscriptions already recorded in local storage are skipped.
						if (inv != null) {
							if (inv.getAllPurchases() != null) {
								for (IabPurchase purchase : inv.getAllPurchases()) {
									final IabPurchase purchaseInfo = purchase;
									final String sku = purchase.getProductId();
									boolean hasPromotionItemSku = false;
									// Check SKU of promotion item list
									if (hasGooglePromotion) {
										// only when payment key not have we will check promotion item
										if (purchaseInfo.getPaymentKey().isEmpty()) {
											for (String promotion : mPromotionItems) {
												JoypleLogger.d("[Promotion]sku =" + sku + " promotion = " + promotion);
												if (sku.equals(promotion)) {
													hasPromotionItemSku = true;
													hasPromotionItem = true;
													JoypleLogger.d("[Promotion]hasPromotionItem!!!");
													break;
												}
											}
										}
									}
									if (hasPromotionItemSku) {
										continue;
									}
									boolean isRequiredSaveReceipt = false;
									// inapp purchases always have their receipt sent again; any
									// other type is looked up in local pay info under its payment
									// key.
									if (purchase.getItemType().equals("inapp")) {
										isRequiredSaveReceipt = true;
									} else {
										// No local record means this subscription has never been
										// saved, so its receipt is sent.
										LocalPayInfo localPayInfo = BillingUtils.getLocalPayInfo(mActivity, purchase.getPaymentKey());

										if (localPayInfo == null) {
											JoypleLogger.d(TAG + "localPayInfo is null");
											isRequiredSaveReceipt = true;
										} else {
											// A local record with a different order id is updated
											// and reported through the subscription check instead
											// of a receipt save; a matching order id means nothing
											// is sent.
											if (!localPayInfo.getOrderId().equals(purchase.getOrderId())) {
												BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
												requestPaySubscriptionCheck(purchase.getToken(), new GalvanoEventReceiver() {
													public void onSuccessEvent(GalvanoEvent event, JSONObject response) {

													}
													public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {

													}
												});
											}
										}
									}

									// The receipt is sent under the purchase's own user key, or
									// the logged-in key when the purchase has none.
									if (isRequiredSaveReceipt) {

										retryPurchaseItem(purchase, new OnIabPurchaseFinishedListener() {
											public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
												// inapp purchases are consumed on the UI thread
												// unless the server answered -4 or -5, in which case
												// they remain unconsumed.
												if (purchaseInfo.getItemType().equals("inapp")) {
													if (result.getResponse() != -4
															&& result.getResponse() != -5) {
														mActivity.runOnUiThread(new Runnable() {
															public void run() {
																ArrayList<IabPurchase> purchaseInfos = new ArrayList<IabPurchase>();
																purchaseInfos.add(purchaseInfo);
																consumePurchaseItem(purchaseInfos);
															}
														});
													}
												} else {
													// For subscriptions, a success records the order id
													// locally; -3419 also records it and then runs the
													// subscription check.
													if (result.isSuccess()) {
														BillingUtils.saveLocalPayInfo(mActivity, purchaseInfo.getPaymentKey(),
																purchaseInfo.getOrderId());
													} else if (result.getResponse() == -3419) {
														BillingUtils.saveLocalPayInfo(mActivity, purchaseInfo.getPaymentKey(),
																purchaseInfo.getOrderId());
														requestPaySubscriptionCheck(purchaseInfo.getToken(),
																new GalvanoEventReceiver() {
																	public void onSuccessEvent(GalvanoEvent event, JSONObject response) {

																	}
																	public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
																
																	}
																});
													}
												}
											}
										});

									}
								}
							}
						}
						// The promotion listener runs once, after all purchases have been
						// processed, rather than once per match.
						if (hasPromotionItem) {
							if (onPromotionItemCheckListener != null) {
								onPromotionItemCheckListener.onPromotionItemChecked();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 해당 market 의 보유 상품 및 상품 정보를 조회하는 함수.<br>
	 * 
	 * @param querySkuDetails
	 * @param moreSkus
	 * @param listener
	 */
	private void queryInventoryAsync(boolean querySkuDetails, ArrayList<String> moreSkus, final OnQueryInventoryFinishedListener listener) {
		// Same guard order as buyItem: user key first, then a started backend.
		if (TextUtils.isEmpty(Galvano.getInstance().getLoginedUserKey())) {
			listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_ERROR_INITIALIZE_NOT_USERKEY, "BILLING_ERROR_INITIALIZE_NOT_USERKEY",  mActivity), null);
		} else if (mBillingService == null) {
			// No started backend: the listener gets BILLING_NOT_CONNECT_MARKET and a null
			// inventory.
			String errorMessage = "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished.";
			IabResult iabResult = new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET, errorMessage, Galvano.getStaticContext());
			listener.onQueryInventoryFinished(iabResult, null);
		} else if (TextUtils.isEmpty(Galvano.getInstance().getLoginedUserKey())) {
			mBillingService = null;
			IabResult iabResult = new IabResult(-3502, "Joyple Userkey is null or empty..", Galvano.getStaticContext());
			listener.onQueryInventoryFinished(iabResult, null);
		} else {
			mBillingService.queryInventoryAsync(querySkuDetails, moreSkus, new IIabCallback.OnQueryInventoryListener() {
				public void success(IabInventory inv) {
					JoypleLogger.d(TAG + "success Query Inventory");
					// The backend's success is wrapped in an OK result so that callers can test
					// isSuccess.
					IabResult iabResult = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "success", mActivity);
					listener.onQueryInventoryFinished(iabResult, inv);
				}
				public void fail(IabResult result) {
					JoypleLogger.d(TAG + "failed Query Inventory");
					// A not-connected failure drops the backend, so later calls need init again.
					if (result.getResponse() == IabResult.BILLING_NOT_CONNECT_MARKET) {
						mBillingService = null;
					}
					listener.onQueryInventoryFinished(result, null);
				}
			});
		}
	}

	/**
	 * 인자로 들어오는 paymentKey와 상품 정보로 실 결제 모듈 시작. <br>
	 * Starts the market purchase flow. On success the receipt is saved to the
	 * Joyple server and the result is sent to onIabPurchaseFinished listener.
	 * 
	 * @param inAppItem
	 * @param paymentKey 
	 * @param extraData - custom order ID
	 * @param listener
	 */
	private void launchPurchaseFlow(final JoypleInAppItem inAppItem, final String paymentKey, String extraData,
			final OnIabPurchaseFinishedListener listener) {
		// The extra data string goes to the market with the purchase; the payment key is held back
		// for promo-code purchases.
		mBillingService.launchPurchaseFlow(mActivity, inAppItem, extraData, new IIabCallback.OnPurchaseListener() {
			public void success(IabPurchase purchase) {
				String payload = purchase.getDeveloperPayload();
				String orderId = purchase.getOrderId();
				final IabPurchase purchaseInfo = purchase;
				JoypleLogger.d(TAG + "For Promo code payload:" + payload + " , orderId:" + orderId);
				// When both the payload and the order id are empty, the purchase is treated as a
				// promo code: it receives the payment key and the custom order id, for example
				// PK1.U9.
				if (ObjectUtils.isEmpty(payload) && ObjectUtils.isEmpty(orderId)) {
					JoypleLogger.d(TAG + "For Promo code");
					purchase.setPaymentKey(paymentKey);
					String customOrderId = paymentKey + "." + Galvano.getInstance().getLoginedUserKey();// payment key.userkey
					purchase.setCustomOrderId(customOrderId);
				}
				// The purchase counts as finished only after the server saves its receipt; the
				// market purchase alone is not reported as success.
				requestSaveReceipt(Galvano.getInstance().getLoginedUserKey(), purchaseInfo, new GalvanoEventReceiver() {
					public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
						JoypleLogger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), response);
						listener.onIabPurchaseFinished(new IabResult(0, "", mActivity), purchaseInfo);
						// The listener hears of success before the consume; inapp items are
						// consumed on the UI thread, while other types record the payment key and
						// order id locally.
						if (purchaseInfo.getItemType().equals("inapp")) {
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									ArrayList<IabPurchase> purchaseInfos = new ArrayList<IabPurchase>();
									purchaseInfos.add(purchaseInfo);
									consumePurchaseItem(purchaseInfos);
								}
							});
						} else {
							BillingUtils.saveLocalPayInfo(mActivity, purchaseInfo.getPaymentKey(), purchaseInfo.getOrderId());
						}
					}
					// A failed save still passes the purchase, so retryPurchaseItem can send it
					// again later.
					public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
						JoypleLogger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), errorMessage);
						listener.onIabPurchaseFinished(new IabResult(errorCode, errorMessage, mActivity), purchaseInfo);
					}
				});
				JoypleLogger.d(TAG + "launchPurchaseFlow!!!");
			}
			// A market failure passes the backend's own result with no purchase.
			public void fail(IabResult result) {
				listener.onIabPurchaseFinished(result, null);
			}
			// Cancellation is reported as code 1, along with whatever purchase the backend
			// supplied.
			public void cancelled(IabPurchase purchase) {
				JoypleLogger.d(TAG + "Cancelled!!!");
				listener.onIabPurchaseFinished(new IabResult(1, "", mActivity), purchase);
			}
			// An item the user already owns is reported as code 7, with its purchase.
			public void alreadyOwned(IabPurchase purchase) {
				listener.onIabPurchaseFinished(new IabResult(7, "", mActivity), purchase);
			}
		});
	}

}
