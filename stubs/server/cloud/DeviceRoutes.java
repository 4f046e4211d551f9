/*
 * The cloud stand-in's devices (see CloudServer): device lists, passwords, online
 * state, thumbnails, time zones, names, unbinding and firmware versions. A firmware upgrade is
 * only asked for here; it is done when the device reports the new version (POST /device/report,
 * the device stand-in's heartbeat, which is told the version to upgrade to).
 */
package cloud;

import static cloud.CloudServer.map;

import cloud.CloudServer.Failure;
import cloud.CloudState.Device;
import cloud.CloudState.Event;
import cloud.CloudState.Version;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

public class DeviceRoutes {

    void register(CloudServer server) {
        CloudState state = server.state;
        server.route("POST", "/app/v1/device/list", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Device device : state.devicesOf(r.userId)) {
                if ((r.text("uuid").isEmpty() || r.text("uuid").equals(device.uuid))
                        && device.name.contains(r.text("name_filter"))) {
                    list.add(device(device));
                }
            }
            int limit = (int) r.number("limit", 100);
            int from = (int) Math.min((r.number("page", 1) - 1) * limit, list.size());
            return map("total", list.size(), "list", list.subList(from, Math.min(from + limit, list.size())));
        });
        server.route("POST", "/device/getpassword", true, r -> device(byId(state, r)));
        server.route("POST", "/v2/device/list", true, r -> {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Device device : state.devicesOf(r.userId)) {
                if ((r.text("device_id").isEmpty() || r.text("device_id").equals(device.uuid))
                        && device.name.contains(r.text("name"))) {
                    items.add(map("device_id", device.uuid, "device_name", device.name,
                            "product_name", device.productName, "is_owner", device.owner == r.userId,
                            "abilities", device.abilities, "attrs", "{}"));
                }
            }
            int offset = (int) Math.min(r.number("offset", 0), items.size());
            int end = (int) Math.min(offset + r.number("limit", 10), items.size());
            return map("items", items.subList(offset, end), "total", items.size());
        });
        server.route("POST", "/v2/device/online", true, r -> each(state, r, d ->
                map("is_online", d.online, "up_at", d.upAt, "down_at", d.online ? 0 : d.upAt)));
        server.route("POST", "/v2/device/thumbnail", true, r -> each(state, r, d -> {
            Event latest = null;
            for (Event event : state.events) {
                if (event.device.equals(d.uuid) && (latest == null || event.time > latest.time)) {
                    latest = event;
                }
            }
            return latest == null ? map("image_path", d.cover, "event_time", 0)
                    : map("image_path", latest.image, "event_time", latest.time);
        }));
        server.route("POST", "/v2/device/tz", true, r -> each(state, r, d -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone(d.tz));
            return map("tz", d.tz, "time", format.format(new Date()));
        }));
        server.route("PATCH", "/v2/device/tz", true, r -> {
            state.ownDevice(r.text("device_id"), r.userId).tz = r.text("zone");
            return null;
        });
        server.route("PATCH", "/v2/device/name", true, r -> {
            state.ownDevice(r.text("device_id"), r.userId).name = r.text("name");
            return null;
        });
        server.route("DELETE", "/v2/device/binding/([^/]+)", true, r -> {
            Device device = state.visibleDevice(r.path.group(1), r.userId);
            if (device.owner == r.userId) {
                device.owner = 0;
                state.shares.removeIf(s -> s.device.equals(device.uuid));
            } else {
                state.shares.removeIf(s -> s.device.equals(device.uuid) && s.userId == r.userId);
            }
            return null;
        });
        server.route("POST", "/version/version_list", true, r -> {
            Device device = byId(state, r);
            Version latest = state.latestVersion(device.firmwareId);
            if (latest == null || latest.versionNo.compareTo(device.currentVersion) <= 0) {
                return map();
            }
            return map("version_no", latest.versionNo, "download_link", latest.downloadLink,
                    "file_size", latest.fileSize, "MD5", latest.md5, "content", latest.content);
        });
        server.route("POST", "/version/version_update", true, r -> {
            Device device = byId(state, r);
            String version = r.text("version_no");
            if (state.versions.stream().noneMatch(v -> v.firmwareId.equals(device.firmwareId) && v.versionNo.equals(version))) {
                throw new Failure(1040, "no such version: " + version);
            }
            device.upgradeTo = version;
            return null;
        });
        server.route("POST", "/device/report", false, r -> {
            Device device = state.device(r.text("uuid"));
            if (device == null) {
                throw new Failure(1010, "no such device: " + r.text("uuid"));
            }
            device.currentVersion = r.text("version");
            if (device.currentVersion.equals(device.upgradeTo)) {
                device.upgradeTo = null;
            }
            device.online = true;
            device.upAt = System.currentTimeMillis() / 1000;
            return map("upgrade_to", device.upgradeTo == null ? "" : device.upgradeTo);
        });
    }

    static String iso(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    /**
     * A device as the device lists give it.
     */
    static Map<String, Object> device(Device d) {
        return map("id", d.id, "uuid", d.uuid, "name", d.name, "password", d.password, "cover", d.cover,
                "abilities", d.abilities, "p2p_id", d.p2pId, "device_type", d.deviceType, "des_key", d.desKey,
                "firmware_id", d.firmwareId, "current_version", d.currentVersion);
    }

    private static Device byId(CloudState state, CloudServer.Request r) {
        Device device = state.device(r.number("device_id", -1));
        if (device == null) {
            throw new Failure(1010, "no such device: " + r.text("device_id"));
        }
        return state.visibleDevice(device.uuid, r.userId);
    }

    /**
     * An answer for each device of the comma-separated device_id, keyed by device id.
     */
    private static Map<String, Object> each(CloudState state, CloudServer.Request r, Function<Device, Object> answer) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String uuid : r.text("device_id").split(",")) {
            result.put(uuid, answer.apply(state.visibleDevice(uuid, r.userId)));
        }
        return result;
    }
}
