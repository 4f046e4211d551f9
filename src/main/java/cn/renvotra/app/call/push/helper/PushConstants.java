/*
 * Static app key, message secret, channel name and vendor credentials that PushHelper passes to
 * the push SDK's pre-init and init calls and to the vendor push registrars; all are compile-time
 * constants.
 */
package cn.renvotra.app.call.push.helper;

public class PushConstants {

    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";
    public static final String CHANNEL ="Umeng";


    public static final String MI_ID = "YOUR_MI_APP_ID"; // 小米账号的appId
    public static final String MI_KEY = "YOUR_MI_APP_KEY"; // 小米账号的appKey
    public static final String MEI_ZU_ID = "YOUR_MEIZU_APP_ID"; // 魅族账号的appId
    public static final String MEI_ZU_KEY = "YOUR_MEIZU_APP_KEY"; // 魅族账号的appKey
    public static final String OPPO_KEY = "YOUR_OPPO_APP_KEY"; // OPPO的appKey
    public static final String OPPO_SECRET = "YOUR_OPPO_APP_SECRET"; // OPPO的appSecret

}
