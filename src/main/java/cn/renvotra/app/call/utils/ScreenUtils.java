/*
 * Switches an activity window between full screen and normal by setting both the window flag and
 * the decor view's system UI flags. With IMMERSIVE_STICKY, hidden bars show briefly on a swipe and
 * then hide again.
 */
package cn.renvotra.app.call.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Switches a screen between full screen (no status or navigation bar) and the normal window.
 */
public class ScreenUtils {

    public static void changeFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // SYSTEM_UI_FLAG_VISIBLE replaces every system UI flag, so it also clears a light
            // status bar set by Utils.setStatusBar.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
