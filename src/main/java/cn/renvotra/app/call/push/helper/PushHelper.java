/*
 * Sets up the push SDK and turns incoming push messages into stored call messages. preInit only
 * pre-initializes with the app key and channel, while init creates the notification channel,
 * initializes the SDK, installs the handlers from pushSetting, registers the device and, in the
 * main process only, registers the vendor channels. A successful registration stores the device
 * token and setAlias stores the user phone; setAlias binds the alias only when both are non-empty,
 * so whichever of the two arrives second does the binding. Received messages and app launches from
 * a notification go through processMessage into AppRepository.
 */
package cn.renvotra.app.call.push.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.utils.Utils;

import com.google.gson.Gson;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.ToastUtils;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONObject;

public class PushHelper {
    public static final String TAG = "PushHelper";

    private final static String CHANNEL_ID = "cn.renvotra.app.call.channel";
    private final static String CHANNEL_NAME = "呼叫通知";
    /**
     * Set only by the registration callback; setAlias does no binding while it is empty.
     */
    private static String deviceToken;
    /**
     * Last phone passed to setAlias, kept so the registration callback can bind it once a token
     * arrives.
     */
    private static String userPhone;

    private static Gson gson  = new Gson();

    public static void preInit(Context context) {
        UMConfigure.preInit(context, PushConstants.APP_KEY, PushConstants.CHANNEL);
    }

    public static void init(Context context) {
        // The channel is created before SDK init so it exists before any notification is built;
        // below O this does nothing.
        getDefaultModeChannel(context);
        UMConfigure.init(context, PushConstants.APP_KEY, PushConstants.CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, PushConstants.MESSAGE_SECRET);
        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setResourcePackageName("cn.renvotra.app.call");
        pushSetting(context);

        PushAgent.getInstance(context).setNotificationOnForeground(false);
        mPushAgent.register(new UPushRegisterCallback() {

            @Override
            public void onSuccess(String token) {
                Log.i(TAG, "deviceToken: " + token);
                // The token is kept statically for later setAlias calls, and passing the stored
                // userPhone here covers a phone that was set before registration finished.
                deviceToken = token;
                setAlias(context,userPhone);
            }

            @Override
            public void onFailure(String code, String message) {
                // On failure the token stays unset, so setAlias will not bind an alias.
                Log.e(TAG, "register failed! code:" + code + ",desc:" + message);
            }
        });


        // Only the main process registers the vendor channels; other processes that run init skip
        // this step.
        if (UMUtils.isMainProgress(context)) {
            registerDevicePush(context);
        }

    }

    /**
     * 设备推送注册
     *
     * @param context
     */
    private static void registerDevicePush(final Context context) {
        //小米平台
        MiPushRegistar.register(context, PushConstants.MI_ID, PushConstants.MI_KEY);
        //华为推送注册
        HuaWeiRegister.register(context.getApplicationContext());
        //oppo推送注册
        OppoRegister.register(context, PushConstants.OPPO_KEY, PushConstants.OPPO_SECRET);
        //VIVO推送注册
        VivoRegister.register(context);
    }

