/*
 * Reads and writes app settings through SPUtils: the privacy-agreement flag and the HTTP and
 * WebSocket server addresses. Each address falls back to a built-in default through
 * Utils.defaultString.
 */
package cn.renvotra.app.call.utils;

import me.goldze.mvvmhabit.utils.SPUtils;

public class AppConfig {
	//是定开启打印调试日志
	public final static boolean OPEN_LOG = false;

	public static boolean hasAgreePrivacyAgreement() {
		// "true" in any letter case counts as agreed; a missing value does not.
		return "true".equalsIgnoreCase(SPUtils.getInstance().getString("AgreePrivacyAgreement"));
	}

	public static void setAgreePrivacyAgreement() {
		SPUtils.getInstance().put("AgreePrivacyAgreement", "true");
	}


	public static String getQianyiServer() {
		return Utils.defaultString(SPUtils.getInstance().getString("QianyiServer"), "https://callserver.example:7039");
	}

	public static String getQianyiWssServer() {
		return Utils.defaultString(SPUtils.getInstance().getString("QianyiWssServer"), "wss://callserver.example:6008");
	}

	/**
	 * Both addresses are written together, so the HTTP and WebSocket settings change as a pair.
	 */
	public static void updateQianyiServer(String httpServer, String wsServer) {
		SPUtils.getInstance().put("QianyiServer", httpServer);
		SPUtils.getInstance().put("QianyiWssServer", wsServer);
	}

}
