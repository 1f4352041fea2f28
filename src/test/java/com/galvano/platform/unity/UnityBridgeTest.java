/*
 * Checks the JSON answers the Unity bridge sends back and how UnityParams reads the arguments
 * Unity passes in. Each answer is fetched by its callback id through TestSupport.unityAnswer after
 * the send, so every check sends first and reads after, and distinct ids keep the answers apart.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.TestSupport;
import com.galvano.platform.GalvanoEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    @Before
    public void setUp() {
        TestSupport.host();
    }

    @Test
    public void answersCarryStatusKeepResultAndOnlyTheErrorsGiven() throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        // An enum value in the result map comes out under its name, so the answer's state reads
        // KEY_INFO_FAILED.
        data.put("state", GalvanoEvent.KEY_INFO_FAILED);
        data.put("exists", 1);
        // Status 1 with keep true; errorCode(null) leaves the errorCode key out of the answer, as
        // the has check below shows.
        new UnitySendObject.Builder("cb-1", 1, true).responseData(data).errorCode(null).build().SendUnityMessage();
        JSONObject first = TestSupport.unityAnswer("cb-1");
        assertEquals(1, first.getInt("status"));
        assertTrue(first.getBoolean("keep"));
        assertEquals("KEY_INFO_FAILED", first.getJSONObject("result").getString("state"));
        assertEquals(1, first.getJSONObject("result").getInt("exists"));
        assertFalse(first.has("errorCode"));

        // The two-argument builder leaves keep false, and the error code and message sit at the
        // top level beside status, not inside result.
        new UnitySendObject.Builder("cb-2", 0).errorCode(-5).errorMessage("no").build().SendUnityMessage();
        JSONObject second = TestSupport.unityAnswer("cb-2");
        assertFalse(second.getBoolean("keep"));
        assertEquals(-5, second.getInt("errorCode"));
        assertEquals("no", second.getString("errorMessage"));
    }

    @Test
    public void eventAnswersNameTheEventBesideTheData() throws Exception {
        // A success event answer puts the event's name under event and merges the JSON's own keys,
        // here url, into the same result object.
        UnityCommon.SendEventMessage("[t]", "m", "cb-3", GalvanoEvent.GET_POLICY_URL, new JSONObject().put("url", "u"));
        JSONObject success = TestSupport.unityAnswer("cb-3");
        assertEquals(1, success.getInt("status"));
        assertEquals("GET_POLICY_URL", success.getJSONObject("result").getString("event"));
        assertEquals("u", success.getJSONObject("result").getString("url"));

        // The failure form takes an error code and message; the name goes under eventName rather
        // than event, and status is 0.
        UnityCommon.SendEventMessage("[t]", "m", "cb-4", "OnDuplicateAccountFinished", null, 7, "dup");
        JSONObject failure = TestSupport.unityAnswer("cb-4");
        assertEquals(0, failure.getInt("status"));
        assertEquals("OnDuplicateAccountFinished", failure.getJSONObject("result").getString("eventName"));
        assertEquals(7, failure.getInt("errorCode"));
    }

    @Test
    public void paramsReadMissingKeysAsEmptyAndBadJsonAsNoParams() {
        // The typed getters read the JSON types as given, while getStringParams turns the nested
        // number 3 into the string 3.
        UnityParams params = UnityParams.parse("{\"permissions\":[\"CAMERA\",\"READ_PHONE_STATE\"],\"choice\":true,"
                + "\"amount\":1.5,\"parameters\":{\"level\":3,\"name\":\"x\"}}");
        assertArrayEquals(new String[]{"CAMERA", "READ_PHONE_STATE"}, params.getStringArray("permissions"));
        assertTrue(params.getBoolean("choice"));
        assertEquals(1.5, params.getDouble("amount"), 0);
        assertEquals("3", params.getParamsObject("parameters").getStringParams().getString("level"));
        // A missing key reads as the empty string and as an empty array rather than null.
        assertEquals("", params.getString("missing"));
        assertEquals(0, params.getStringArray("missing").length);

        // Text that isn't JSON gives an empty param set instead of throwing.
        UnityParams bad = UnityParams.parse("not json");
        assertFalse(bad.has("permissions"));
        assertEquals(0, bad.getStringParams().size());
    }
}
