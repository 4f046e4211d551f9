/*
 * Stand-in for the call server of the app (its REST API, CloudApiService), which cannot be had
 * here: a small HTTP server on loopback that keeps users, projects, devices, accounts and call
 * records in memory. The app reaches it through its own setting (AppConfig.updateQianyiServer,
 * SharedPreferences QianyiServer) set to the address it prints.
 *
 * Users log in by phone with the verification codes it issues (printed for whoever runs it); calls
 * then carry the session token in the "token" header, answered 304 when unknown or expired. Every
 * answer is {code, msg, data}, code 200 on success. Door commands are recorded, uploaded call
 * pictures are stored and served by GET /file/picture?path=..., the offered app version by GET
 * /file/app.
 *
 * Each user has a device-cloud account (tgUserId, tgUserToken) that the app hands to the SDK. With
 * the device cloud stand-in's address (linkCloud), the call server tells it of every user, at once
 * and whenever an account is added or deleted: the user exists there under that id and token, with
 * the doors of its projects (their activateCode, the device's uuid there) shared.
 *
 * Run: java call.CallServer [port] [device cloud url] (default 7039, no cloud). Incoming calls (the
 * WebSocket, the device's ring and answered routes): see CallSocket.
 */
package call;

import static cloud.CloudServer.map;
import static cloud.CloudServer.send;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import device.Doorbell;

/**
 * Keeps every record in concurrent in-memory collections that the HTTP handler and the CallSocket
 * share; start hands this server to the CallSocket. Each request goes from handle to route to one
 * method per call. Whatever that method returns or throws, reply wraps in the envelope. Besides
 * the two file routes, only the code and login routes run without a session; all other routes pass
 * userOf first, and project-bound ones then pass requireMember or requireAdmin. Setup runs seed,
 * then start, then linkCloud: url and socket exist only after start, and linkCloud tells the cloud
 * only of users present at that moment.
 */
public class CallServer {
    public static final int ADMIN = 1;
    public static final int NORMAL = 3;
    /**
     * Sent to the app as validSeconds when a code is issued.
     */
    static final int CODE_VALID_SECONDS = 60;
    /**
     * 604800 seconds, one week; loginData multiplies it by 1000 to get milliseconds.
     */
    static final long TOKEN_VALID_SECONDS = 7 * 24 * 3600;

    /**
     * Stored in users under its phone, which serves as the login identity everywhere.
     */
    public static class User {
        public String phone;
        public String name;
        public int tgUserId;
        public String tgUserToken;
    }

    public static class Project {
        public String projectId;
        public String projectName;
        /** phone -> user type (ADMIN or NORMAL) */
        public final Map<String, Integer> members = new LinkedHashMap<>();
    }

    /**
     * Device objects go into the device list JSON through Gson as they are, so removedFor is
     * transient to keep it out of that JSON. An activateCode may repeat across projects, as SN0001
     * and SN1001 do in seed.
     */
    public static class Device {
        public String deviceSerial;
        public String deviceName;
        public String groupName;
        public String projectId;
        public String activateCode;
        public Integer deviceType;
        public Boolean online;
        public String pictureUrl;
        /** phones of the users who took this device off their list */
        public final transient java.util.Set<String> removedFor = ConcurrentHashMap.newKeySet();
    }

    /**
     * Built by Gson from an uploaded body; uploadRecord then overwrites the device, group, project
     * and answerer fields from the server's own data.
     */
    public static class CallRecord {
        public String callRequestId;
        public String deviceSerial;
        public String deviceName;
        public String groupName;
        public String projectId;
        public Integer type;
        public Integer callSuccess;
        public Integer openStatus;
        public String startTime;
        public String endTime;
        public String pictureUrl;
        public String answerPhone;
    }

    /**
     * Only recorded in doorCommands; nothing in this class reads them back.
     */
    public static class DoorCommand {
        public final String deviceSerial;
        public final String command;
        public final String phone;

        DoorCommand(String deviceSerial, String command, String phone) {
            this.deviceSerial = deviceSerial;
            this.command = command;
            this.phone = phone;
        }
    }

    /**
     * expiresAt is in epoch milliseconds, and 0 marks a session forced to expire.
     */
    private static class Session {
        final String phone;
        final long expiresAt;

