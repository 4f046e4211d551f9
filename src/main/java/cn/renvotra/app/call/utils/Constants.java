/*
 * User-type codes: 1 for admin users, 3 for normal users.
 */
package cn.renvotra.app.call.utils;

public class Constants {

	public static final Integer USERTYPE_ADMIN = 1;
	public static final Integer USERTYPE_NORMAL = 3;

}
