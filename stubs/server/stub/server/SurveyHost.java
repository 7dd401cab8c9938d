/*
 * The survey host of the stub server (see StubServer), on survey.example: the survey list (with
 * Last-Modified, and 304 to an unchanged If-Modified-Since), each survey's schema and label files,
 * a captcha as a PNG image or a WAV sound under a session cookie, and the answer POST that checks
 * the captcha of that cookie (403 when wrong) and returns a new reference number.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

public final class SurveyHost {
    private static final String HOST = "survey.example";
    /** 5x7 bitmaps of the digits 0-9, one row per string. */
    private static final String[] FONT = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final AtomicInteger nextReference = new AtomicInteger(1);
    /** The list's Last-Modified, set when the server starts. */
    public volatile String lastModified = StubServer.httpDate(new Date());
    /** The code of the captcha served last, as a person reads it off the image or hears it. */
    public volatile String lastCode;
    /** The survey data of each accepted answer, decoded. */
    public final List<String> answers = new CopyOnWriteArrayList<>();

    SurveyHost(StubServer server) {
        this.server = server;
    }

    StubServer.Response handle(StubServer.Request r) throws JSONException {
        if (r.path.matches("/surveys-\\w+\\.json")) {
            if (lastModified.equals(r.headers.get("If-Modified-Since"))) {
                return StubServer.Response.status(304);
            }
            StubServer.Response list = StubServer.Response.file(server.file(HOST + "/surveys.json"));
            list.headers.put("Last-Modified", lastModified);
            return list;
        }
        if (r.path.equals("/captcha/image") || r.path.equals("/captcha/audio")) {
            String session = Long.toHexString(random.nextLong());
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(session, code);
            lastCode = code;
            StubServer.Response captcha = r.path.endsWith("image")
                    ? new StubServer.Response(200, "image/png", png(code))
                    : new StubServer.Response(200, "audio/wav", wav(code));
            captcha.headers.put("Set-Cookie", "captcha=" + session);
            return captcha;
        }
        if (r.path.equals("/submit") && "POST".equals(r.method)) {
            String code = codes.remove(session(r.headers.get("Cookie")));
            JSONObject body = new JSONObject(r.text());
            if (code == null || !code.equals(body.optString("captcha").trim())) {
                return StubServer.Response.json(403, "{\"code\":403,\"message\":\"wrong code\"}");
            }
            answers.add(new String(Base64.getDecoder().decode(body.getString("post-data")), StandardCharsets.UTF_8));
            return StubServer.Response.json(200, new JSONObject()
                    .put("ref", String.format("SV%06d", nextReference.getAndIncrement())).toString());
        }
        return server.file(r, HOST + r.path);
    }

    private static String session(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                if (part.trim().startsWith("captcha=")) {
                    return part.trim().substring("captcha=".length());
                }
            }
        }
        return "";
    }

    /** The code drawn in black on white, 4 pixels per font dot. */
    static byte[] png(String code) {
        int scale = 4, width = (code.length() * 6 + 1) * scale, height = 9 * scale;
        byte[] raw = new byte[height * (width + 1)];
        for (int y = 0; y < height; y++) {
            raw[y * (width + 1)] = 0;
            for (int x = 0; x < width; x++) {
                int col = x / scale - 1, row = y / scale - 1, digit = col / 6, dot = col % 6;
                boolean ink = col >= 0 && row >= 0 && row < 7 && digit < code.length() && dot < 5
                        && FONT[code.charAt(digit) - '0'].charAt(row * 5 + dot) == '1';
                raw[y * (width + 1) + 1 + x] = (byte) (ink ? 0 : 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 0, 0, 0, 0});
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, deflater.deflate(buffer)));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length, true);
        out.writeBytes(t);
        out.writeBytes(data);
        writeInt(out, (int) crc.getValue(), true);
    }

    /** The code as 8 kHz 8-bit mono PCM: one tone per digit (400 Hz + 100 Hz per unit), then a pause. */
    static byte[] wav(String code) {
        int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (char c : code.toCharArray()) {
            double freq = 400 + 100 * (c - '0');
            for (int i = 0; i < rate * 3 / 10; i++) {
                pcm.write((int) (128 + 100 * Math.sin(2 * Math.PI * freq * i / rate)));
            }
            for (int i = 0; i < rate * 15 / 100; i++) {
                pcm.write(128);
            }
        }
        byte[] samples = pcm.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.ISO_8859_1));
        writeInt(out, 36 + samples.length, false);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        writeInt(out, 16, false);
        writeInt(out, 1 | (1 << 16), false); // PCM, mono
        writeInt(out, rate, false);
        writeInt(out, rate, false);           // bytes per second
        writeInt(out, 1 | (8 << 16), false);  // block align 1, 8 bits
        out.writeBytes("data".getBytes(StandardCharsets.ISO_8859_1));
        writeInt(out, samples.length, false);
        out.writeBytes(samples);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            out.write(bigEndian ? v >>> (24 - 8 * i) : v >>> (8 * i));
        }
    }
}
