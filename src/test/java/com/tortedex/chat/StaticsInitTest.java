/*
 * Checks, under Robolectric, that startup config points the app's URLs at the harness server, that
 * each numbered script and code constant holds its own distinct text, and that the AES round trip
 * and device-key RSA call work.
 */
package com.tortedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaticsInitTest {
    @Test
    public void startupConfigPointsAtServerAndKeysWork() throws Exception {
        AppHarness.device();
        Context context = RuntimeEnvironment.getApplication();
        Statics.initConfig(context);
        String server = AppHarness.base;
        assertTrue(Statics.configUrl.startsWith(server));
        assertTrue(Statics.serverUrl.startsWith(server));
        // Every script and code has its own text, none left as its number.
        HashSet<String> texts = new HashSet<>();
        int count = 0;
        for (Class<?> c : new Class<?>[] {Staticsu.class, Staticskw.class}) {
            for (Field field : c.getFields()) {
                // Only String fields named endpoint, chatCode or chatSlot plus digits count;
                // get(null) reads them as static fields.
                if (field.getType() == String.class && field.getName().matches("(endpoint|chatCode|chatSlot)\\d+")) {
                    String text = (String) field.get(null);
                    // A missing value, an all-digit value or one containing "null" fails, naming
                    // the field.
                    assertFalse(field.getName(), text == null || text.matches("\\d+") || text.contains("null"));
                    texts.add(text);
                    count++;
                }
            }
        }
        // Equal sizes mean no two constants share a text.
        assertEquals(count, texts.size());
        String sealed = Statics.encryptAes("사진 photo 1", Statics.encryptKey);
        assertEquals("사진 photo 1", Statics.decryptAes(sealed, Statics.encryptKey));
        // 256 bytes is the ciphertext length for a 2048-bit RSA modulus.
        assertEquals(256, Statics.rsaEncryptWithDeviceKey(context, "device").length);
    }
}
