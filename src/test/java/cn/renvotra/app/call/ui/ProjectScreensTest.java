/*
 * Robolectric tests of the screens reached from home, all signed in as 13800000000 against a fresh
 * CallServer. The tests cover device info and deletion, call records with paging and group and
 * date filters, account management, and the about screen's version check and download. record adds
 * call records straight into the server's list before a screen loads them. downloaded searches the
 * app's files for the APK that the about screen fetched. Views without ids are found by their
 * position relative to labelled views, so the tests depend on the layouts' child order.
 */
package cn.renvotra.app.call.ui;

import static cn.renvotra.app.call.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.about.AboutActivity;
import cn.renvotra.app.call.ui.accounts.AccountsActivity;
import cn.renvotra.app.call.ui.deviceinfo.DeviceInfoActivity;
import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.ui.records.RecordsActivity;
import cn.renvotra.app.call.utils.Utils;

import com.github.gzuliyujiang.calendarpicker.CalendarPicker;
import com.google.android.material.navigation.NavigationView;
import com.king.app.updater.service.DownloadService;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import java.util.List;

import call.CallServer;

/**
 * The screens reached from home: device info and delete, call records with their filters,
 * accounts, and about with the version check and download.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {
    private CallServer server;

    @Before
    public void setUp() throws Exception {
        server = freshServer();
        signIn("13800000000");
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    @Test
    public void deviceInfoShowsTheDeviceAndDeletesIt() throws Exception {
        MainActivity main = startHome();
        TextView title = deviceList(main).getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("东门对讲", title.getText().toString());
        ((ViewGroup) title.getParent()).getChildAt(1).performClick();
        Activity info = next(main);
        assertEquals(DeviceInfoActivity.class, info.getClass());
        assertTrue(texts(info.getWindow().getDecorView()).containsAll(List.of("东门对讲", "序列号: SN0001", "类型: 可视对讲")));

        tap(info, "删除设备");
        // Deletion asks for confirmation; once the server accepts it, the info screen finishes
        // with a success toast.
        confirmDialog();
        waitUntil(info::isFinishing);
        assertEquals("删除成功", latestToast());
        waitUntil(() -> !texts(main.getWindow().getDecorView()).contains("东门对讲"));
        // The server marks the device as removed for this user rather than dropping it from its
        // list.
        assertTrue(server.devices.get(0).removedFor.contains("13800000000"));
    }

    @Test
    public void screensThatCannotReachTheServerSaySo() throws Exception {
        // One record gives the records list something to load, so the test can tell when it has
        // loaded.
        record("SN0001", new Date());
        MainActivity main = startHome();
        ((ViewGroup) main.findViewById(R.id.projectDropdown).getParent()).getChildAt(2).performClick();
        Activity records = next(main);
        RecyclerView list = first(records.findViewById(R.id.refreshLayout), RecyclerView.class);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        ((ViewGroup) deviceList(main).getChildAt(0).findViewById(R.id.tv_title).getParent()).getChildAt(1).performClick();
        Activity info = next(main);
        server.stop();

        SmartRefreshLayout refresh = records.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        waitUntil(() -> "请求超时，请检查网络连接状态！".equals(latestToast()) && refresh.getState() == RefreshState.None);
        ShadowToast.reset();
        tap(info, "删除设备");
        confirmDialog();
        waitUntil(() -> "请求超时，请检查网络连接状态！".equals(latestToast()));
        // A failed delete leaves the info screen open.
        assertFalse(info.isFinishing());
    }

    private void record(String serial, Date start) {
        CallServer.CallRecord record = new CallServer.CallRecord();
        // The serial must belong to a device the server holds, or get() throws
        // NoSuchElementException.
        CallServer.Device device = server.devices.stream().filter(d -> d.deviceSerial.equals(serial)).findFirst().get();
        record.deviceSerial = serial;
        record.deviceName = device.deviceName;
        record.groupName = device.groupName;
        record.projectId = device.projectId;
        // Type 1 is shown in the list as 呼入, as the next test checks.
        record.type = 1;
        // The server stores start times as yyyyMMddHHmmss text.
        record.startTime = Utils.formatDate(start, "yyyyMMddHHmmss");
        record.answerPhone = "13900000000";
        server.callRecords.add(record);
    }

    @Test
    public void callRecordsPageAndFilterByGroupAndDates() throws Exception {
        // Twelve records of SN0001, from today back to eleven days ago, plus two of SN0002 from 3
        // and 40 days ago.
        for (int i = 0; i < 12; i++) {
            record("SN0001", Utils.dateBeforeNow(i));
        }
        record("SN0002", Utils.dateBeforeNow(3));
        record("SN0002", Utils.dateBeforeNow(40));
        MainActivity main = startHome();
        ((ViewGroup) main.findViewById(R.id.projectDropdown).getParent()).getChildAt(2).performClick();
        Activity records = next(main);
        assertEquals(RecordsActivity.class, records.getClass());
        RecyclerView list = first(records.findViewById(R.id.refreshLayout), RecyclerView.class);
        // The first page shows 10 records.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertTrue(texts(list).containsAll(List.of("东门对讲", "账户: 13900000000", "呼入")));

        SmartRefreshLayout refresh = records.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        waitUntil(() -> refresh.autoLoadMore());
        // The total is 13, not 14: the record from 40 days ago falls outside the default date
        // range and only appears once the date filter below is moved back.
        waitUntil(() -> list.getAdapter().getItemCount() == 13);

        ((ViewGroup) viewWithText(records.getWindow().getDecorView(), "全部分组").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog groups = ShadowDialog.getLatestDialog();
        RecyclerView groupList = first(groups.getWindow().getDecorView(), RecyclerView.class);
        // The group dialog lists four rows.
        waitUntil(() -> groupList.getChildCount() == 4);
        viewWithText(groupList, "西门").performClick();
        // The 西门 filter leaves that group's one record within the default range.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);

        ((ViewGroup) viewWithText(records.getWindow().getDecorView(), "西门").getParent().getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CalendarPicker picker = (CalendarPicker) ShadowDialog.getLatestDialog();
        // The first pick sets the start date and the second the end. A range from 45 to 35 days
        // back holds only the 40-day-old record, and the start date then shows on screen.
        picker.pick(Utils.dateBeforeNow(45));
        picker.pick(Utils.dateBeforeNow(35));
        waitUntil(() -> list.getAdapter().getItemCount() == 1
                && texts(records.getWindow().getDecorView()).contains(Utils.formatDate(Utils.dateBeforeNow(45))));
    }

    @Test
    public void accountsListAddWithChecksAndDelete() throws Exception {
        MainActivity main = startHome();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_accounts, 0);
        Activity accounts = next(main);
        assertEquals(AccountsActivity.class, accounts.getClass());
        RecyclerView list = first(accounts.findViewById(R.id.refreshLayout), RecyclerView.class);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Each row's texts appear in order, so this also checks the two members' names, phones and
        // roles.
        assertEquals(List.of("管理员", "13800000000", "管理员", "值班员", "13900000000"), texts(list));

        ((ViewGroup) viewWithText(accounts.getWindow().getDecorView(), "账户管理").getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The form checks, in order: an empty name, an empty phone, a malformed phone (1370000 has
        // seven digits) and then, on the server, a duplicate member.
        tap(accounts, "保存");
        assertEquals("请输入用户名", latestToast());
        EditText name = accounts.findViewById(R.id.name);
        EditText phone = accounts.findViewById(R.id.phone);
        name.setText("保安");
        tap(accounts, "保存");
        assertEquals("请输入用户手机号", latestToast());
        phone.setText("1370000");
        tap(accounts, "保存");
        assertEquals("请输入正确的手机号", latestToast());
        phone.setText("13900000000");
        tap(accounts, "保存");
        waitUntil(() -> "保存失败: 该账户已存在".equals(latestToast()));
        phone.setText("13700000000");
        tap(accounts, "保存");
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("保存成功", latestToast());
        // A successful save closes the form, so the name field is gone.
        assertNull(accounts.findViewById(R.id.name));

        // The row is found from its phone text, and its third child is the delete button.
        ViewGroup row = (ViewGroup) viewWithText(list, "13700000000").getParent().getParent();
        row.getChildAt(2).performClick();
        confirmDialog();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("删除成功", latestToast());
        // After deletion the member is gone from project p1 on the server.
        assertFalse(server.projects.get("p1").members.containsKey("13700000000"));
    }

    @Test
    public void aboutOffersTheNewVersionAndDownloadsIt() throws Exception {
        AboutActivity about = start(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        // v1.1.0 is the newer version offered by the server, and v1.0 is the installed one.
        waitUntil(() -> texts(about.getWindow().getDecorView()).contains("v1.1.0"));
        assertTrue(texts(about.getWindow().getDecorView()).contains("v1.0"));
        ((ViewGroup) viewWithText(about.getWindow().getDecorView(), "用户协议").getParent()).performClick();
        // The agreement entry starts the clause screen with extra type 1.
        assertEquals(1, shadowOf(about).getNextStartedActivity().getExtras().getInt("type"));

        // Robolectric does not bind services on its own, so a created DownloadService's binder is
        // registered for bindService to return.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(about, DownloadService.class), service.onBind(new Intent()));
        ((ViewGroup) viewWithText(about.getWindow().getDecorView(), "发现新版本").getParent()).performClick();
        viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "升级").performClick();
        // The search starts from the parent of the external files directory, because the download
        // location within it is not fixed here.
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile();
        waitUntil(() -> downloaded(files) != null);
        // The file on disk must match the server's APK byte for byte.
        assertArrayEquals(server.latestApk, java.nio.file.Files.readAllBytes(downloaded(files).toPath()));
    }

    /**
     * Depth-first search for the first file whose length equals the server's APK. It returns null
     * when none matches or when listFiles gives null for a path that cannot be listed.
     */
    private File downloaded(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                File found = f.isDirectory() ? downloaded(f) : f.length() == server.latestApk.length ? f : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
