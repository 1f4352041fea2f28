package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.PropertyName;
import com.galvano.platform.account.model.common.JoypleObject;

/**
 * Connection record for an external service linked to the account; each getter reads the server
 * field named in its PropertyName.
 */
public interface JoypleService extends JoypleObject {

	/**
	 * 현재 다른 서비스와 연동 여부 값이 반환됩니다.
	 * @return the int
	 */
	@PropertyName("status")
	int isConnected();

	/**
	 * 연동되어 있는 서비스의 타입이 반환됩니다.
	 * @return the service type
	 */
	@PropertyName("service_type")
	String getServiceType();

	/**
	 * 현재와 연동된 서비스의 유저 아이디가 반환됩니다.
	 * @return the third user id
	 */
	@PropertyName("third_user_id")
	String getThirdUserId();

	/**
	 * 현재와 연동된 서비스의 아이디가 반환됩니다.
	 * @return the service id
	 */
	@PropertyName("service_id")
	String getServiceId();
}
