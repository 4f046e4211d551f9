/*
 * The cloud stand-in's device sharing (see CloudServer): the owner offers a device to a user (type
 * 0) or hands out a share code; a user asks for a device (type 2); an accepted offer or request,
 * or a used code, shares the device (type 1).
 *
 * The call-server stand-in (call.CallServer) tells of its users with POST /project/member {user_id,
 * token, username, nickname, devices}: the user exists under that id and token, and is shared
 * exactly the listed devices of its projects that it does not own; those it no longer reaches
 * through a project are unshared.
 */
package cloud;

import static cloud.CloudServer.map;

import cloud.CloudServer.Failure;
import cloud.CloudState.Device;
import cloud.CloudState.Share;
import cloud.CloudState.ShareCode;
import cloud.CloudState.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SharingRoutes {

    void register(CloudServer server) {
        CloudState state = server.state;
        server.route("GET", "/v2/share/code/([^/]+)/(\\d+)", true, r -> {
            ShareCode code = new ShareCode();
            code.device = state.ownDevice(r.path.group(1), r.userId).uuid;
            code.owner = r.userId;
            code.code = CloudState.random(8);
            code.createdAt = System.currentTimeMillis() / 1000;
            code.expiredAt = code.createdAt + Long.parseLong(r.path.group(2));
            state.shareCodes.add(code);
            return map("code", code.code);
        });
        server.route("POST", "/v2/share/code", true, r -> {
            ShareCode code = validCode(state, r.text("code"));
            User owner = state.user(code.owner);
            return map("created_at", code.createdAt, "expired_at", code.expiredAt,
                    "device", Collections.singletonList(state.device(code.device).name),
                    "nickname", owner == null ? "" : owner.nickname, "user_id", code.owner);
        });
        server.route("POST", "/v2/share/using-code", true, r -> {
            ShareCode code = validCode(state, r.text("code"));
            if (code.owner == r.userId) {
                throw new Failure(1021, "own device");
            }
            if (!state.shared(state.device(code.device), r.userId)) {
                add(state, code.device, r.userId, 1);
            }
            return null;
        });
        server.route("POST", "/v2/share/acceptance/(\\d+)", true, r -> {
            party(state, Integer.parseInt(r.path.group(1)), r.userId).shareType = 1;
            return null;
        });
        server.route("POST", "/v2/share/rejection/(\\d+)", true, r -> {
            state.shares.remove(party(state, Integer.parseInt(r.path.group(1)), r.userId));
            return null;
        });
        server.route("POST", "/v2/share/application/([^/]+)", true, r -> {
            Device device = state.device(r.path.group(1));
            if (device == null || device.owner == 0 || device.owner == r.userId) {
                throw new Failure(1010, "no such device: " + r.path.group(1));
            }
            add(state, device.uuid, r.userId, 2);
            return null;
        });
        server.route("DELETE", "/v2/share/quit/([^/]+)", true, r -> {
            String uuid = state.visibleDevice(r.path.group(1), r.userId).uuid;
            state.shares.removeIf(s -> s.device.equals(uuid) && s.userId == r.userId);
            return null;
        });
        server.route("POST", "/v2/share/cancel/([^/]+)", true, r -> {
            String uuid = state.ownDevice(r.path.group(1), r.userId).uuid;
            long shareId = r.number("share_id", -1);
            if (!state.shares.removeIf(s -> s.device.equals(uuid) && s.shareId == shareId)) {
                throw new Failure(1022, "no such share: " + shareId);
            }
            return null;
        });
        server.route("POST", "/project/member", false, r -> {
            int userId = (int) r.number("user_id", -1);
            if (state.user(userId) == null) {
                User user = new User();
                user.userId = userId;
                user.username = r.text("username");
                user.nickname = r.text("nickname");
                user.password = CloudState.random(16);
                state.users.add(user);
            }
            state.tokens.put(r.text("token"), userId);
            List<String> reached = new ArrayList<>();
            r.body.getAsJsonArray("devices").forEach(uuid -> reached.add(uuid.getAsString()));
            state.shares.removeIf(s -> s.project && s.userId == userId && !reached.contains(s.device));
            for (String uuid : reached) {
                Device device = state.device(uuid);
                if (device != null && device.owner != userId && !state.shared(device, userId)) {
                    add(state, uuid, userId, 1).project = true;
                }
            }
            return null;
        });
        server.route("GET", "/v2/share/([^/]+)", true, r -> {
            String uuid = state.ownDevice(r.path.group(1), r.userId).uuid;
            List<Map<String, Object>> items = new ArrayList<>();
            for (Share share : state.shares) {
                if (share.device.equals(uuid)) {
                    User user = state.user(share.userId);
                    items.add(map("share_id", share.shareId, "share_time", share.shareTime,
                            "share_type", share.shareType, "nickname", user == null ? "" : user.nickname,
                            "user_id", share.userId));
                }
            }
            return map("items", items);
        });
        server.route("POST", "/v2/share/([^/]+)", true, r -> {
            String uuid = state.ownDevice(r.path.group(1), r.userId).uuid;
            User user = state.user(r.text("username"));
            if (user == null || user.userId == r.userId) {
                throw new Failure(1003, "no such account: " + r.text("username"));
            }
            add(state, uuid, user.userId, 0);
            return null;
        });
    }

    private static Share add(CloudState state, String uuid, int userId, int type) {
        Share share = new Share();
        share.shareId = state.newId();
        share.device = uuid;
        share.userId = userId;
        share.shareType = type;
        share.shareTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        state.shares.add(share);
        return share;
    }

    private static ShareCode validCode(CloudState state, String text) {
        long now = System.currentTimeMillis() / 1000;
        return state.shareCodes.stream().filter(c -> c.code.equals(text) && c.expiredAt >= now).findFirst()
                .orElseThrow(() -> new Failure(1020, "no such share code"));
    }

    /**
     * An offer the user was made, or a request made to the user as owner.
     */
    private static Share party(CloudState state, int shareId, int userId) {
        for (Share share : state.shares) {
            if (share.shareId == shareId && ((share.shareType == 0 && share.userId == userId)
                    || (share.shareType == 2 && state.device(share.device).owner == userId))) {
                return share;
            }
        }
        throw new Failure(1022, "no such share: " + shareId);
    }
}
