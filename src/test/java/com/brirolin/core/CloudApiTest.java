/*
 * Drives the SDK's account, token, message, sharing, host-discovery and log-upload singletons
 * against the shared CloudServer prepared by StandInTest. Each call is asynchronous and reports
 * through a callback that stores into an AtomicReference. result() then runs the main looper until
 * that reference is filled, and takes the value, leaving the reference empty for the next call.
 * The server's data is reseeded before every test, so the ids, tokens and messages used here start
 * the same each time. Within a test the steps build on the server state left by earlier steps, so
 * their order matters.
 */
package com.brirolin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.access.token.Authentication;
import com.brirolin.core.access.token.TGAccountInternal;
import com.brirolin.core.access.token.Token;
import com.brirolin.core.backend.service.api.CoreApiUrl;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;
import com.brirolin.core.backend.service.http.HttpConfigurations;
import com.brirolin.core.backend.service.request.HttpResponse;
import com.brirolin.core.builtin.account.BuiltinAccount;
import com.brirolin.core.builtin.account.LoginRet;
import com.brirolin.core.builtin.account.RequireVerificationCodeResp;
import com.brirolin.core.builtin.account.UserInfo;
import com.brirolin.core.cloud.message.CloudMessage;
import com.brirolin.core.cloud.message.LocalPushConfigure;
import com.brirolin.core.cloud.message.Message;
import com.brirolin.core.cloud.message.MessageByPagination;
import com.brirolin.core.cloud.message.MessageCategory;
import com.brirolin.core.cloud.message.PushUndisturbed;
import com.brirolin.core.cloud.message.RemotePushConfigure;
import com.brirolin.core.data.structure.Resp;
import com.brirolin.core.data.structure.Ret;
import com.brirolin.core.sharing.DeviceSharing;
import com.brirolin.core.sharing.ShareCode;
import com.brirolin.core.sharing.ShareInfo;
import com.brirolin.core.trouble.shooting.logging.LiveTimeLogging;
import com.tg.app.util.BizLogWrapper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest extends StandInTest {

    /**
     * Device id used by every test here; it must name a door seeded in the server, and
     * DeviceStandInTest uses the same value.
     */
    private static final String DOOR = "rnv0door0001";

    /**
     * Shared slot for callbacks that deliver a plain Ret. Every call that writes it is read with
     * done() before the next such call, because a second write before the read would replace the
     * first result unseen.
     */
    private final AtomicReference<Ret> ret = new AtomicReference<>();

    /**
     * Waits for the pending Ret callback and empties the slot, so the same method reference
     * ret::set can be passed to the next call.
     */
    private Ret done() {
        return result(ret);
    }

    @Test
    public void accessTokenIsCheckedAndARejectedOneReachesTheListener() {
        AtomicReference<Resp<Token>> token = new AtomicReference<>();
        AtomicReference<com.brirolin.core.access.token.Error> rejected = new AtomicReference<>();
        // The listener is registered before any token is configured, so the refusal dispatched
        // later in this test is caught.
        Authentication.INSTANCE.observeOnVerificationFailed(rejected::set);

        Authentication.INSTANCE.configure("tok-alice", token::set);
        assertTrue(result(token).getSuccess());
        assertEquals("tok-alice", Authentication.INSTANCE.getToken().getToken());
        // 1001 is the id the reseeded server gives tok-alice; configure fills the Token from the
        // server's answer.
        assertEquals(1001, (int) Authentication.INSTANCE.getToken().getId());

        // configure asks without dispatching a refusal; the next call with the token dispatches it
        Authentication.INSTANCE.configure("tok-forged", token::set);
        assertEquals(401, result(token).getCode());
        // By now result(token) has already run the looper until configure answered, so a dispatch
        // caused by configure would have arrived before this check.
        assertNull(rejected.get());
        // Any authenticated request made with the refused token triggers the dispatch; its own
        // answer is ignored.
        BuiltinAccount.INSTANCE.detail().require(r -> { });
        assertEquals(401, result(rejected).getCode());

        Authentication.INSTANCE.clear();
        assertNull(Authentication.INSTANCE.getToken());
        // clear empties the HTTP layer's user token as well as the Authentication state.
        assertEquals("", HttpConfigurations.getInstance().getUserToken());
    }

    @Test
    public void builtInAccountSignsUpLogsInChangesAndResets() {
        AtomicReference<Resp<RequireVerificationCodeResp>> codeResp = new AtomicReference<>();
        AtomicReference<Resp<LoginRet>> login = new AtomicReference<>();
        AtomicReference<Resp<UserInfo>> user = new AtomicReference<>();
        String carol = "13800000003";

        // the cloud first asks for a robot check, which the captcha passes; then it sends a code
        BuiltinAccount.INSTANCE.register().requireVerificationCode(app, carol, "86", codeResp::set);
        assertTrue(result(codeResp).getSuccess());
        // The verification code is read straight from the server's state, keyed by purpose and
        // number, since no message is actually sent.
        String code = cloud.state.code("REGISTER", carol);
        // Sends a code that cannot match: "000000" unless the real code is "000000", in which case
        // "1". For example, a real code of "482913" means "000000" is sent and verify must fail.
        BuiltinAccount.INSTANCE.verificationCode().verify(carol, "REGISTER", "000000".equals(code) ? "1" : "000000", ret::set);
        assertFalse(done().getSuccess());
        BuiltinAccount.INSTANCE.verificationCode().verify(carol, "REGISTER", code, ret::set);
        assertTrue(done().getSuccess());
        BuiltinAccount.INSTANCE.register().create(carol, code, "carol-pass", "86", "CN", ret::set);
        assertTrue(done().getSuccess());

        BuiltinAccount.INSTANCE.login().login(carol, "carol-pass", "86", login::set);
        // A successful login installs the access token in HttpConfigurations by itself, which the
        // next assertion checks; the following profile and password calls rely on it.
        String accessToken = result(login).getData().getAccessToken();
        assertEquals(accessToken, HttpConfigurations.getInstance().getUserToken());
        BuiltinAccount.INSTANCE.detail().modifyNickname("Carol", ret::set);
        assertTrue(done().getSuccess());
        BuiltinAccount.INSTANCE.detail().require(user::set);
        assertEquals("Carol", result(user).getData().getNickName());
        // A wrong old password gives code 1001, and the password stays "carol-pass" for the next
        // call.
        BuiltinAccount.INSTANCE.password().modify("wrong", "carol-new", ret::set);
        assertEquals(1001, done().getCode());
        BuiltinAccount.INSTANCE.password().modify("carol-pass", "carol-new", ret::set);
        assertTrue(done().getSuccess());
        BuiltinAccount.INSTANCE.login().logout(ret::set);
        assertTrue(done().getSuccess());

        // Reset runs after logout, so this flow needs no user token; it uses a separate "FORGET"
        // code.
        BuiltinAccount.INSTANCE.password().requireVerificationCode(app, carol, "86", codeResp::set);
        assertTrue(result(codeResp).getSuccess());
        BuiltinAccount.INSTANCE.password().reset(carol, "carol-reset", cloud.state.code("FORGET", carol), "86", ret::set);
        assertTrue(done().getSuccess());
        AtomicReference<Resp<String>> internal = new AtomicReference<>();
        // The reset password is proven through TGAccountInternal, whose answer carries the token
        // string, and signIn installs it so that destroy is made as this user.
        TGAccountInternal.INSTANCE.login(carol, "carol-reset", internal::set);
        signIn(result(internal).getData());

        BuiltinAccount.INSTANCE.register().destroy(ret::set);
        assertTrue(done().getSuccess());
        // After destroy, logging in with the reset password returns 1001.
        BuiltinAccount.INSTANCE.login().login(carol, "carol-reset", "86", login::set);
        assertEquals(1001, result(login).getCode());
    }

    @Test
    public void cloudMessagesAreQueriedDeletedAndPushSwitched() {
        signIn("tok-alice");
        AtomicReference<Resp<MessageByPagination>> page = new AtomicReference<>();
        AtomicReference<Resp<Message>> one = new AtomicReference<>();
        // The day is formatted in the JVM's default time zone from the same instant as the first
        // seeded message's start, so the query below returns both of that day's messages.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1768469400_000L));

        CloudMessage.INSTANCE.queryMessageByDate(DOOR, date, null, 0, 30, page::set);
        List<Message> messages = result(page).getData().getMessages();
        assertEquals(2, messages.size());
        assertEquals(1768469400_000L, (long) messages.get(0).getStartTime());
        // The list overload with a "motion" category filter puts ev-1002 first.
        CloudMessage.INSTANCE.queryMessageByDate(Collections.singletonList(DOOR), date, Collections.singletonList("motion"), 0, 30, page::set);
        assertEquals("ev-1002", result(page).getData().getMessages().get(0).getId());

        CloudMessage.INSTANCE.queryMessageById("ev-1001", one::set);
        Message message = result(one).getData();
        assertEquals(1768469420_000L, (long) message.getEndTime());
        assertEquals("Doorbell ring", message.getEvent().getCategoryName());

        CloudMessage.INSTANCE.deleteMessageById("ev-1001", ret::set);
        assertTrue(done().getSuccess());
        CloudMessage.INSTANCE.queryMessageById("ev-1001", one::set);
        assertFalse(result(one).getSuccess());
        // Start and end are equal, a single instant 3600 s after the first message's start
        // (1768473000 − 1768469400). With ev-1001 already gone, the day's total drops to 0 after
        // this delete.
        CloudMessage.INSTANCE.deleteMessageByRange(DOOR, 1768473000_000L, 1768473000_000L, ret::set);
        assertTrue(done().getSuccess());
        CloudMessage.INSTANCE.queryMessageByDate(DOOR, date, null, 0, 30, page::set);
        assertEquals(0, (int) result(page).getData().getTotal());

        AtomicReference<Resp<RemotePushConfigure>> push = new AtomicReference<>();
        // Pushing is turned off, with a 22:00–07:00 quiet period and only "ring" listed. The
        // readback below expects the first switcher entry on and the second off, which depends on
        // the order of the server's categories.
        CloudMessage.INSTANCE.updatePushingSwitch(DOOR, new LocalPushConfigure(false, 60,
                new PushUndisturbed("22:00", "07:00", true), Collections.singletonList("ring")), ret::set);
        assertTrue(done().getSuccess());
        CloudMessage.INSTANCE.queryPushingSwitch(DOOR, push::set);
        RemotePushConfigure configure = result(push).getData();
        assertFalse(configure.getEnable());
        assertEquals("22:00", configure.getUndisturbed().getStart());
        assertTrue(configure.getSwitcher().get(0).getEnable());
        assertFalse(configure.getSwitcher().get(1).getEnable());

        AtomicReference<Resp<List<MessageCategory>>> categories = new AtomicReference<>();
        CloudMessage.INSTANCE.queryMessageCategory(DOOR, categories::set);
        // Index 1 of the category list is expected to be "motion", matching the label used as a
        // filter above.
        assertEquals("motion", result(categories).getData().get(1).getCategoryLabel());
    }

    @Test
    public void deviceSharingByCodeOfferAndRequest() {
        AtomicReference<Resp<String>> code = new AtomicReference<>();
        AtomicReference<Resp<ShareCode>> shareCode = new AtomicReference<>();
        AtomicReference<Resp<List<ShareInfo>>> shares = new AtomicReference<>();

        signIn("tok-bob");
        DeviceSharing.INSTANCE.createCode(DOOR, code::set);
        // Under tok-bob, creating a code without a duration returns code 1010; the working code is
        // then created under tok-alice with 600.
        assertEquals(1010, result(code).getCode());
        signIn("tok-alice");
        DeviceSharing.INSTANCE.createCode(DOOR, 600, code::set);
        String text = result(code).getData();
        signIn("tok-bob");
        DeviceSharing.INSTANCE.queryCode(text, shareCode::set);
        // Querying the code shows the door's name before the code is accepted.
        assertEquals(Collections.singletonList("Front door"), result(shareCode).getData().getDeviceName());
        DeviceSharing.INSTANCE.acceptCode(text, ret::set);
        assertTrue(done().getSuccess());
        DeviceSharing.INSTANCE.quit(DOOR, ret::set);
        assertTrue(done().getSuccess());

        signIn("tok-alice");
        // Offering the door to a phone number creates a TYPE_PRE_SHARE record, which the owner's
        // query lists first.
        DeviceSharing.INSTANCE.toUser("13800000002", DOOR, ret::set);
        assertTrue(done().getSuccess());
        DeviceSharing.INSTANCE.queryShareInfo(DOOR, shares::set);
        ShareInfo offer = result(shares).getData().get(0);
        assertEquals(ShareInfo.TYPE_PRE_SHARE, (int) offer.getShareType());
        signIn("tok-bob");
        // Rejecting the offer removes it, so the request made next is the only record the owner
        // sees.
        DeviceSharing.INSTANCE.rejectRequest(offer.getShareId(), ret::set);
        assertTrue(done().getSuccess());
        DeviceSharing.INSTANCE.requestSharing(DOOR, ret::set);
        assertTrue(done().getSuccess());

        signIn("tok-alice");
        DeviceSharing.INSTANCE.queryShareInfo(DOOR, shares::set);
        ShareInfo request = result(shares).getData().get(0);
        assertEquals(ShareInfo.TYPE_REQUEST_SHARE, (int) request.getShareType());
        DeviceSharing.INSTANCE.acceptRequest(request.getShareId(), ret::set);
        assertTrue(done().getSuccess());
        DeviceSharing.INSTANCE.queryShareInfo(DOOR, shares::set);
        assertEquals(ShareInfo.TYPE_SHARED, (int) result(shares).getData().get(0).getShareType());
        // Removing by share id and TYPE_SHARED empties the door's share list.
        DeviceSharing.INSTANCE.removeShared(DOOR, request.getShareId(), ShareInfo.TYPE_SHARED, ret::set);
        assertTrue(done().getSuccess());
        DeviceSharing.INSTANCE.queryShareInfo(DOOR, shares::set);
        assertTrue(result(shares).getData().isEmpty());
    }

    @Test
    public void hubAnswerSetsAndStoresTheHosts() {
        PreferenceUtil.setStringCommit(app, EnvironmentProxy.PRE_SERVER_URL, "");
        PreferenceUtil.setStringCommit(app, EnvironmentProxy.PRE_SERVER__OPEN_API_URL, "");
        EnvironmentProxy.reset();
        assertFalse(cloud.url().equals(CoreApiUrl.TG_HOST));

        // Points the static hub address at the server. requireRemoteConfiguration answers
        // asynchronously, so the wait polls TG_HOST until the hub's answer has been applied.
        CoreApiUrl.TG_HUB = cloud.url();
        EnvironmentProxy.requireRemoteConfiguration();
        until(() -> cloud.url().equals(CoreApiUrl.TG_HOST), 0);
        assertEquals(cloud.url(), CoreApiUrl.TG_OPEN_API_HOST);
        assertEquals(cloud.url(), CoreApiUrl.TG_UPLOAD_LOG);
        assertEquals(cloud.url(), PreferenceUtil.getString(app, EnvironmentProxy.PRE_SERVER_URL));
        // The stored web socket address is the server's reg value when it has one, and otherwise
        // its plain URL.
        assertEquals(cloud.reg != null ? cloud.reg : cloud.url(), PreferenceUtil.getString(app, EnvironmentProxy.PRE_WEB_SOCKET_URL));
        assertEquals("local", PreferenceUtil.getString(app, EnvironmentProxy.PRE_EP_REGION));
    }

    @Test
    public void liveTimeLogsArePostedToTheReportEndpoint() {
        // Sends the static upload URL to the server and routes BizLogWrapper to LiveTimeLogging
        // before anything is logged.
        CoreApiUrl.TG_UPLOAD_LOG = cloud.url();
        BizLogWrapper.setInstance(LiveTimeLogging.INSTANCE);
        // The start/end pair yields one report with an event name and an "event_time_used" field,
        // and the non-empty log line yields a "level" report. The wait is for exactly two reports,
        // so if the empty-detail line were also posted before the check, the wait would time out.
        BizLogWrapper.uploadEventStart("p2p_connect");
        BizLogWrapper.uploadEventEnd("p2p_connect", "connected");
        BizLogWrapper.uploadLogN("P2p_live", "show started");
        BizLogWrapper.uploadLogN("P2p_live", "");
        until(() -> cloud.state.reports.size() == 2, 0);
        JsonObject event = cloud.state.reports.stream().filter(r -> r.has("event")).findFirst().get();
        JsonObject log = cloud.state.reports.stream().filter(r -> r.has("level")).findFirst().get();
        assertEquals("p2p_connect", event.get("event").getAsString());
        assertTrue(event.has("event_time_used"));
        assertEquals("show started", log.get("detail").getAsString());
        assertEquals("android", log.get("source").getAsString());
    }

    @Test
    public void successNeedsOkAndCode200() {
        assertTrue(new HttpResponse(1, 200, "ok", null, null).isSuccess());
        assertFalse(new HttpResponse(1, 500, "failed", null, null).isSuccess());
        assertFalse(new HttpResponse(0, 200, "failed", null, null).isSuccess());
    }
}
