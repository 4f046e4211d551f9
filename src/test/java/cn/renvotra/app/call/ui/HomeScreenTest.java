/*
 * Robolectric tests of MainActivity, the signed-in home screen, against a fresh CallServer. Each
 * test reads what the screen shows, changes server state and then waits for the asynchronous
 * reload with waitUntil. The tests cover expired sessions, an unreachable server, the drawer and
 * the device cloud's picture and online data. The server's first three devices are used as east,
 * west and garage, and setUp adds twelve more to project p1. tearDown closes every screen so
 * activities do not carry over between tests.
 */
package cn.renvotra.app.call.ui;

import static cn.renvotra.app.call.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;


import cn.renvotra.app.call.QianyiApplication;
import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.ui.about.AboutActivity;
import cn.renvotra.app.call.ui.login.LoginActivity;
import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.utils.AppConfig;

import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;

import com.google.android.material.navigation.NavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import call.CallServer;
import cloud.CloudServer;

/**
 * The home screen of a signed-in user: projects and switching, groups, the paged device list, the
 * drawer and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private CallServer server;

    @Before
    public void setUp() throws Exception {
        server = freshServer();
        // i runs from 10 to 21, adding SN0010 to SN0021. With the three seeded devices, project p1
        // holds 15 devices, more than one page.
        for (int i = 10; i < 22; i++) {
            server.addDevice("p1", "SN00" + i, "车道" + i, "车库", "TGDEV00" + i, 4);
        }
        signIn("13800000000");
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    @Test
    public void homeListsTheProjectsGroupsAndPagedDevices() throws Exception {
        MainActivity main = startHome();
        List<String> texts = texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("示范小区", "全部分组", "东门", "西门", "车库")));
        // The first page holds 10 of the 15 devices.
        assertEquals(10, deviceList(main).getAdapter().getItemCount());
        assertEquals("东门对讲", ((TextView) deviceList(main).getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        // This is a 16th device, added after the screen loaded, so only a refresh can show it. The
        // test expects it at the top of the first page.
        server.addDevice("p1", "SN0000", "A门", "东门", "TGDEV0000", 5);
        refresh.autoRefresh();
        waitUntil(() -> "A门".equals(((TextView) deviceList(main).getChildAt(0).findViewById(R.id.tv_title)).getText().toString()));
        // autoLoadMore returns false while the layout will not start loading, so waitUntil keeps
        // retrying until the second page is requested.
        waitUntil(() -> refresh.autoLoadMore());
        // 10 rows from the first page plus the remaining 6 gives 16.
        waitUntil(() -> deviceList(main).getAdapter().getItemCount() == 16);

        tap(main, "西门");
        // Filtering by the 西门 group leaves its single device.
        waitUntil(() -> deviceList(main).getAdapter().getItemCount() == 1);
        assertEquals("西门对讲", ((TextView) deviceList(main).getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        main.findViewById(R.id.projectDropdown).performClick();
        tap(main, "第二园区");
        // After switching project, the second project's door appears and the first project's name
        // is gone from the screen.
        waitUntil(() -> texts(main.getWindow().getDecorView()).contains("园区大门"));
        assertFalse(texts(main.getWindow().getDecorView()).contains("示范小区"));
    }

    @Test
    public void theDrawerShowsThePhoneAndAdminItemsAndLogsOut() throws Exception {
        MainActivity main = startHome();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer header shows the phone number that setUp signed in with.
        assertEquals("13800000000", ((TextView) nav.getHeaderView(0).findViewById(R.id.user_phone)).getText().toString());
        Menu menu = nav.getMenu();
        // The accounts item is present for this user.
        assertNotNull(menu.findItem(R.id.nav_accounts));

        menu.performIdentifierAction(R.id.nav_about, 0);
        // getNextStartedActivity takes intents off a queue, so the about check must come before
        // the logout check.
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.nav_logout, 0);
        // Logout asks for confirmation first. Only after it is confirmed does the app open
        // LoginActivity and clear the current user.
        confirmDialog();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppRepository.getInstance().getCurUser());
    }

    @Test
    public void anExpiredSessionSendsBackToLogin() throws Exception {
        // Sessions are expired before home starts, so the screen's first request already fails.
        server.expireSessions("13800000000");
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitUntil(() -> "登录已失效，请重新登录".equals(latestToast()));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities may have been started first. The loop discards queued intents until it
        // reaches LoginActivity, or runs out and leaves null.
        while (login != null && !login.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(login);
        // FLAG_ACTIVITY_CLEAR_TASK makes login replace the whole task, so Back cannot return to
        // the home screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anUnreachableServerIsToldAndEndsTheRefresh() throws Exception {
        MainActivity main = startHome();
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver to any subscriber go to this handler. Collecting them
        // lets the test require that every failure was handled inside the app.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            server.stop();
            SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
            refresh.autoRefresh();
            // Both conditions are needed: the timeout toast alone would pass even if the refresh
            // spinner never ended.
            waitUntil(() -> "请求超时，请检查网络连接状态！".equals(latestToast()) && refresh.getState() == RefreshState.None);
            // Clearing toasts makes sure the next wait is met by the toast from the project
            // switch, not by the earlier one.
            ShadowToast.reset();
            main.findViewById(R.id.projectDropdown).performClick();
            tap(main, "第二园区");
            waitUntil(() -> "请求超时，请检查网络连接状态！".equals(latestToast()));
            // the token refresh and the status report have no screen: their failures stay in the app
            AppRepository.getInstance().refreshToken();
            AppRepository.getInstance().updateDeviceStatus("SN0001", false, null);
            // The sleep gives the two background calls time to fail on the stopped server. Idling
            // the main looper then runs any callbacks they posted.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), undelivered);
        } finally {
            // Restoring the default handler keeps this capture from affecting later tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void anExpiredSessionOnRefreshEndsItAndSendsBackToLogin() throws Exception {
        MainActivity main = startHome();
        // Sessions expire after home has loaded, so it is the refresh that meets the expired
        // session. It must end, show the toast and open login.
        server.expireSessions("13800000000");
        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        waitUntil(() -> refresh.getState() == RefreshState.None);
        assertEquals("登录已失效，请重新登录", latestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coversAndOnlineStateComeFromTheDeviceCloud() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            // Both server URL preferences point to the local CloudServer before the post-agreement
            // initialisation reads them.
            PreferenceUtil.setStringCommit(RuntimeEnvironment.getApplication(), EnvironmentProxy.PRE_SERVER_URL, cloud.url());
            PreferenceUtil.setStringCommit(RuntimeEnvironment.getApplication(), EnvironmentProxy.PRE_SERVER__OPEN_API_URL, cloud.url());
            // Marking the agreement as accepted first, then running initAfterAgree, is the order
            // in which the app would set up the cloud-backed services.
            AppConfig.setAgreePrivacyAgreement();
            QianyiApplication.initAfterAgree(RuntimeEnvironment.getApplication());
            MainActivity main = startHome();
            CallServer.Device east = server.devices.get(0);
            CallServer.Device west = server.devices.get(1);
            CallServer.Device garage = server.devices.get(2);
            // the rows on screen have their state at the call server before the list is refreshed
            waitUntil(() -> east.pictureUrl != null && Boolean.FALSE.equals(west.online) && Boolean.FALSE.equals(garage.online));
            // The east device's cover comes from the cloud, and it is reported online there.
            assertEquals("http://127.0.0.1/ev-1002.jpg", east.pictureUrl);
            assertTrue(east.online);

            ((SmartRefreshLayout) main.findViewById(R.id.refreshLayout)).autoRefresh();
            waitUntil(() -> texts(main.getWindow().getDecorView()).contains("设备离线"));
        } finally {
            // The cloud server is stopped even if an assertion fails, so it does not linger into
            // later tests.
            cloud.stop();
        }
    }
}
