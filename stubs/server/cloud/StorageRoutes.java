/*
 * The cloud stand-in's cloud storage (see CloudServer): storage tokens (POST /device/token), the
 * clips of a day (GET /v2/cloud/video/{uuid}/{yyyy-MM-dd}: the device's playable events) and,
 * on a storage server of its own, the clips' 5 s objects "<ossid>/yyyy/MM/dd/HH/mm-ss.data". An
 * object is made when asked for: the device stand-in's frames of those 5 s (DoorMedia), each with
 * its 16-byte header, DES-encrypted (ECB, PKCS5) with the first 8 bytes of the device's des_key.
 * The storage server answers the three providers' request forms: path style /<bucket>/<key>
 * (Aliyun and Ctyun clients at an IP endpoint) and virtual-host style /<key> with the Host
 * "<bucket>.<endpoint>" (Tencent); a request needs the security token of a token it handed out,
 * in x-oss-, x-amz- or x-cos-security-token, or is refused with 403 (errors in the stores' XML
 * form). The provider a token names is `provider` ("aliyun", "ctyun" or "tencent"). A PUT on those
 * forms stores its body in `uploads`.
 */
package cloud;

import static cloud.CloudServer.map;

import cloud.CloudServer.Failure;
import cloud.CloudState.Device;
import cloud.CloudState.Event;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import device.DoorMedia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StorageRoutes {

    public static final String BUCKET = "cloud-storage";
    private static final long OBJECT_MS = 5000;
    private static final long FRAME_MS = 100;

    public volatile String provider = "aliyun";
    /**
     * Keys of the objects handed out, in order.
     */
    public final List<String> served = new ArrayList<>();
    private final Set<String> securityTokens = ConcurrentHashMap.newKeySet();
    /**
     * Objects the SDK put (PUT on the same forms), by key.
     */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private HttpServer storage;
    private CloudState state;

    void register(CloudServer server) throws IOException {
        state = server.state;
        storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        storage.createContext("/", this::serveObject);
        storage.setExecutor(Executors.newCachedThreadPool());
        storage.start();
        server.onStop(() -> storage.stop(0));
        server.route("POST", "/device/token", true, r -> {
            long expires = System.currentTimeMillis() / 1000 + 3600;
            return map("bucket", BUCKET, "endpoint", endpoint(),
                    "access_key_id", CloudState.random(16), "access_key_secret", CloudState.random(24),
                    "security_token", issueSecurityToken(), "expiration_int", expires, "expiration", DeviceRoutes.iso(expires),
                    "region_id", "local", "root_path", r.text("ossid"), "from", provider);
        });
        server.route("GET", "/v2/cloud/video/([^/]+)/([0-9-]+)", true, r -> {
            Device device = state.visibleDevice(r.path.group(1), r.userId);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Event event : state.events) {
                if (event.device.equals(device.uuid) && event.canPlay && MessageRoutes.day(event.time).equals(r.path.group(2))) {
                    items.add(map("recording_mode", "INCIDENT", "start_time", event.time, "end_time", end(event),
                            "ossid", event.ossid, "thumbnail", event.thumbnail, "tag", MessageRoutes.item(state, event).get("tag")));
                }
            }
            return items.isEmpty() ? items : map("des_key", device.desKey, "items", items);
        });
    }

    /**
     * Forgets the security tokens handed out, so the next object request is refused with 403.
     */
    public void expireTokens() {
        securityTokens.clear();
    }

    private static long end(Event event) {
        return event.endTime > event.time ? event.endTime : event.time + 30;
    }

    private void serveObject(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String key = host.startsWith(BUCKET + ".") ? path : path.startsWith(BUCKET + "/") ? path.substring(BUCKET.length() + 1) : null;
        int status = 200;
        byte[] body;
        synchronized (state) {
            if (!authorized(exchange)) {
                status = 403;
                body = error("AccessDenied", "The security token is not valid.");
            } else if (key != null && "PUT".equals(exchange.getRequestMethod())) {
                uploads.put(key, exchange.getRequestBody().readAllBytes());
                body = new byte[0];
            } else if (key == null || (body = object(key)) == null) {
                status = 404;
                body = error("NoSuchKey", "The specified key does not exist.");
            } else {
                served.add(key);
            }
        }
        CloudServer.send(exchange, status, status == 200 ? null : "application/xml", body);
    }

    /**
     * An object store's error answer, which the storage clients read.
     */
    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + CloudState.random(24) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A security token this storage accepts, for a token answer of another route.
     */
    public String issueSecurityToken() {
        String token = CloudState.random(32);
        securityTokens.add(token);
        return token;
    }

    public String endpoint() {
        return "http://127.0.0.1:" + storage.getAddress().getPort();
    }

    /**
     * Only the security token header is checked, against the set of tokens handed out; the
     * request's signature and access key id are ignored, and a token stays good past its stated
     * expiration until expireTokens clears the set. This differs from OSS, S3 and COS, which
     * verify the request signature and refuse expired temporary credentials.
     */
    private boolean authorized(HttpExchange exchange) {
        for (String header : Arrays.asList("x-oss-security-token", "x-amz-security-token", "x-cos-security-token")) {
            String token = exchange.getRequestHeaders().getFirst(header);
            if (token != null && securityTokens.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The object of a key "<ossid>/yyyy/MM/dd/HH/mm-ss.data", or null when no playable clip of that
     * ossid has those 5 s.
     */
    private byte[] object(String key) {
        String[] parts = key.split("/");
        if (parts.length < 6 || !key.endsWith(".data")) {
            return null;
        }
        String ossid = String.join("/", Arrays.copyOf(parts, parts.length - 5));
        long start;
        try {
            start = new SimpleDateFormat("yyyy/MM/dd/HH/mm-ss").parse(key.substring(ossid.length() + 1, key.length() - 5)).getTime();
        } catch (ParseException e) {
            return null;
        }
        for (Event event : state.events) {
            Device device = state.device(event.device);
            if (event.ossid.equals(ossid) && event.canPlay && device != null
                    && start + OBJECT_MS > event.time * 1000 && start < end(event) * 1000) {
                return encrypt(frames(start), device.desKey);
            }
        }
        return null;
    }

    private static byte[] frames(long start) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long t = start; t < start + OBJECT_MS; t += FRAME_MS) {
            int seq = (int) (t / FRAME_MS);
            out.writeBytes(DoorMedia.frame(DoorMedia.CODEC_MJPEG, 0, 1, seq, DoorMedia.timestamp(t), DoorMedia.jpeg(seq, 320, 240)));
            out.writeBytes(DoorMedia.frame(DoorMedia.CODEC_G711A, 0, DoorMedia.AUDIO_8K, seq, DoorMedia.timestamp(t),
                    DoorMedia.g711a(t * DoorMedia.SAMPLE_RATE / 1000, 800)));
        }
        return out.toByteArray();
    }

    private static byte[] encrypt(byte[] plain, String desKey) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(desKey.getBytes(StandardCharsets.UTF_8), 8), "DES"));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new Failure(500, "encrypt failed: " + e);
        }
    }
}