    /**
     * 推送相关设置
     *
     * @param context
     */
    private static void pushSetting(final Context context) {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setDisplayNotificationNumber(0);
        //设置消息回调
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                // The default handling runs first, and the payload is then also parsed and stored
                // as a call message.
                super.dealWithNotificationMessage(context, uMessage);
                Log.i(TAG, "notification receiver:" + uMessage.getRaw().toString());
                processMessage(uMessage);
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                Notification.Builder builder = null;
                // From O on a notification needs a channel, so the builder is tied to the call
                // channel that getDefaultModeChannel returns or creates; older versions use the
                // channel-less builder.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = getDefaultModeChannel(context);
                    builder = new Notification.Builder(context, mChannel.getId());
                } else {
                    builder = new Notification.Builder(context);
                }
                // The custom auto_notification_view layout shows the message title and text, and
                // auto-cancel removes the notification once it is tapped.
                RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.auto_notification_view);
                myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                builder.setContent(myNotificationView)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(msg.ticker)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setAutoCancel(true);

                return builder.build();
            }

            @Override
            public void dealWithCustomMessage(Context context, UMessage uMessage) {
                super.dealWithCustomMessage(context, uMessage);
                Log.i(TAG, "custom receiver:" + uMessage.getRaw().toString());
                // Custom messages take the same storage path as notification messages.
                processMessage(uMessage);
            }
        });

        //设置通知栏点击回调
        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {

            @Override
            public void openActivity(Context context, UMessage uMessage) {
                super.openActivity(context, uMessage);
                Log.i(TAG, "click openActivity: " + uMessage.getRaw().toString());
                ToastUtils.showShort("click openActivity");
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                super.dealWithCustomAction(context, uMessage);
                Log.i(TAG, "dealWithCustomAction: " + uMessage.getRaw().toString());
                ToastUtils.showShort("dealWithCustomAction");
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                super.launchApp(context, uMessage);
                Log.i(TAG, "click launchApp: " + uMessage.getRaw().toString());
                // Launching the app from a notification stores the payload again, so the same
                // message can reach AppRepository both on arrival and on tap.
                processMessage(uMessage);
            }

            @Override
            public void dismissNotification(Context context, UMessage uMessage) {
                super.dismissNotification(context, uMessage);
                Log.i(TAG, "click dismissNotification: " + uMessage.getRaw().toString());
            }

        });
    }

    /**
     * 处理消息
     *
     * @param uMessage
     */
    public static void processMessage(UMessage uMessage) {
        try {
            // The call data is read as JSON text from the raw payload's extra field and mapped
            // onto CallMessage; a missing field, malformed JSON or a failure in addCallMessage is
            // caught and printed, so that message is dropped without reaching the caller.
            JSONObject object = uMessage.getRaw();
            String extra = object.getString("extra");
            CallMessage callMessage = gson.fromJson(extra,CallMessage.class);
            AppRepository.getInstance().addCallMessage(callMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户别名
     * @param context
     * @param phone
     */
    public static void setAlias(Context context,String phone) {
        //设置用户别名
        userPhone = phone;

        // Example: if setAlias runs before registration, it only stores the phone; onSuccess later
        // calls back here with that phone and the new token, and the binding happens then.
        if(!Utils.isEmptyString(userPhone) && !Utils.isEmptyString(deviceToken)){
            String aliasType = "phone";
            // The phone alias is deleted first and the new one is set inside the delete callback
            // whatever the delete result, so the set always follows the delete; the inner call
            // reads the static userPhone when the callback runs, so a phone set in between is the
            // one bound.
            PushAgent.getInstance(context).deleteAlias(userPhone, aliasType,
                    (isSuccess, message) -> {
                        KLog.i("删除别名 ： " + isSuccess + "  " + message);
                        PushAgent.getInstance(context).setAlias(userPhone, aliasType, new UPushAliasCallback() {
                            @Override
                            public void onMessage(boolean isSuccess, String message) {
                                KLog.i("设置别名 ： " + isSuccess + "  " + message);
                            }
                        });

                    });
        }
    }




    private static NotificationChannel getDefaultModeChannel(Context mContext) {
        // Returns null below O, where channels do not exist; getNotification calls it only on the
        // O path.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // An existing channel is reused as it is, so the sound, vibration and visibility below
            // apply only when the channel is first created.
            NotificationChannel mChannel = mManager.getNotificationChannel(CHANNEL_ID);
            if (mChannel != null) {
                return mChannel;
            } else {
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                // The sound is the call_notice raw resource, addressed by an android.resource URI
                // built from the package name and resource id.
                mChannel.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.call_notice), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                mChannel.setVibrationPattern(new long[]{100, 200, 300,400, 500, 400,300, 200,400});
                mChannel.enableVibration(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mManager.createNotificationChannel(mChannel);
                return mChannel;
            }
        }
        return null;
    }

}
