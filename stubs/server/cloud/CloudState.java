/*
 * The cloud stand-in's state, in memory: users and their tokens, verification codes, devices,
 * shares, cloud events and push switches, categories, firmware versions and received log reports.
 * Seeded from a JSON file (stubs/server/cloud/seed.json); see CloudServer.
 */
package cloud;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudState {

    public static final String DEFAULT_SEED = "stubs/server/cloud/seed.json";

    public static class User {
        public int userId;
        public String username;
        public String password;
        public String nickname;
        public String token;
    }

    public static class Device {
        public long id;
        public String uuid;
        public String name;
        public String password;
        public String cover;
        public String abilities;
        public String p2pId;
        public String deviceType;
        public String desKey;
        public String productName;
        public String firmwareId;
        public String currentVersion;
        public String tz;
        public boolean online;
        public long upAt;
        public int owner;
        /**
         * The version an upgrade was asked for, until the device reports it.
         */
        public String upgradeTo;
    }

    public static class Version {
        public String firmwareId;
        public String versionNo;
        public String downloadLink;
        public long fileSize;
        public String md5;
        public String content;
    }

    public static class Event {
        public String id;
        public String device;
        public String ossid;
        public long time;
        public long endTime;
        public String image;
        public String thumbnail;
        public boolean canPlay;
        public String tag;
        public String msg;
    }

    public static class Category {
        public String tag;
        public String name;
        public String icon;
    }

    public static class Share {
        public int shareId;
        public String device;
        public int userId;
        /**
         * 0 offered by the owner, 1 shared, 2 asked for by the user.
         */
        public int shareType;
        public String shareTime;
        /**
         * Made because the user is a member of a call-server project with the device (see
         * SharingRoutes, POST /project/member).
         */
        public boolean project;
    }

    public static class ShareCode {
        public String code;
        public String device;
        public int owner;
        public long createdAt;
        public long expiredAt;
    }

    /**
     * A device's push settings, as the SDK posts them.
     */
    public static class PushSettings {
        public boolean globalStatus = true;
        public int interval;
        public JsonObject undisturbed;
        public List<String> tags;
    }

    static class Seed {
        List<User> users = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<Version> versions = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
    }

    public static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static final SecureRandom RANDOM = new SecureRandom();

    public final List<User> users = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<Version> versions = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Share> shares = new ArrayList<>();
    public final List<ShareCode> shareCodes = new ArrayList<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    /**
     * Issued verification codes by scene and account, e.g. "REGISTER|13800000003".
     */
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, PushSettings> pushSettings = new HashMap<>();
    public final List<JsonObject> reports = new ArrayList<>();
    private int nextId = 5000;

    private final String seedFile;

    CloudState(String seedFile) throws IOException {
        this.seedFile = seedFile;
        reseed();
    }

    /**
     * Forgets every change: the state is the seed's again.
     */
    public synchronized void reseed() throws IOException {
        Seed seed = SEED_GSON.fromJson(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), Seed.class);
        for (List<?> list : Arrays.asList(users, devices, versions, events, categories, shares, shareCodes, reports)) {
            list.clear();
        }
        tokens.clear();
        codes.clear();
        pushSettings.clear();
        users.addAll(seed.users);
        devices.addAll(seed.devices);
        versions.addAll(seed.versions);
        events.addAll(seed.events);
        categories.addAll(seed.categories);
        for (User user : users) {
            if (user.token != null) {
                tokens.put(user.token, user.userId);
            }
        }
    }

    public synchronized int newId() {
        return nextId++;
    }

    public static String random(int length) {
        String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return text.toString();
    }

    public static String digits(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(RANDOM.nextInt(10));
        }
        return text.toString();
    }

    public synchronized Integer userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public String issueToken(int userId) {
        String token = "tok-" + random(24);
        tokens.put(token, userId);
        return token;
    }

    public User user(int userId) {
        return users.stream().filter(u -> u.userId == userId).findFirst().orElse(null);
    }

    public User user(String username) {
        return users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    /**
     * The verification code last issued for an account and scene, as the server shows it.
     */
    public synchronized String code(String scene, String username) {
        return codes.get(scene + "|" + username);
    }

    public Device device(String uuid) {
        return devices.stream().filter(d -> d.uuid.equals(uuid)).findFirst().orElse(null);
    }

    public Device device(long id) {
        return devices.stream().filter(d -> d.id == id).findFirst().orElse(null);
    }

    public boolean shared(Device device, int userId) {
        return shares.stream().anyMatch(s -> s.device.equals(device.uuid) && s.userId == userId && s.shareType == 1);
    }

    /**
     * The user's devices, own and shared.
     */
    public List<Device> devicesOf(int userId) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices) {
            if (device.owner == userId || shared(device, userId)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * A device the user owns or that is shared with them; refused otherwise.
     */
    public Device visibleDevice(String uuid, int userId) {
        Device device = device(uuid);
        if (device == null || (device.owner != userId && !shared(device, userId))) {
            throw new CloudServer.Failure(1010, "no such device: " + uuid);
        }
        return device;
    }

    public Device ownDevice(String uuid, int userId) {
        Device device = visibleDevice(uuid, userId);
        if (device.owner != userId) {
            throw new CloudServer.Failure(1011, "not the owner of " + uuid);
        }
        return device;
    }

    public Version latestVersion(String firmwareId) {
        Version latest = null;
        for (Version version : versions) {
            if (version.firmwareId.equals(firmwareId)
                    && (latest == null || version.versionNo.compareTo(latest.versionNo) > 0)) {
                latest = version;
            }
        }
        return latest;
    }
}
