/*
 * Robolectric tests of the first start and of LoginActivity against a fresh CallServer with no
 * signed-in user. Starting MainActivity without a user redirects to login. There the agreement
 * popup's two links open ClauseActivity, and the login form is checked field by field before the
 * code is sent to the server. The agreement is only stored once a login succeeds. Form fields are
 * found by their position under codeInput's grandparent, so the tests depend on the layout's child
 * order.
 */
package cn.renvotra.app.call.ui;

import static cn.renvotra.app.call.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.ui.clause.ClauseActivity;
import cn.renvotra.app.call.ui.login.LoginActivity;
import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import call.CallServer;

/**
 * The first start (agreement popup, its links, the clause screens) and the login screen against
 * the call-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private CallServer server;

    @Before
    public void setUp() throws Exception {
        server = freshServer();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    @Test
    public void firstStartShowsTheAgreementWhoseLinksOpenTheClauses() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // With no user, MainActivity hands over to LoginActivity and finishes itself.
        Activity login = next(main);
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isFinishing());

        TextView agreement = login.findViewById(R.id.textView1);
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        // Two clickable spans: the first must cover exactly 《用户服务协议》, and each span opens a clause
        // screen.
        assertEquals(2, links.length);
        Spanned text = (Spanned) agreement.getText();
        assertEquals("《用户服务协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(agreement);
        Activity clause = next(login);
        assertEquals(ClauseActivity.class, clause.getClass());
        assertTrue(texts(clause.getWindow().getDecorView()).contains("用户协议"));
        links[1].onClick(agreement);
        assertTrue(texts(next(login).getWindow().getDecorView()).contains("隐私政策"));

        // Agreeing closes the popup, which removes textView1, but AppConfig does not yet record
        // the agreement.
        tap(login, "同意");
        assertNull(login.findViewById(R.id.textView1));
        assertFalse(AppConfig.hasAgreePrivacyAgreement());
    }

    @Test
    public void loginChecksItsFieldsAndTheCode() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // Declining the popup leaves the bare login form to test.
        tap(login, "不同意");
        // With both fields empty, the app only shows a toast and sends nothing.
        tap(login, "登录");
        assertEquals("请输入手机号和验证码", latestToast());

        ViewGroup form = (ViewGroup) login.findViewById(R.id.codeInput).getParent().getParent();
        // The phone field is the second child of the form's third child, found by position.
        EditText phone = (EditText) ((ViewGroup) form.getChildAt(2)).getChildAt(1);
        phone.setText("13800000000");
        // Entering a full phone number moves focus to the code field.
        assertTrue(login.findViewById(R.id.codeInput).hasFocus());
        tap(login, "获取验证码");
        waitUntil(() -> server.codeOf("13800000000") != null);
        // The button label turns into a countdown starting "重新发送(" once the code was sent.
        waitUntil(() -> texts(login.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("重新发送(")));

        EditText code = login.findViewById(R.id.codeInput);
        // This picks a code sure to differ from the one issued: if the server issued 000000 the
        // test types 111111, otherwise 000000.
        code.setText("000000".equals(server.codeOf("13800000000")) ? "111111" : "000000");
        tap(login, "登录");
        // The agreement checkbox is checked before the code, so an unticked box stops the login
        // with this toast.
        assertEquals("请确认已阅读并同意《用户协议》和《隐私条款》", latestToast());

        ((ViewGroup) viewWithText(form, "我已阅读并同意").getParent()).getChildAt(0).performClick();
        tap(login, "登录");
        // The server rejects the wrong code, and no user is stored.
        waitUntil(() -> "验证码错误".equals(latestToast()));
        assertNull(AppRepository.getInstance().getCurUser());

        code.setText(server.codeOf("13800000000"));
        tap(login, "登录");
        waitUntil(() -> AppRepository.getInstance().getCurUser() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A successful login is what finally records the agreement as accepted.
        assertTrue(AppConfig.hasAgreePrivacyAgreement());
    }

    @Test
    public void aLoginThatCannotReachTheServerSaysSo() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        tap(login, "不同意");
        ViewGroup form = (ViewGroup) login.findViewById(R.id.codeInput).getParent().getParent();
        ((EditText) ((ViewGroup) form.getChildAt(2)).getChildAt(1)).setText("13800000000");
        ((EditText) login.findViewById(R.id.codeInput)).setText("123456");
        ((ViewGroup) viewWithText(form, "我已阅读并同意").getParent()).getChildAt(0).performClick();
        // The server is stopped only after the form is fully valid, so the request itself is what
        // fails.
        server.stop();
        tap(login, "登录");
        waitUntil(() -> "请求超时，请检查网络连接状态！".equals(latestToast()));
        assertNull(AppRepository.getInstance().getCurUser());
    }

    @Test
    public void quickRepeatedTapsOnTheLogoSwitchTheServer() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ViewGroup form = (ViewGroup) login.findViewById(R.id.codeInput).getParent().getParent();
        // Five quick taps on the form's first child, the logo, must not yet open anything.
        for (int i = 0; i < 5; i++) {
            form.getChildAt(0).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // The sixth tap opens the server-switch dialog, and confirming it changes the server that
        // AppConfig reports.
        form.getChildAt(0).performClick();
        confirmDialog();
        assertEquals("https://staging.gateway.example:7039", AppConfig.getQianyiServer());
    }
}
