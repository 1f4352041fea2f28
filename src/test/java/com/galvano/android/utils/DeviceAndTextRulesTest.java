/*
 * Robolectric tests of small device and text rules. They cover the SDK language codes derived from
 * the locale, and the SDK device id staying the same across repeated initialize calls. They also
 * check that permission validation needs every listed permission, how log formats fall back, what
 * counts as empty, and how decryption depends on the chosen encrypt type.
 */
package com.galvano.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndTextRulesTest {
    /**
     * Sets the Robolectric locale qualifier first, so each lookup sees the new locale.
     */
    private static String language(String qualifier) {
        RuntimeEnvironment.setQualifiers(qualifier);
        return DeviceUtilsManager.getDeviceLanguage(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deviceLanguageUsesTheSdkCodes() {
        assertEquals("ko", language("ko-rKR"));
        assertEquals("zh", language("zh-rCN"));
        // Traditional Chinese (zh-rTW) maps to "zt" rather than "zh". A locale with no SDK code,
        // such as fr-rFR, falls back to "en".
        assertEquals("zt", language("zh-rTW"));
        assertEquals("en", language("fr-rFR"));
    }

    @Test
    public void theSdkDeviceIdStaysAcrossStarts() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceUtilsManager.getInstance().initialize(context);
        // The first id is read through the static getter. A second initialize must keep it, read
        // this time through the instance.
        String first = DeviceUtilsManager.getJoypleDeviceId(context);
        DeviceUtilsManager.getInstance().initialize(context);
        assertFalse(first.isEmpty());
        assertEquals(first, DeviceUtilsManager.getInstance().getJoypleDeviceId());
    }

    @Test
    public void permissionsAreValidOnlyWhenAllAreHeld() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DeviceUtilsManager.isValidPermissions(context, Collections.singletonList("android.permission.INTERNET")));
        // INTERNET passes alone, but adding CAMERA makes the whole list invalid.
        assertFalse(DeviceUtilsManager.isValidPermissions(context,
                Arrays.asList("android.permission.INTERNET", "android.permission.CAMERA")));
    }

    @Test
    public void logFormatsWithoutArgumentsOrThatDoNotFitArePrintedAsTheyAre() {
        assertEquals("100% done", JoypleLogger.format("100% done"));
        assertEquals("code = 3", JoypleLogger.format("code = %d", 3));
        // When the arguments don't fit the format, the format and the arguments are joined by a
        // space. For example, "code = %d" with "x" gives "code = %d x".
        assertEquals("code = %d x", JoypleLogger.format("code = %d", "x"));
    }

    @Test
    public void emptinessCoversTextCollectionsAndArrays() {
        assertTrue(ObjectUtils.isEmpty(null));
        assertTrue(ObjectUtils.isEmpty(""));
        assertTrue(ObjectUtils.isEmpty(new ArrayList<>()));
        assertTrue(ObjectUtils.isEmpty(new String[0]));
        // A space and the number 0 are not empty.
        assertFalse(ObjectUtils.isEmpty(" "));
        assertFalse(ObjectUtils.isEmpty(0));
    }

    @Test
    public void valuesArePlainUnlessTheKeyInfoChoseAes() {
        // Type 0 returns the input unchanged. The AES type returns null for text that is not valid
        // cipher text.
        CryptUtil.useEncryptType(0);
        assertEquals("plain", CryptUtil.deCrypt("plain", "secret"));
        CryptUtil.useEncryptType(CryptUtil.ENCRYPT_TYPE_AES);
        assertEquals(null, CryptUtil.deCrypt("not base64 cipher", "secret"));
    }
}
