/*
 * The cloud stand-in's app-log storage (see CloudServer): POST /app/user/oss/token-for-app-log
 * hands the signed-in user a storage token (the SDK's CloudStorageToken form) for the storage
 * server of StorageRoutes, where the SDK puts its zipped logs under "app-log/<user id>/".
 */
package cloud;

import static cloud.CloudServer.map;

public class LogRoutes {

    void register(CloudServer server) {
        server.route("POST", "/app/user/oss/token-for-app-log", true, r -> {
            long expires = System.currentTimeMillis() / 1000 + 3600;
            return map("from", server.storage.provider, "endPoint", server.storage.endpoint(),
                    "AccessKeyId", CloudState.random(16), "AccessKeySecret", CloudState.random(24),
                    "SecurityToken", server.storage.issueSecurityToken(), "Expiration", DeviceRoutes.iso(expires),
                    "Expiration_int", expires, "bucket", StorageRoutes.BUCKET, "rootPath", "app-log/" + r.userId,
                    "region_id", "local");
        });
    }
}
