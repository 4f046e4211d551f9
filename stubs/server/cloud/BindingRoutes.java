/*
 * The cloud stand-in's device binding (see CloudServer): a user asks for a pre-bind token, hands it
 * to a new device (Wi-Fi configuration over its access point, Bluetooth or a QR code); the device,
 * once on the network, registers under the token (POST /device/register, the device stand-in's
 * call), and the user's polling of the token's status then names the device, which the user binds.
 */
package cloud;

import static cloud.CloudServer.map;

import cloud.CloudServer.Failure;
import cloud.CloudState.Device;

import java.util.HashMap;
import java.util.Map;

public class BindingRoutes {

    private static final long TOKEN_LIFETIME_SECONDS = 600;

    private static class PreBind {
        int userId;
        long expiresAt;
        /**
         * The device that registered under the token, null until then.
         */
        String uuid;
    }

    private final Map<String, PreBind> preBinds = new HashMap<>();

    void register(CloudServer server) {
        CloudState state = server.state;
        server.route("POST", "/v2/device/pre-bind", true, r -> {
            PreBind preBind = new PreBind();
            preBind.userId = r.userId;
            preBind.expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
            String token = CloudState.random(16);
            preBinds.put(token, preBind);
            return map("token", token, "expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        });
        server.route("GET", "/v2/device/pre-bind/status/([^/]+)", true, r -> {
            PreBind preBind = preBinds.get(r.path.group(1));
            if (preBind == null || preBind.userId != r.userId || preBind.expiresAt < System.currentTimeMillis() / 1000) {
                throw new Failure(1050, "no such bind token");
            }
            if (preBind.uuid == null) {
                throw new Failure(1051, "no device registered under the token yet");
            }
            return map("device_id", preBind.uuid);
        });
        server.route("POST", "/device/register", false, r -> {
            PreBind preBind = preBinds.get(r.text("bind_token"));
            Device device = state.device(r.text("uuid"));
            if (preBind == null || device == null) {
                throw new Failure(1052, "unknown bind token or device");
            }
            preBind.uuid = device.uuid;
            System.out.println("[cloud] " + device.uuid + " registered for user " + preBind.userId);
            return null;
        });
        server.route("POST", "/v2/device/bind/([^/]+)", true, r -> {
            Device device = bind(state, r.path.group(1), r.userId);
            if (!r.text("name").isEmpty()) {
                device.name = r.text("name");
            }
            return null;
        });
        server.route("POST", "/device/bind", true, r -> {
            Device device = bind(state, r.text("uuid"), r.userId);
            return map("id", device.id, "uuid", device.uuid, "name", device.name);
        });
    }

    /**
     * Gives an unbound device to the user; binding it again to its owner is allowed.
     */
    private static Device bind(CloudState state, String uuid, int userId) {
        Device device = state.device(uuid);
        if (device == null) {
            throw new Failure(1010, "no such device: " + uuid);
        }
        if (device.owner != 0 && device.owner != userId) {
            throw new Failure(1053, "bound by another user: " + uuid);
        }
        device.owner = userId;
        return device;
    }
}
