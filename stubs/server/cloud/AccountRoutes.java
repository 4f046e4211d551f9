/*
 * The cloud stand-in's hub, log reports, access tokens, accounts and verification codes (see
 * CloudServer). A verification code is issued only after a robot check whose result has the form
 * the captcha stand-in hands out ("nis-<captchaId>-<millis>"), and it is printed for whoever runs
 * the server.
 */
package cloud;

import static cloud.CloudServer.map;

import cloud.CloudServer.Failure;
import cloud.CloudState.User;

public class AccountRoutes {

    private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 3600;

    void register(CloudServer server) {
        CloudState state = server.state;
        server.route("POST", "/service", false, r -> map("api", server.url(), "openapi", server.url(),
                "region", "local", "reg", server.reg != null ? server.reg : server.url(), "h5", server.url(), "stat", server.url()));
        server.route("POST", "/open/exception_report", false, r -> {
            state.reports.add(r.body);
            return null;
        });
        server.route("GET", "/v2/auth/token", true, r -> map("user_id", r.userId,
                "expires_in", TOKEN_LIFETIME_SECONDS, "issue_at", System.currentTimeMillis() / 1000));
        server.route("POST", "/v2/user/login", false, r -> {
            User user = checkPassword(state, r.text("username"), r.text("pwd"));
            return map("user_id", user.userId, "expires_in", TOKEN_LIFETIME_SECONDS,
                    "access_token", state.issueToken(user.userId));
        });
        server.route("POST", "/app/user/login", false, r ->
                map("token", state.issueToken(checkPassword(state, r.text("username"), r.text("pwd")).userId)));
        server.route("GET", "/v2/user/logout", true, r -> {
            state.tokens.values().removeIf(id -> id == r.userId);
            return null;
        });
        server.route("GET", "/v2/user", true, r -> {
            User user = state.user(r.userId);
            return map("user_id", user.userId, "nickname", user.nickname);
        });
        server.route("DELETE", "/v2/user", true, r -> {
            state.users.remove(state.user(r.userId));
            state.tokens.values().removeIf(id -> id == r.userId);
            state.shares.removeIf(s -> s.userId == r.userId);
            state.devices.stream().filter(d -> d.owner == r.userId).forEach(d -> d.owner = 0);
            return null;
        });
        server.route("PATCH", "/v2/user/nickname", true, r -> {
            state.user(r.userId).nickname = r.text("nickname");
            return null;
        });
        server.route("PATCH", "/v2/user/pwd", true, r -> {
            User user = state.user(r.userId);
            if (!user.password.equals(r.text("old_pwd"))) {
                throw new Failure(1001, "wrong password");
            }
            user.password = r.text("new_pwd");
            return null;
        });
        server.route("POST", "/v2/user/signup", false, r -> {
            String username = r.text("username");
            if (state.user(username) != null) {
                throw new Failure(1002, "account exists");
            }
            useCode(state, "REGISTER", username, r.text("code"));
            User user = new User();
            user.userId = state.newId();
            user.username = username;
            user.password = r.text("pwd");
            user.nickname = username;
            state.users.add(user);
            return null;
        });
        server.route("POST", "/v2/user/pwd/reset", false, r -> {
            User user = existing(state, r.text("username"));
            useCode(state, "FORGET", user.username, r.text("code"));
            user.password = r.text("pwd");
            state.tokens.values().removeIf(id -> id == user.userId);
            return null;
        });
        server.route("POST", "/v2/msg/send-code", false, r -> {
            String username = r.text("username");
            String scene = r.text("scene");
            boolean exists = state.user(username) != null;
            if ("REGISTER".equals(scene) && exists) {
                throw new Failure(1002, "account exists");
            }
            if ("FORGET".equals(scene) && !exists) {
                throw new Failure(1003, "no such account");
            }
            if (!r.text("robot_check").matches("nis-.+-\\d+")) {
                return map("code", "", "expires_in", 0, "robot_check", true, "account_exist", exists);
            }
            String code = CloudState.digits(6);
            state.codes.put(scene + "|" + username, code);
            System.out.println("[cloud] verification code for " + username + " (" + scene + "): " + code);
            return map("code", "", "expires_in", 300, "robot_check", false, "account_exist", exists);
        });
        server.route("POST", "/msg/verify-code", false, r -> {
            String code = state.code(r.text("scene"), r.text("username"));
            if (code == null || !code.equals(r.text("code"))) {
                throw new Failure(1004, "wrong verification code");
            }
            return null;
        });
    }

    private static User existing(CloudState state, String username) {
        User user = state.user(username);
        if (user == null) {
            throw new Failure(1003, "no such account");
        }
        return user;
    }

    private static User checkPassword(CloudState state, String username, String password) {
        User user = state.user(username);
        if (user == null || !user.password.equals(password)) {
            throw new Failure(1001, "wrong account or password");
        }
        return user;
    }

    /**
     * A code is good for one signup or reset.
     */
    private static void useCode(CloudState state, String scene, String username, String code) {
        String issued = state.code(scene, username);
        if (issued == null || !issued.equals(code)) {
            throw new Failure(1004, "wrong verification code");
        }
        state.codes.remove(scene + "|" + username);
    }
}
