/*
 * The push server of the stub server (see StubServer), on push.example and push.service.example:
 * POST /api/devices/f/ registers a device and keeps its public key; PUT /api/devices/f/{id} and
 * PUT /api/categories/ must be signed by that key over "METHOD\nDate\nbody" within 15 minutes of
 * the server clock. Errors carry the JSON "code" and "message" that the app reads.
 */
package stub.server;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * While retryAfter is set, every request gets 503 with that header before any routing happens.
 * Registration checks the three required fields and decodes the key as a Base64 X.509 RSA key. It
 * assigns ids counting up from 1000 and returns the server time shifted by clockOffsetMs. Both
 * PUTs go through verify, which returns either the Device or an error Response, so callers test
 * its type. A device update merges the sent keys over a copy of the stored fields and then swaps
 * the copy in. accepted clears the reactivate flag once it has reported it.
 */
public final class PushServer {
    private static final long CLOCK_SKEW_MS = 15 * 60 * 1000L;

    /** A registered device. */
    public static final class Device {
        public final String id;
        public final PublicKey publicKey;
        public volatile JSONObject fields;
        /** Category id to value, as last sent by the device. */
        public final Map<String, String> categories = new ConcurrentHashMap<>();
        /** When set, the next accepted PUT answers with X-MNOT-Reactivated: 1. */
        public volatile boolean reactivate;

        Device(String id, PublicKey publicKey, JSONObject fields) {
            this.id = id;
            this.publicKey = publicKey;
            this.fields = fields;
        }
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** When set, every request is answered 503 with this Retry-After value (seconds). */
    public volatile String retryAfter;
    /** How far the server's clock is ahead of the machine's (a device clock out of sync). */
    public volatile long clockOffsetMs;
    private final AtomicInteger nextId = new AtomicInteger(1000);

    StubServer.Response handle(StubServer.Request r) throws Exception {
        if (retryAfter != null) {
            StubServer.Response busy = StubServer.Response.status(503);
            busy.headers.put("Retry-After", retryAfter);
            return busy;
        }
        if ("POST".equals(r.method) && "/api/devices/f/".equals(r.path)) {
            return register(new JSONObject(r.text()));
        }
        if ("PUT".equals(r.method) && r.path.startsWith("/api/devices/f/")) {
            String id = r.path.substring("/api/devices/f/".length());
            Object checked = verify(r);
            if (checked instanceof StubServer.Response) {
                return (StubServer.Response) checked;
            }
            Device device = (Device) checked;
            if (!device.id.equals(id)) {
                return error(403, "device mismatch");
            }
            JSONObject update = new JSONObject(r.text());
            JSONObject fields = new JSONObject(device.fields.toString());
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, update.get(key));
            }
            device.fields = fields;
            return accepted(device);
        }
        if ("PUT".equals(r.method) && "/api/categories/".equals(r.path)) {
            Object checked = verify(r);
            if (checked instanceof StubServer.Response) {
                return (StubServer.Response) checked;
            }
            Device device = (Device) checked;
            JSONArray categories = new JSONObject(r.text()).getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                device.categories.put(c.getString("id"), c.getString("value"));
            }
            return accepted(device);
        }
        return error(404, "not found");
    }

    private StubServer.Response register(JSONObject body) throws Exception {
        String token = body.optString("token");
        String key = body.optString("public-key");
        if (token.isEmpty() || key.isEmpty() || body.optString("app-id").isEmpty()) {
            return error(400, "token, public-key and app-id are required");
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        String id = String.valueOf(nextId.getAndIncrement());
        devices.put(id, new Device(id, publicKey, body));
        SimpleDateFormat iso = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        return StubServer.Response.json(200, new JSONObject().put("device-id", id)
                .put("timestamp", iso.format(new Date(System.currentTimeMillis() + clockOffsetMs))).toString());
    }

    /** The device that signed the request, or the error response. */
    private Object verify(StubServer.Request r) throws Exception {
        String auth = r.headers.get("Authorization");
        String date = r.headers.get("Date");
        int colon = auth == null ? -1 : auth.indexOf(':');
        if (colon < 0 || date == null) {
            return error(401, "signature missing");
        }
        Device device = devices.get(auth.substring(0, colon));
        if (device == null) {
            return error(401, "device ID not found");
        }
        Date sent;
        try {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            sent = http.parse(date);
        } catch (ParseException e) {
            return error(400, "bad date");
        }
        if (Math.abs(sent.getTime() - System.currentTimeMillis() - clockOffsetMs) > CLOCK_SKEW_MS) {
            return error(403, "date and time out of sync");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(device.publicKey);
        signature.update((r.method + "\n" + date + "\n" + r.text()).getBytes("UTF-8"));
        boolean valid;
        try {
            valid = signature.verify(Base64.getDecoder().decode(auth.substring(colon + 1)));
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            valid = false;
        }
        return valid ? device : error(401, "invalid signature");
    }

    private static StubServer.Response accepted(Device device) {
        StubServer.Response ok = StubServer.Response.json(200, "{}");
        if (device.reactivate) {
            device.reactivate = false;
            ok.headers.put("X-MNOT-Reactivated", "1");
        }
        return ok;
    }

    private static StubServer.Response error(int code, String message) throws JSONException {
        return StubServer.Response.json(code, new JSONObject().put("code", code).put("message", message).toString());
    }
}
