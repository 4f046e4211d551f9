package cn.renvotra.app.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.LoginDto;
import cn.renvotra.app.call.ui.main.MainActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.brirolin.module.socket.SocketIoConnectionService;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import call.CallServer;

/**
 * What the app's screen tests share: one call-server stand-in for the test JVM, reached through
 * the app's own server setting; waiting for the main looper; the texts on a screen.
 */
public final class AppTestSupport {
    /**
     * This is null until freshServer runs, and signIn needs it set.
     */
    private static CallServer server;
    /**
     * The controllers of activities made through start, kept in start order, so cleanup can
     * destroy the newest first.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private AppTestSupport() {
    }

    /** A fresh seeded stand-in, set as the app's server, and no signed-in user. */
    public static CallServer freshServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new CallServer().seed().start(0);
        AppRepository.getInstance().updateQianyiServer(server.url(), "ws://127.0.0.1:9");
        // Logging out means no user carries over from an earlier test.
        AppRepository.getInstance().logout();
        // the SDK binds its persistent-connection service once the device cloud takes a token;
        // Robolectric runs no service, so a messenger that takes every message stands for it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SocketIoConnectionService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        return server;
    }

    /** Signs a user in the way the login screen does, with a code the stand-in issued. */
    public static void signIn(String phone) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/user/verification/code").openConnection();
        post(c, "{\"phone\":\"" + phone + "\"}");
        c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/user/login").openConnection();
        String json = post(c, "{\"phone\":\"" + phone + "\",\"code\":\"" + server.codeOf(phone) + "\"}");
        Gson gson = new Gson();
        // The reply's data object is parsed as the LoginDto and set directly as the current user,
        // without going through any screen.
        LoginDto user = gson.fromJson(gson.fromJson(json, com.google.gson.JsonObject.class).get("data"), LoginDto.class);
        AppRepository.getInstance().setCurUser(user);
    }

    private static String post(java.net.HttpURLConnection c, String body) throws Exception {
        // setDoOutput must come before getOutputStream to send a body. Reading the input stream
        // completes the request, and HttpURLConnection throws there on an error status.
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Runs the main looper, its clock going on, until the condition holds (requests answer on other threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round moves the looper clock on by 100 ms and runs what is due. The 20 ms sleep
            // gives real time to the threads answering requests.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup takes the activity through create, start and resume, so it comes back visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The home screen of the signed-in user, once its device list has rows. */
    public static MainActivity startHome() throws InterruptedException {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // If the list gets no rows, waitUntil throws after 10 s.
        waitUntil(() -> deviceList(main).getChildCount() > 0);
        return main;
    }

    public static RecyclerView deviceList(MainActivity main) {
        return first(main.findViewById(R.id.refreshLayout), RecyclerView.class);
    }

    /** Confirms the dialog shown last. */
    public static void confirmDialog() {
        // Idling first lets a dialog posted by the last action be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
    }

    /** Ends a screen the way the system does after finish(). */
    public static void close(Activity screen) {
        // Walking backwards keeps the indices of unvisited entries valid when one is removed.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get() == screen) {
                screens.remove(i).pause().stop().destroy();
            }
        }
        // Idling runs whatever the destroyed screen posted on its way out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the screens a test started, so their view models leave the shared message bus. */
    public static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            // Newest first, so a screen is destroyed before the one that started it.
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are left out. Parents are listed before their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The visible text view showing exactly this text. */
    public static TextView viewWithText(View root, String text) {
        TextView found = find(root, text);
        if (found == null) {
            // The error lists the visible texts, so a failing test shows what was on the screen
            // instead.
            throw new AssertionError("no view shows " + text + " in " + texts(root));
        }
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are scanned last to first, so among siblings the one drawn last, on top, is
            // found first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type under a view, depth first. */
    public static <T extends View> T first(View view, Class<T> type) {
        // Unlike the text helpers, this ignores visibility. It searches children in order and
        // returns the first match.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text and lets the main looper run. */
    public static void tap(Activity activity, String text) {
        // performClick runs the click listener at once, and the idle then runs what it posted.
        viewWithText(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String latestToast() {
        // Idling first lets a toast posted by the last action be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** The activity the given one started last, built and shown. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            // Activities started from the application context rather than from the activity are
            // recorded on the application, so that is checked next.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        try {
            // The class is loaded by name from the intent's component and started through start,
            // so it is tracked for cleanup like the others.
            return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
