package com.galvano.platform.account.api;

import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleFriendsInfo;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for friend requests. Server calls report back through a JoypleEventReceiver,
 * while the getters read cached data held by JoypleData.
 */
public class Friends {
	
	/**
	 * 전체 친구 리스트를 요청하는 API 입니다.
	 * 전체 친구 이외의 리스트를 확인하기 위해서는 {@link #getFriends()}의 결과를 이용하여야 합니다. <br><br>
	 * 요청 성공 시 {@link JoypleEvent#FRIENDS} 이벤트와 함께 조회결과 JSONObject가 전달됩니다. <br>
	 * 	<pre>
	 *  		{"all":[
	 * 	                {"login_status":2,
	 * 	                 "login_status_msg":"接続してる",
	 * 	                 "status":1,
	 * 	                 "userkey":...},
	 * 	                ...],
	 * 	         "game":[] }
	 * 	</pre>
	 * <br>
	 * 요청 실패 시 {@link JoypleEvent#FRIENDS_FAILED} 이벤트와 실패시의 에러 코드가 전달됩니다.<br>
	 * @param receiver	결과 이벤트를 받기 위한 객체
	 * @see JoypleEvent#FRIENDS
	 * @see JoypleEvent#FRIENDS_FAILED
	 */
	public static void requestFriends(final JoypleEventReceiver receiver) {
		// The request is bound to whichever session is active at call time and is sent only when
		// requestAPI runs below.
		Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(),
				JoypleAPI.FRIENDS_URI, new ObjectCallback<JoypleFriends>(){

					@Override
					public void onComplete(JoypleFriends friends,
							Response response) {
						// The receiver gets the raw JSON behind the parsed JoypleFriends, not the
						// model object itself.
						receiver.onSuccessEvent(JoypleEvent.FRIENDS, friends.getInnerJSONObject());
					}

					@Override
					public void onError(Response response) {
						// Every failure path reports the API error code together with its error
						// type string.
						JoypleAPIError error = response.getAPIError();
						int errorCode = error.getErrorCode();
						String errorType = error.getErrorType();
						receiver.onFailedEvent(JoypleEvent.FRIENDS_FAILED, errorCode, errorType);
					}
			
		}, JoypleFriends.class);
		
