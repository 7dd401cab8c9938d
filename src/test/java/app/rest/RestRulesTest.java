/*
 * Exercises the push registration REST layer against the test server's device endpoint: the
 * registration JSON, signed PUT updates, and how error replies are turned into RestException
 * fields. A device is first registered with a POST and its ID is taken from the reply. It is then
 * updated with PUTs signed by the private key stored in preferences. Switches on the server (clock
 * offset, reactivate flag, retry-after) drive each failure case.
 */
package app.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import app.crypto.CryptoUtils;
import app.prefs.PrefStore;
import globals.AppGlobals;

import java.security.PrivateKey;

import org.json.JSONObject;
import org.junit.Test;

import rest.RegistrationJson;
import support.AppTest;

public class RestRulesTest extends AppTest {
    private static final String DEVICES = "https://push.example/api/devices/f/";

    /** The registration request of a new account that got a token, as the app builds it. */
    private static JSONObject registration() {
        // Clears any earlier account, then sets the waiting status, language and token, so
        // buildRequest sees a fresh account that holds a token. The "2.1" becomes the suffix of
        // os-version.
        PrefStore.clearAccount(app());
        PrefStore.setStatus(prefs(), "W");
        PrefStore.setLang(prefs(), "zh_TW");
        PrefStore.updateToken(prefs(), "token-1");
        return RegistrationJson.buildRequest(app(), "2.1");
    }

    private static PrivateKey privateKey() {
        return (PrivateKey) PrefStore.getKey(prefs(), "private-key");
    }

    /**
     * Sends a PUT with a small language body to the device's own URL, signed with the given key,
     * and returns the status code RestUtils reports.
     */
    private static int put(String deviceId, PrivateKey key) throws Exception {
        return RestUtils.putServer(AppGlobals.logger, DefaultOptions.create(), app(), DEVICES + deviceId, deviceId,
                new JSONObject().put("lang", "en"), key);
    }

    /**
     * Runs the call and returns the RestException it throws. A call that returns normally fails
     * the test, so the final return is never reached in a passing test.
     */
    private static RestException failure(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (RestException e) {
            return e;
        }
        fail("no RestException");
        return null;
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void theRegistrationCarriesTheDeviceTokenKeyAndServerLanguage() throws Exception {
        JSONObject request = registration();
        assertEquals("GAS0001", request.getString("app-id"));
        assertEquals(Build.MODEL, request.getString("model"));
        assertEquals(Build.VERSION.SDK_INT + ":2.1", request.getString("os-version"));
        assertEquals("token-1", request.getString("token"));
        assertEquals(PrefStore.getString(prefs(), "public-key"), request.getString("public-key"));
        // The stored language zh_TW is sent to the server as "tc".
        assertEquals("tc", request.getString("lang"));
    }

    @Test
    public void signedUpdatesAreAcceptedOnlyWithTheDevicesOwnKey() throws Exception {
        String id = RegistrationJson.extractDeviceId(AppGlobals.logger,
                RestUtils.postServer(AppGlobals.logger, app(), DEVICES, null, registration(), null));
        // A PUT signed with the device's own key is accepted with 200.
        assertEquals(200, put(id, privateKey()));

        PrivateKey otherKey = CryptoUtils.generateKeyPair().getPrivate();
        // A signature from an unrelated key pair is reported as status -1 rather than an HTTP
        // code. An unknown device ID gets 401 and carries the server's message.
        assertEquals(-1, failure(() -> put(id, otherKey)).statusCode);
        RestException unknown = failure(() -> put("999999", privateKey()));
        assertEquals(401, unknown.statusCode);
        assertEquals("device ID not found", unknown.getMessage());

        // Moving the server's clock an hour ahead makes it refuse the signed request with 403.
        server.push.clockOffsetMs = 3600_000L;
        assertEquals(403, failure(() -> put(id, privateKey())).statusCode);

        server.push.clockOffsetMs = 0;
        // With reactivate set on the stored device, the update returns -100 instead of 200.
        server.push.devices.get(id).reactivate = true;
        assertEquals(-100, put(id, privateKey()));
    }

    @Test
    public void errorsCarryTheServersCodeAndMessageOrItsRetryAfter() throws Exception {
        JSONObject incomplete = registration();
        // Without a token the server rejects the registration with 400, and the exception message
        // starts with the server's own text.
        incomplete.remove("token");
        RestException refused = failure(() -> RestUtils.postServer(AppGlobals.logger, app(), DEVICES, null, incomplete, null));
        assertEquals(400, refused.statusCode);
        assertTrue(refused.getMessage().startsWith("token, public-key and app-id are required"));

        // A 503 with a retry-after value carries that value as its message instead of a body text.
        server.push.retryAfter = "120";
        RestException busy = failure(() -> RestUtils.postServer(AppGlobals.logger, app(), DEVICES, null, registration(), null));
        assertEquals(503, busy.statusCode);
        assertEquals("120", busy.getMessage());
    }
}
