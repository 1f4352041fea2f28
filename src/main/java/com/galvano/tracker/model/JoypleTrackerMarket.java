/*
 * Maps market ids to enum constants and back. The ids are sparse, so valueOf(int) has an explicit
 * case for each id and puts every other value into ETC.
 */
package com.galvano.tracker.model;

/**
 * 주요 마켓 정보
 */
public enum JoypleTrackerMarket {
	GOOGLE(1),
	APPLE(2),
	NSTORE(4),
	ONESTORE(5),
	LG(6),
	CHINA360(11),
	BAIDU(12),
	XIAOMI(13),
	UC(14),
	WANDOUJIA(15),
	CHINA4399(16),
	HUAWEI(17),
	LENOVO(18),
	MYCARD(21),
	FACEBOOK_CANVAS(22),
	FACEBOOK_GAMEROOM(23),
	OCULUS(24),
	ALIPAY(25),
	AMAZON(27),
	ETC(90);

	private int marketID;

	JoypleTrackerMarket(int market_id) {
		this.marketID = market_id;
	}

	public int getMarketID() {
		return this.marketID;
	}

	/**
	 * Overloads the generated valueOf(String). Unlisted ids such as 0, 3 or 26 fall to default and
	 * give ETC. ETC's own id 90 has no case and also reaches ETC through default, so
	 * valueOf(c.getMarketID()) returns c for every constant c.
	 */
	public static JoypleTrackerMarket valueOf(int marketID) {
		JoypleTrackerMarket market;
		switch (marketID) {
			case 1:
				market = GOOGLE;
				break;
			case 2:
				market = APPLE;
				break;
			case 4:
				market = NSTORE;
				break;
			case 5:
				market = ONESTORE;
				break;
			case 6:
				market = LG;
				break;
			case 11:
				market = CHINA360;
				break;
			case 12:
				market = BAIDU;
				break;
			case 13:
				market = XIAOMI;
				break;
			case 14:
				market = UC;
				break;
			case 15:
				market = WANDOUJIA;
				break;
			case 16:
				market = CHINA4399;
				break;
			case 17:
				market = HUAWEI;
				break;
			case 18:
				market = LENOVO;
				break;
			case 21:
				market = MYCARD;
				break;
			case 22:
				market = FACEBOOK_CANVAS;
				break;
			case 23:
				market = FACEBOOK_GAMEROOM;
				break;
			case 24:
				market = OCULUS;
				break;
			case 25:
				market = ALIPAY;
				break;
			case 27:
				market = AMAZON;
				break;
			default:
				market = ETC;
				break;
		}

		return market;
	}
}
