package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths under the jobs, against the stub API (stubs/desk-data.json). */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseDeskClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginKeepsDirectoryAndProfileForTheNextClient() {
        EnterpriseDeskClient client = new EnterpriseDeskClient(context);
        DeskStub.Result result = DeskStub.login(client, "alice", "alice-pass");
        assertTrue(result.message, result.ok);
        assertTrue(result.message, result.message.startsWith("已同步 4 台设备、2 个分组（"));
        // The malformed id "12345" is skipped; bob's personal device is not alice's to see.
        List<String> rows = new ArrayList<>();
        for (EnterpriseDeskClient.CloudDevice device : result.devices) {
            rows.add(device.deviceId + " " + device.resolvedGroupName() + " " + device.hasPassword);
        }
        assertEquals(List.of("123456789 研发部 true", "234567891 财务部 false",
            "345678912 企业共享 false", "456789123 我的企业设备 true"), rows);
        assertEquals("企业组织 ID: 42 · 企业管理员", client.orgInfo());

        EnterpriseDeskClient next = new EnterpriseDeskClient(context);
        assertTrue(next.isLoggedIn());
        assertEquals("Alice Admin", next.displayName());
        assertEquals(client.orgInfo(), next.orgInfo());
        assertEquals(4, next.syncedDeviceCount());
        assertEquals(2, next.syncedGroupCount());
        assertEquals(client.lastSyncTime(), next.lastSyncTime());
        assertFalse(next.lastSyncTime().isEmpty());
    }

    @Test
    public void memberProfileAndWrongPassword() {
        EnterpriseDeskClient client = new EnterpriseDeskClient(context);
        DeskStub.Result refused = DeskStub.login(client, "bob", "wrong");
        assertFalse(refused.ok);
        assertEquals("账号或密码不正确", refused.message);
        assertNull(refused.devices);
        assertFalse(client.isLoggedIn());

        assertTrue(DeskStub.login(client, "bob", "bob-pass").ok);
        assertEquals("企业组织 ID: 42 · 企业成员", client.orgInfo());
        assertEquals("bob", client.displayName());
    }

    @Test
    public void endedTokenExpiresTheSavedSession() {
        EnterpriseDeskClient client = new EnterpriseDeskClient(context);
        DeskStub.Result noSession = new DeskStub.Result();
        client.syncDirectory(noSession::set);
        assertEquals("请先登录企业账号", noSession.await().message);

        assertTrue(DeskStub.login(client, "alice", "alice-pass").ok);
        String token = context.getSharedPreferences("rinhoo_enterprise", Context.MODE_PRIVATE)
            .getString("token_fallback", "");
        DeskStub.Result loggedOut = new DeskStub.Result();
        client.logout(loggedOut::set);
        assertTrue(loggedOut.await().ok);
        DeskStub.awaitLog("logout user=alice");

        // The old token saved again, as a session the server has since ended.
        context.getSharedPreferences("rinhoo_enterprise", Context.MODE_PRIVATE).edit()
            .putString("token_fallback", token).commit();
        EnterpriseDeskClient restored = new EnterpriseDeskClient(context);
        assertTrue(restored.isLoggedIn());
        DeskStub.Result expired = new DeskStub.Result();
        restored.restoreAndSync(expired::set);
        assertFalse(expired.await().ok);
        assertEquals("企业账号登录已过期，请重新登录", expired.message);
        assertFalse(restored.isLoggedIn());
    }

    @Test
    public void logoutWhileRestoreAndSyncAreQueuedStaysLoggedOut() {
        EnterpriseDeskClient client = new EnterpriseDeskClient(context);
        assertTrue(DeskStub.login(client, "alice", "alice-pass").ok);
        DeskStub.Result restore = new DeskStub.Result();
        DeskStub.Result sync = new DeskStub.Result();
        client.restoreAndSync(restore::set);
        client.syncDirectory(sync::set);
        client.logout(null);
        assertFalse(restore.await().ok);
        assertFalse(sync.await().ok);
        assertFalse(client.isLoggedIn());
        assertEquals(0, client.syncedDeviceCount());
        assertNull(client.findDevice("123456789"));
        assertFalse(new EnterpriseDeskClient(context).isLoggedIn());
        assertEquals("", new EnterpriseDeskClient(context).lastSyncTime());
    }

    @Test
    public void connectPasswordFailures() {
        EnterpriseDeskClient client = new EnterpriseDeskClient(context);
        assertTrue(DeskStub.login(client, "alice", "alice-pass").ok);
        DeskStub.Result none = new DeskStub.Result();
        client.requestConnectPassword(client.findDevice("234567891").id, "Ledger PC", none::set);
        assertFalse(none.await().ok);
        assertEquals("", none.message);
        // Device 201 belongs to another organisation.
        DeskStub.Result refused = new DeskStub.Result();
        client.requestConnectPassword(201, "Till 1", refused::set);
        assertFalse(refused.await().ok);
        assertEquals("云端取密失败，回退本地输入", refused.message);
    }

    @Test
    public void manualConnectIsRecordedForNineDigitTargetsOnly() {
        EnterpriseDeskClient client = new EnterpriseDeskClient(context);
        assertTrue(DeskStub.login(client, "carol", "carol-pass").ok);
        client.logManualConnect("12345", "111222333");
        client.logManualConnect("987654321", "111222333");
        String log = DeskStub.awaitLog("manual_connect user=carol target=987654321 source_device=111222333");
        assertFalse(log.contains("target=12345 "));
    }
}
