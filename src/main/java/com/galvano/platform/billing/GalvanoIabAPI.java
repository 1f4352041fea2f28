/*
 * Holds the five billing-server addresses that this package uses. Each is the configured billing
 * server followed by a fixed path under /payment.
 */
package com.galvano.platform.billing;

import com.galvano.platform.GalvanoConfig;

/**
 * Billing server endpoints, built once from the configured server when the class loads.
 */
class GalvanoIabAPI {
	/**
	 * These values are read from GalvanoConfig when the class first initialises, so the billing
	 * server must be set before then; a later change is not seen.
	 */
	static final String GALVANO_BILL_MARKETINFO_API = GalvanoConfig.getBillingServer() + "/payment/market.json";
	static final String GALVANO_BILL_TOKEN_API = GalvanoConfig.getBillingServer() + "/payment/token.json";
	static final String GALVANO_BILL_RECEIPT_API = GalvanoConfig.getBillingServer() + "/payment/receipt.json";
	static final String GALVANO_BILL_SUBSCRIPTION_CHECK_API = GalvanoConfig.getBillingServer() + "/payment/subscription.json";
	static final String GALVANO_BILL_RESTORE_API = GalvanoConfig.getBillingServer() + "/payment/restore.json";
}
