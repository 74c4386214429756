/*
 * Stand-in for Play's integrity manager (Google Play cannot run here). It is no attestation: the
 * token is the nonce and the app's package, base64url-encoded and unsigned, and nothing in this
 * app checks it. A nonce that is not URL-safe base64 fails with code -13, as Play's docs give it.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class hg1 {
    private final String packageName;

    hg1(String packageName) {
        this.packageName = packageName;
    }

    public tc2 a(rg1 request) {
        try {
            Base64.getUrlDecoder().decode(request.nonce);
        } catch (IllegalArgumentException e) {
            return new tc2(null, new m80(-13, "Nonce is not encoded as a base64 web-safe no-wrap string."));
        }
        String payload = "{\"nonce\":\"" + request.nonce + "\",\"packageName\":\"" + packageName + "\"}";
        return new tc2(new sg1(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8))), null);
    }
}
