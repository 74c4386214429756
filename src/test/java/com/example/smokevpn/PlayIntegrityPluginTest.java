/*
 * Checks the token plugin on its own channel through Host. A token decodes to text that holds both
 * the nonce and the package name, and two nonces give two different tokens. A missing, empty or
 * unreadable nonce gets an error code, and an unknown method gets notImplemented.
 */
package com.example.smokevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Result;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityPluginTest {
    private static final String CHANNEL = "wasel/play_integrity";
    private final Host host = new Host();

    /**
     * Sends the nonce as the single "nonce" entry of a map; Host idles the main looper before the
     * answer is read.
     */
    private Result requestToken(String nonce) {
        return host.call(CHANNEL, "requestToken", Collections.singletonMap("nonce", nonce));
    }

    @Test
    public void requestTokenAnswersATokenIssuedForTheNonce() {
        // The token is read with the URL-safe Base64 decoder.
        String token = (String) requestToken("bm9uY2UtMDAwMDAwMDAwMDAx").value;
        String payload = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        assertTrue(payload.contains("bm9uY2UtMDAwMDAwMDAwMDAx"));
        assertTrue(payload.contains("com.example.smokevpn"));
        assertNotEquals(token, requestToken("b3RoZXItbm9uY2VfLQ").value);
    }

    @Test
    public void requestTokenRejectsAMissingOrMalformedNonce() {
        // An empty nonce and a null argument both answer BAD_ARGS, but a nonce that isn't Base64
        // gets a code of its own.
        assertEquals("BAD_ARGS", requestToken("").code);
        assertEquals("BAD_ARGS", host.call(CHANNEL, "requestToken", null).code);
        assertEquals("INTEGRITY_-13", requestToken("not base64/+").code);
        assertTrue(host.call(CHANNEL, "verify", null).notImplemented);
    }
}
