/*
 * Message kinds for incoming call notifications and device deletion.
 */
package cn.renvotra.app.call.utils;

public enum AppMessage {
	CALL_NOTIFICATION, //有来电通知
	REFRESH_CALL_NOTIFICATION,//查询到了一条来电通知
	DELETE_DEVICE,
}
