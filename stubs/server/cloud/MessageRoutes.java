/*
 * The cloud stand-in's cloud events (messages), their categories and each device's push switches
 * (see CloudServer). Event times are epoch seconds; a date is a local calendar day (yyyy-MM-dd).
 */
package cloud;

import static cloud.CloudServer.map;

import cloud.CloudServer.Failure;
import cloud.CloudServer.Request;
import cloud.CloudState.Category;
import cloud.CloudState.Event;
import cloud.CloudState.PushSettings;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageRoutes {

    void register(CloudServer server) {
        CloudState state = server.state;
        server.route("POST", "/v2/cloud/event", true, r -> {
            List<String> devices = deviceIds(state, r);
            List<String> tags = strings(r.body.get("tag"));
            String date = r.text("date");
            List<Map<String, Object>> items = new ArrayList<>();
            for (Event event : state.events) {
                if (devices.contains(event.device) && date.equals(day(event.time))
                        && (tags.isEmpty() || tags.contains(event.tag))) {
                    items.add(item(state, event));
                }
            }
            int offset = (int) Math.min(r.number("offset", 0), items.size());
            int end = (int) Math.min(offset + r.number("limit", 30), items.size());
            return map("total", items.size(), "items", items.subList(offset, end));
        });
        server.route("POST", "/v2/cloud/event/delete-by-id", true, r -> {
            List<String> ids = strings(r.body.get("id"));
            state.events.removeIf(e -> ids.contains(e.id) && visible(state, e, r.userId));
            return null;
        });
        server.route("POST", "/v2/cloud/event/delete-by-range", true, r -> {
            List<String> devices = deviceIds(state, r);
            long start = r.number("start_time", 0);
            long end = r.number("end_time", 0);
            state.events.removeIf(e -> devices.contains(e.device) && e.time >= start && e.time <= end);
            return null;
        });
        server.route("GET", "/v2/cloud/event/([^/]+)", true, r -> {
            String id = r.path.group(1);
            for (Event event : state.events) {
                if (event.id.equals(id) && visible(state, event, r.userId)) {
                    return item(state, event);
                }
            }
            throw new Failure(1030, "no such event: " + id);
        });
        server.route("GET", "/v2/cloud/switcher/([^/]+)", true, r -> {
            PushSettings settings = settings(state, r);
            List<Map<String, Object>> switches = new ArrayList<>();
            for (Category category : state.categories) {
                switches.add(map("tag", category.tag, "name", category.name,
                        "status", settings.tags == null || settings.tags.contains(category.tag)));
            }
            return map("global_status", settings.globalStatus, "interval", settings.interval,
                    "undisturbed", settings.undisturbed, "item", switches);
        });
        server.route("POST", "/v2/cloud/switcher/([^/]+)", true, r -> {
            PushSettings settings = settings(state, r);
            settings.globalStatus = r.body.has("global_status") && r.body.get("global_status").getAsBoolean();
            settings.interval = (int) r.number("interval", 0);
            settings.undisturbed = r.body.has("undisturbed") ? r.body.getAsJsonObject("undisturbed") : null;
            settings.tags = r.body.has("tag") ? strings(r.body.get("tag")) : null;
            return null;
        });
        server.route("POST", "/v2/cloud/filter", true, r -> map("items", state.categories));
    }

    static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    /**
     * A JSON list of texts, or a comma-separated text.
     */
    private static List<String> strings(JsonElement value) {
        List<String> list = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return list;
        }
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(e -> list.add(e.getAsString()));
        } else if (!value.getAsString().isEmpty()) {
            list.addAll(Arrays.asList(value.getAsString().split(",")));
        }
        return list;
    }

    /**
     * The devices named by device_id, each checked; all the user's devices when none is named.
     */
    private static List<String> deviceIds(CloudState state, Request r) {
        List<String> ids = strings(r.body.get("device_id"));
        if (ids.isEmpty()) {
            state.devicesOf(r.userId).forEach(d -> ids.add(d.uuid));
        }
        ids.forEach(id -> state.visibleDevice(id, r.userId));
        return ids;
    }

    private static boolean visible(CloudState state, Event event, int userId) {
        CloudState.Device device = state.device(event.device);
        return device != null && (device.owner == userId || state.shared(device, userId));
    }

    private static PushSettings settings(CloudState state, Request r) {
        String uuid = state.visibleDevice(r.path.group(1), r.userId).uuid;
        return state.pushSettings.computeIfAbsent(uuid, id -> new PushSettings());
    }

    static Map<String, Object> item(CloudState state, Event event) {
        Category category = state.categories.stream().filter(c -> c.tag.equals(event.tag)).findFirst().orElse(null);
        return map("id", event.id, "ossid", event.ossid, "time", event.time, "end_time", event.endTime,
                "image", event.image, "thumbnail", event.thumbnail, "can_play", event.canPlay,
                "tag", map("icon", category == null ? "" : category.icon, "msg", event.msg,
                        "name", category == null ? "" : category.name, "tag", event.tag));
    }
}
