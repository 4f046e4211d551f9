/*
 * Starts the stand-in servers together on loopback, wired to each other: the device cloud
 * (cloud.CloudServer, with its socket.io server) on 8780, the door devices (device.DeviceServer:
 * sessions on 32100, LAN search on udp 7998, reporting to that cloud, their doorbell ringing at the
 * call server) and the app's call server (call.CallServer) on 7039 with its WebSocket on 7040,
 * whose users exist in that cloud with their projects' doors shared. It prints what the app and
 * the SDK are pointed at.
 */
package standins;

import call.CallServer;
import cloud.CloudServer;
import device.DeviceServer;

public class StandIns {

    public static void main(String[] args) throws Exception {
        String cloud = "http://127.0.0.1:8780";
        System.setProperty("call.server.url", "http://127.0.0.1:7039");
        CloudServer.main(new String[]{"8780"});
        DeviceServer.main(new String[]{"32100", "7998", cloud});
        CallServer.main(new String[]{"7039", cloud});
        System.out.println("SDK: stored hosts pre_sever_url and pre_sever_open_api_url = " + cloud
                + ", -Dppcs.device.address=127.0.0.1:32100; app: QianyiServer = http://127.0.0.1:7039,"
                + " QianyiWssServer = ws://127.0.0.1:7040");
    }
}
