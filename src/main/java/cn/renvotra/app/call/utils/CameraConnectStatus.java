/*
 * Camera connection states, from none through connected to video rendered.
 */
package cn.renvotra.app.call.utils;

public enum CameraConnectStatus {
	NONE,
	CONNECTING,
	CONNECTFAILED,
	CONNECTED,
	VIDEORENDERED,
}