        Session(String phone, long expiresAt) {
            this.phone = phone;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The code goes into the envelope's code field, not into the HTTP status.
     */
    private static class ApiException extends Exception {
        final int code;

        ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Project> projects = new ConcurrentHashMap<>();
    /**
     * A CopyOnWriteArrayList, so streams over devices see a snapshot while a route adds devices.
     */
    public final List<Device> devices = new CopyOnWriteArrayList<>();
    public final List<CallRecord> callRecords = new CopyOnWriteArrayList<>();
    public final List<DoorCommand> doorCommands = new CopyOnWriteArrayList<>();
    /** the calls ringing now, as the call notices the app reads (CallMessage) */
    public final List<Map<String, Object>> currentCalls = new CopyOnWriteArrayList<>();
    /**
     * Holds one pending code per phone; a new code replaces the old one and a successful login
     * removes it.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /**
     * Maps a token to its session; old tokens stay here until refresh removes them.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by the picture path that uploadRecord stores, which is the path parameter of
     * /file/picture.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** phones whose projects or groups changed since their last device list */
    private final java.util.Set<String> refresh = ConcurrentHashMap.newKeySet();
    /**
     * The update check offers this version to any app whose versionCode is lower.
     */
    public int latestVersionCode = 2;
    public String latestVersionName = "1.1.0";
    public String latestRemark = "修复已知问题";
    public byte[] latestApk = "stand-in app package".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    public CallSocket socket;
    /** the device cloud stand-in the users are told to, or null */
    private volatile String cloudUrl;

    /**
     * Binds to loopback only. With port 0 the system picks the HTTP port and the socket also gets
     * 0; otherwise the socket takes the next port, so 7039 gives 7040. The socket is set up on the
     * same HttpServer before server.start().
     */
    public CallServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        socket = CallSocket.start(this, server, port == 0 ? 0 : port + 1);
        server.start();
        return this;
    }

    /**
     * Reads the bound port, so it reports the real port after start(0); before start, server is
     * still null.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        socket.close();
    }

    /** Tells the device cloud stand-in at the url of every user, and later of each account change. */
    public CallServer linkCloud(String url) {
        cloudUrl = url;
        users.values().forEach(this::tellCloud);
        return this;
    }

    /** The user's device-cloud account and the doors of its projects, for the device cloud. */
    private void tellCloud(User user) {
        if (cloudUrl == null) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("user_id", user.tgUserId);
        body.addProperty("token", user.tgUserToken);
        body.addProperty("username", user.phone);
        body.addProperty("nickname", user.name);
        JsonArray doors = new JsonArray();
        // distinct collapses the same code shared by two projects: the admin in seed gets
        // rnv0door0001 once, although both p1 and p2 hold it.
        devices.stream().filter(d -> projects.get(d.projectId).members.containsKey(user.phone))
                .map(d -> d.activateCode).distinct().forEach(doors::add);
        body.add("devices", doors);
        try {
            Doorbell.post(cloudUrl + "/project/member", body);
        } catch (IOException e) {
            // A failed post is only logged; the account change that triggered it has already been
            // applied here.
            System.out.println("call server: device cloud not told of " + user.phone + ": " + e);
        }
    }

    // ---- data ----

    public User addUser(String phone, String name) {
        // The id is 10000 plus the count before insertion, so the first user gets 10000 and the
        // second 10001. The token is a random UUID without dashes, 32 hex characters.
        User user = new User();
        user.phone = phone;
        user.name = name;
        user.tgUserId = 10000 + users.size();
        user.tgUserToken = UUID.randomUUID().toString().replace("-", "");
        users.put(phone, user);
        return user;
    }

    public Project addProject(String projectId, String projectName) {
        Project project = new Project();
        project.projectId = projectId;
        project.projectName = projectName;
        projects.put(projectId, project);
        return project;
    }

    /**
     * Devices start online. Serials are not checked for duplicates; findDevice returns the first
     * match.
     */
    public Device addDevice(String projectId, String serial, String name, String group, String activateCode, int type) {
        Device device = new Device();
        device.projectId = projectId;
        device.deviceSerial = serial;
        device.deviceName = name;
        device.groupName = group;
        device.activateCode = activateCode;
        device.deviceType = type;
        device.online = true;
        devices.add(device);
        return device;
    }

    /** The code last issued to a phone, as printed. */
    public String codeOf(String phone) {
        // Null when no code is pending, including after a login has used it.
        return codes.get(phone);
    }

    /** Makes a session's token expired, as after its validity ran out. */
    public void expireSessions(String phone) {
        // Keeps the token but sets expiresAt to 0, so the next userOf call answers 304.
        sessions.replaceAll((token, s) -> s.phone.equals(phone) ? new Session(phone, 0) : s);
    }

    /**
     * Demonstration data: an admin and a normal user in two projects with a few devices; their
     * device-cloud accounts and device ids are those of the cloud stand-in's seed.
     */
    public CallServer seed() {
        User admin = addUser("13800000000", "管理员");
        admin.tgUserId = 1001;
        admin.tgUserToken = "tok-alice";
        User normal = addUser("13900000000", "值班员");
        normal.tgUserId = 1002;
        normal.tgUserToken = "tok-bob";
        Project main = addProject("p1", "示范小区");
        main.members.put("13800000000", ADMIN);
        main.members.put("13900000000", NORMAL);
        addProject("p2", "第二园区").members.put("13800000000", NORMAL);
        addDevice("p1", "SN0001", "东门对讲", "东门", "rnv0door0001", 5);
        addDevice("p1", "SN0002", "西门对讲", "西门", "rnv0gate0002", 5);
        addDevice("p1", "SN0003", "地库车道", "车库", "rnv0new00003", 4);
        addDevice("p2", "SN1001", "园区大门", "大门", "rnv0door0001", 5);
        return this;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // File routes are answered before the body is read and before any token check, with
            // raw bytes instead of the envelope.
            if (path.equals("/file/picture") || path.equals("/file/app")) {
                // For pictures the key is the decoded path parameter, for example
                // /file/picture?path=%2Frecord%2Fa.jpg looks up /record/a.jpg.
                byte[] bytes = path.equals("/file/app") ? latestApk : files.get(query(exchange, "path"));
                if (bytes == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.equals("/file/app") ? "application/vnd.android.package-archive" : "image/jpeg", bytes);
                }
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // An empty body becomes an empty object, so str returns null for every key. A body
            // that is not a JSON object throws, and the throw is answered as code 500.
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Object data = route(path, exchange.getRequestHeaders().getFirst("token"), body);
            reply(exchange, 200, "success", data);
        } catch (ApiException e) {
            reply(exchange, e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            // Covers malformed input such as a missing current or online field
            // (NullPointerException), which the client sees as code 500 inside the envelope.
            reply(exchange, 500, "bad request: " + e, null);
        }
    }

    private Object route(String path, String token, JsonObject body) throws ApiException {
        // Only these two paths skip the session; default breaks out to the token check below.
        switch (path) {
            case "/user/verification/code":
                return issueCode(str(body, "phone"));
            case "/user/login":
                return login(str(body, "phone"), str(body, "code"));
            default:
                break;
        }
        User user = userOf(token);
        switch (path) {
            case "/user/refresh/token":
                // Drops the presented token and issues a new session with a fresh token.
                sessions.remove(token);
                return loginData(user);
            case "/user/project/list":
                return projects.values().stream().filter(p -> p.members.containsKey(user.phone))
                        .sorted(Comparator.comparing(p -> p.projectId))
                        .map(p -> map("projectId", p.projectId, "projectName", p.projectName, "userType", p.members.get(user.phone)))
                        .collect(Collectors.toList());
            case "/user/device/group":
                // The TreeSet removes duplicate group names and sorts them; devices the user
                // removed do not count.
                return map("groups", new ArrayList<>(devicesOf(user, str(body, "projectId")).stream()
                        .map(d -> d.groupName).collect(Collectors.toCollection(TreeSet::new))));
            case "/user/device/list":
                return deviceList(user, body);
            case "/user/device/del":
                Device removed = device(str(body, "deviceSerial"));
                requireMember(user, removed.projectId);
                // The removal is per user; the device stays in every other member's list.
                removed.removedFor.add(user.phone);
                // Flags the phone so its next device list answers refresh true.
                refresh.add(user.phone);
                return null;
            case "/device/status/upd":
                Device updated = device(str(body, "deviceSerial"));
                // online must be present, or the call fails with code 500; pictureUrl is replaced
                // only when sent.
                updated.online = body.get("online").getAsBoolean();
                if (str(body, "pictureUrl") != null) {
                    updated.pictureUrl = str(body, "pictureUrl");
                }
                return null;
            case "/device/open/door":
            case "/device/close/door":
                Device door = device(str(body, "deviceSerial"));
                requireMember(user, door.projectId);
                // The command is chosen by whether the path contains open.
                doorCommands.add(new DoorCommand(door.deviceSerial, path.contains("open") ? "open" : "close", user.phone));
                return null;
            case "/user/current/call":
                return currentCalls.stream().filter(c -> callFor(c, user)).collect(Collectors.toList());
            case "/account/list":
                return accounts(user, str(body, "projectId"));
            case "/account/add":
                return addAccount(user, str(body, "projectId"), str(body, "userPhone"), str(body, "userName"));
            case "/account/del":
                return deleteAccount(user, str(body, "projectId"), str(body, "userPhone"));
            case "/user/call/record/page/list":
                return callRecordPage(user, body);
            case "/user/call/record/upload":
                return uploadRecord(user, body);
            case "/user/app/version/check":
                // Without versionCode the call fails with code 500. App version 1 gets an offer of
                // version 2 with the /file/app url; version 2 or higher gets null data.
                return body.get("versionCode").getAsInt() < latestVersionCode
                        ? map("versionCode", latestVersionCode, "versionName", latestVersionName,
                        "url", url() + "/file/app", "remark", latestRemark)
                        : null;
            default:
                // An unknown path is answered 404 only with a valid token; without one, userOf has
                // already answered 304.
                throw new ApiException(404, "no such call: " + path);
        }
    }

    private Object issueCode(String phone) throws ApiException {
        // Codes go only to phones that already have a user.
        if (phone == null || !users.containsKey(phone)) {
            throw new ApiException(500, "该手机号未注册");
        }
        // Six digits padded with zeros, so 42 becomes 000042.
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("call server: verification code for " + phone + ": " + code);
        return map("validSeconds", CODE_VALID_SECONDS);
    }

    private Object login(String phone, String code) throws ApiException {
        // A wrong code leaves the stored one in place; only a match consumes it.
        if (phone == null || code == null || !code.equals(codes.get(phone))) {
            throw new ApiException(500, "验证码错误");
        }
        codes.remove(phone);
        return loginData(users.get(phone));
    }

    /**
     * Every call creates a new token, and earlier tokens stay valid until they expire.
     * tokenExpireTime uses the JVM's default time zone.
     */
    private Object loginData(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + TOKEN_VALID_SECONDS * 1000;
        sessions.put(token, new Session(user.phone, expiresAt));
        return map("name", user.name, "phone", user.phone, "tgUserId", user.tgUserId, "tgUserToken", user.tgUserToken,
                "token", token, "tokenExpireSeconds", TOKEN_VALID_SECONDS,
                "tokenExpireTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(expiresAt)));
    }

    User userOf(String token) throws ApiException {
        Session session = token == null ? null : sessions.get(token);
        // A missing header, an unknown token and an expired session all give 304.
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            throw new ApiException(304, "登录已失效，请重新登录");
        }
        return users.get(session.phone);
    }

    private Project requireMember(User user, String projectId) throws ApiException {
        // A missing projectId gives 403, the same as a project the user is not in.
        Project project = projectId == null ? null : projects.get(projectId);
        if (project == null || !project.members.containsKey(user.phone)) {
            throw new ApiException(403, "无权访问该项目");
        }
        return project;
    }

    private Project requireAdmin(User user, String projectId) throws ApiException {
        Project project = requireMember(user, projectId);
        // The stored Integer is unboxed against the int constant, so values are compared.
        if (project.members.get(user.phone) != ADMIN) {
            throw new ApiException(403, "需要管理员权限");
        }
        return project;
    }

    private List<Device> devicesOf(User user, String projectId) throws ApiException {
        requireMember(user, projectId);
        // Leaves out the devices this user removed from the list.
        return devices.stream().filter(d -> d.projectId.equals(projectId) && !d.removedFor.contains(user.phone))
                .collect(Collectors.toList());
    }

    private Device device(String serial) throws ApiException {
        Device device = findDevice(serial);
        if (device == null) {
            throw new ApiException(404, "设备不存在");
        }
        return device;
    }

    private Device findDevice(String serial) {
        return devices.stream().filter(d -> d.deviceSerial.equals(serial)).findFirst().orElse(null);
    }

    private Object deviceList(User user, JsonObject body) throws ApiException {
        // A missing or empty groupName means all groups; the result is sorted by deviceName.
        String group = str(body, "groupName");
        List<Device> list = devicesOf(user, str(body, "projectId")).stream()
                .filter(d -> group == null || group.isEmpty() || group.equals(d.groupName))
                .sorted(Comparator.comparing(d -> d.deviceName))
                .collect(Collectors.toList());
        // Set.remove returns true only if the flag was there and clears it, so one list call
        // reports each change.
        return map("refresh", refresh.remove(user.phone), "devicePageList",
                page(list, body.get("current").getAsInt(), body.get("size").getAsInt()));
    }

    /**
     * pages rounds up: 7 items with size 5 give 2 pages, and current 2 gives records 5 to 6. A
     * current beyond the end gives empty records. Size 0, or current 0 (from becomes -5), throws
     * and is answered as code 500.
     */
    private Map<String, Object> page(List<?> all, int current, int size) {
        int pages = (all.size() + size - 1) / size;
        int from = Math.min(all.size(), (current - 1) * size);
        return map("records", all.subList(from, Math.min(all.size(), from + size)), "total", all.size(),
                "size", size, "current", current, "pages", pages);
    }

    private Object accounts(User user, String projectId) throws ApiException {
        Project project = requireMember(user, projectId);
        // Any member may list; entries keep the order in which members were added.
        return project.members.entrySet().stream()
                .map(e -> map("userName", users.get(e.getKey()).name, "userPhone", e.getKey(), "userType", e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Only admins may add. A phone without a user gets one with the given name, and every added
     * member is NORMAL.
     */
    private Object addAccount(User user, String projectId, String phone, String name) throws ApiException {
        Project project = requireAdmin(user, projectId);
        if (project.members.containsKey(phone)) {
            throw new ApiException(500, "该账户已存在");
        }
        if (!users.containsKey(phone)) {
            addUser(phone, name);
        }
        project.members.put(phone, NORMAL);
        refresh.add(phone);
        tellCloud(users.get(phone));
        return null;
    }

    private Object deleteAccount(User user, String projectId, String phone) throws ApiException {
        Project project = requireAdmin(user, projectId);
        Integer type = project.members.get(phone);
        if (type == null) {
            throw new ApiException(404, "账户不存在");
        }
        // Admins cannot be removed. A removed member's User stays in users, and the cloud is told
        // of the doors of the projects left.
        if (type == ADMIN) {
            throw new ApiException(500, "不能删除管理员");
        }
        project.members.remove(phone);
        refresh.add(phone);
        tellCloud(users.get(phone));
        return null;
    }

    private Object callRecordPage(User user, JsonObject body) throws ApiException {
        String projectId = str(body, "projectId");
        // Runs before projectId.equals, so a missing projectId gives 403 instead of a null
        // failure.
        requireMember(user, projectId);
        String group = str(body, "groupName");
        String from = str(body, "callStartTime");
        String to = str(body, "callEndTime");
        // Times are compared as strings, which orders them correctly only in one fixed-width
        // format such as yyyy-MM-dd HH:mm:ss. Both bounds are inclusive, and the newest record
        // comes first.
        List<CallRecord> list = callRecords.stream()
                .filter(r -> projectId.equals(r.projectId))
                .filter(r -> group == null || group.equals(r.groupName))
                .filter(r -> from == null || r.startTime.compareTo(from) >= 0)
                .filter(r -> to == null || r.startTime.compareTo(to) <= 0)
                .sorted(Comparator.comparing((CallRecord r) -> r.startTime).reversed())
                .collect(Collectors.toList());
        return page(list, body.get("current").getAsInt(), body.get("size").getAsInt());
    }

    private Object uploadRecord(User user, JsonObject body) throws ApiException {
        CallRecord record = gson.fromJson(body, CallRecord.class);
        // An unknown serial gives 404 before anything is stored.
        Device device = device(record.deviceSerial);
        record.deviceName = device.deviceName;
        record.groupName = device.groupName;
        record.projectId = device.projectId;
        record.answerPhone = user.phone;
        String picture = str(body, "picture");
        if (picture != null) {
            // Stores a server path, not a full URL; that path is the key /file/picture reads.
            // Invalid base64 throws and is answered as code 500.
            record.pictureUrl = "/record/" + UUID.randomUUID() + ".jpg";
            files.put(record.pictureUrl, Base64.getDecoder().decode(picture));
        }
        callRecords.add(record);
        return null;
    }

    boolean callFor(Map<String, Object> call, User user) {
        // A call without deviceSn becomes the string null, which matches no device unless a serial
        // is literally null.
        Device device = findDevice(String.valueOf(call.get("deviceSn")));
        return device != null && projects.get(device.projectId).members.containsKey(user.phone);
    }

    // ---- helpers ----

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        // A missing key or a JSON null gives null; a number comes back in its string form, and an
        // object or array throws.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // Takes the first pair that starts with key= and URL-decodes its value.
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private void reply(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        Map<String, Object> envelope = map("code", code, "msg", msg, "data", data);
        // The HTTP status is always 200; the API code, such as 304 for an expired session, appears
        // only in the envelope.
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the port, 7039 by default. Without a second argument linkCloud
        // gets null, and tellCloud then does nothing.
        CallServer server = new CallServer().seed().start(args.length > 0 ? Integer.parseInt(args[0]) : 7039)
                .linkCloud(args.length > 1 ? args[1] : null);
        System.out.println("call server on " + server.url() + " (set the app's QianyiServer to it), calls on "
                + server.socket.url() + " (its QianyiWssServer); users: "
                + String.join(", ", server.users.keySet()));
    }
}