		JoypleAPI.requestAPI(request);
	}
	
	/**
	 * '친구 추가'를 요청하는 API 입니다.<br>
	 * 요청 성공 시 {@link JoypleEvent#ADD_FRIEND} 이벤트가 전달됩니다.<br>
	 * 요청 실패 시 {@link JoypleEvent#ADD_FRIEND_FAILED} 이벤트와 실패시의 에러 코드가 전달됩니다.<br>
	 * @param friendsUserKey	추가할 친구의 userKey
	 * @param receiver     결과 이벤트를 받기 위한 객체
	 * @see JoypleEvent#ADD_FRIEND
	 * @see JoypleEvent#ADD_FRIEND_FAILED
	 */		
	public static void requestAddFriends(int friendsUserKey, final JoypleEventReceiver receiver) {
		// Unlike requestFriends, this goes through JoypleAppRequest, and the call to post sends it
		// straight away with no separate requestAPI step.
		JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.ADD_FRIENDS_URI);
		request.addParameter("f_userkey", friendsUserKey);	
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jsonObj, Response response) throws JSONException {
				// A successful add carries no payload, so the receiver gets null as its data.
				receiver.onSuccessEvent(JoypleEvent.ADD_FRIEND, null);
			}

			@Override
			public void onError(Response response) {
				JoypleAPIError error = response.getAPIError();
				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				receiver.onFailedEvent(JoypleEvent.ADD_FRIEND_FAILED, errorCode, errorType);
			}
		});
	}
	

	/**
	 * '친구 요청 상태 업데이트'를 요청하는 API 입니다.<br>
	 * 요청 성공 시 {@link JoypleEvent#UPDATE_FRIEND_STATUS} 이벤트가 전달됩니다.<br>
	 * 요청 실패 시 {@link JoypleEvent#UPDATE_FRIEND_STATUS_FAILED} 이벤트와 실패시의 에러 코드가 전달됩니다.<br>
	 * @param friendsUserKey	대상 친구의 userKey
	 * @param status      새로운 상태
	 * @param receiver     결과 이벤트를 받기 위한 객체
	 * @see JoypleEvent#UPDATE_FRIEND_STATUS
	 * @see JoypleEvent#UPDATE_FRIEND_STATUS_FAILED
	 */		
	public static void requestUpdateFriendsStatus(int friendsUserKey,int status, final JoypleEventReceiver receiver) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.UPDATE_FRIENDS_STATUS_URI);
		request.addParameter("f_userkey", friendsUserKey);	
		// Both values go as separate int parameters. Which status numbers are valid is not checked
		// here.
		request.addParameter("f_status", status);	
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jsonObj, Response response) throws JSONException {
				// As with adding a friend, a successful status update carries no payload and the
				// receiver gets null.
				receiver.onSuccessEvent(JoypleEvent.UPDATE_FRIEND_STATUS, null);
			}

			@Override
			public void onError(Response response) {
				JoypleAPIError error = response.getAPIError();
				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				receiver.onFailedEvent(JoypleEvent.UPDATE_FRIEND_STATUS_FAILED, errorCode, errorType);
			}
		});
	}
	
	
	
	/**
	 * '초대유저수'를 요청하는 API 입니다.<br>
	 * 요청 성공 시 {@link JoypleEvent#INVITED_USERS_COUNT} 이벤트와 함께 응답 JSONObject가 전달됩니다.<br>
	 * 요청 실패 시 {@link JoypleEvent#INVITED_USERS_COUNT_FAILED} 이벤트와 실패시의 에러 코드가 전달됩니다.<br>
	 * @param receiver     결과 이벤트를 받기 위한 객체
	 * @see JoypleEvent#INVITED_USERS_COUNT
	 * @see JoypleEvent#INVITED_USERS_COUNT_FAILED
	 */		
	public static void requestInvitedUserCount(final JoypleEventReceiver receiver) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.INVITED_USER_COUNT_URI);
		request.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject jsonObj, Response response) throws JSONException {
				// The response JSON goes to the receiver unchanged, with no model parsing in
				// between.
				receiver.onSuccessEvent(JoypleEvent.INVITED_USERS_COUNT, jsonObj);
			}

			@Override
			public void onError(Response response) {
				JoypleAPIError error = response.getAPIError();
				int errorCode = error.getErrorCode();
				String errorType = error.getErrorType();
				receiver.onFailedEvent(JoypleEvent.INVITED_USERS_COUNT_FAILED, errorCode, errorType);
			}
		});
	}

	/**
	 * 특정 유저를 검색하기 위한 API입니다.
	 * nickname을 key 값으로 하여 '상대방의 userkey, nickname' 등을 요청할 수 있습니다.<br>
	 * 요청 성공 시 {@link JoypleEvent#SEARCH_USERS} 이벤트와 함께 조회결과 JSONObject가 전달됩니다.<br>
	 * 요청 실패 시 {@link JoypleEvent#SEARCH_USERS_FAILED} 이벤트와 실패시의 에러 코드가 전달됩니다.<br>
	 * @param nickName     검색할 닉네임
	 * @param receiver     결과 이벤트를 받기 위한 객체
	 * @see JoypleEvent#SEARCH_USERS
	 * @see JoypleEvent#SEARCH_USERS_FAILED
	 */		
	public static void requestSearchedUsers(String nickName, final JoypleEventReceiver receiver){
		Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, JoypleSession.getActiveSession(),
				JoypleAPI.SEARCH_FRIENDS_URI, new ObjectCallback<JoypleUsers>(){

					@Override
					public void onComplete(JoypleUsers users, Response response) {
						// The receiver gets the raw JSON behind the parsed JoypleUsers, not the
						// model object.
						receiver.onSuccessEvent(JoypleEvent.SEARCH_USERS, users.getInnerJSONObject());

					}

					@Override
					public void onError(Response response) {
						JoypleAPIError error = response.getAPIError();
						int errorCode = error.getErrorCode();
						String errorType = error.getErrorType();
						receiver.onFailedEvent(JoypleEvent.SEARCH_USERS_FAILED, errorCode, errorType);
					}
		}, JoypleUsers.class);
		// The nickname is appended after the request is built but before requestAPI runs. It must
		// stay ahead of that call or the request goes out without it. Null or empty nicknames are
		// not checked here.
		request.appendParam("nickname", nickName);	
		
		JoypleAPI.requestAPI(request);
	}
	
	
	/**
	 * 캐쉬된 친구 정보를 가져오는 메서드 입니다.
	 * @return 캐쉬된 친구 정보
	 */
	public static JoypleFriends getFriends(){		
		// This reads the local cache only and makes no network call, so it reflects whatever was
		// stored last.
		return JoypleData.getInstance().getFriends();
	}
	
	/**
	 * 전체 친구 목록을 반환합니다.
	 * @return	전체 친구 리스트
	 */			
	public static List<JoypleFriendsInfo> getAllFriends(){
		// This calls straight through the cached friends object, so it will throw
		// NullPointerException if getFriends returns null, for example before any friends have
		// been cached.
		return getFriends().getAllFriends();
	}
	
	/**게임 친구 목록을 반환합니다.
	 * @return 게임 친구 리스트
	 */	
	public static List<JoypleFriendsInfo> getGameFriends(){
		return getFriends().getGameFriends();
	}
	
	/**추천 친구 목록을 반환합니다.
	 * @return 추천 친구 리스트
	 */
	public static List<JoypleFriendsInfo> getRecommendUsers(){
		return getFriends().getRecommendUsers();
	}
	
	/**검색된 유저 목록을 반환합니다.
	 * @return 검색된 유저 리스트
	 */	
	public static List<JoypleFriendsInfo> getSearchedUsers(){
		// Searched users come from JoypleData directly rather than from the cached friends object,
		// unlike the three list getters above.
		return JoypleData.getInstance().getSearchedUsers();
	}
}
