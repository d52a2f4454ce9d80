package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job, through MainActivity as its launcher intent opens it, against the stub API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity loggedIn(String account, String password) {
        MainActivity activity = launch();
        activity.account.setText(account);
        activity.password.setText(password);
        activity.login.performClick();
        DeskStub.until(() -> activity.directory.getChildCount() > 0);
        return activity;
    }

    private static String row(MainActivity activity, int index) {
        return ((TextView) activity.directory.getChildAt(index)).getText().toString();
    }

    @Test
    public void startRestoresTheSavedSession() {
        assertTrue(DeskStub.login(new EnterpriseDeskClient(context), "bob", "bob-pass").ok);
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.accountPanel.getVisibility());
        DeskStub.until(() -> activity.directory.getChildCount() == 4);
        assertTrue(row(activity, 3), row(activity, 3).contains("我的企业设备 · Bob desktop · 567891234"));
    }

    @Test
    public void loginShowsProfileAndDirectory() {
        MainActivity activity = loggedIn("alice", "alice-pass");
        assertEquals(View.GONE, activity.loginForm.getVisibility());
        String profile = activity.profile.getText().toString();
        assertTrue(profile, profile.startsWith("Alice Admin\n企业组织 ID: 42 · 企业管理员\n已同步 4 台设备、2 个分组"));
        assertEquals(4, activity.directory.getChildCount());
        assertEquals("研发部 · Build server · 123456789 · 有密码", row(activity, 0));
        assertEquals("企业共享 · Lobby screen · 345678912 · 无密码", row(activity, 2));
    }

    @Test
    public void syncReportsTheDirectory() {
        MainActivity activity = loggedIn("carol", "carol-pass");
        activity.status.setText("");
        activity.sync.performClick();
        DeskStub.until(() -> activity.status.getText().length() > 0);
        assertTrue(activity.status.getText().toString().startsWith("已同步 1 台设备、1 个分组（"));
    }

    @Test
    public void tappingADeviceWithAPasswordOpensItsSession() {
        MainActivity activity = loggedIn("alice", "alice-pass");
        activity.directory.getChildAt(0).performClick();
        DeskStub.until(() -> activity.session != null);
        assertEquals("123456789", activity.session.remoteId);
        assertEquals("build-secret", activity.session.password);
    }

    @Test
    public void typedIdOutsideTheDirectoryIsRecordedAndOpened() {
        MainActivity activity = loggedIn("carol", "carol-pass");
        activity.remoteId.setText("192837465");
        activity.remotePassword.setText("typed-pass");
        activity.connect.performClick();
        assertEquals("192837465", activity.session.remoteId);
        assertEquals("typed-pass", activity.session.password);
        DeskStub.awaitLog("manual_connect user=carol target=192837465 source_device=" + activity.peer.localId());
    }

    @Test
    public void keysAndTextReachTheSessionAsWindowsKeys() {
        MainActivity activity = launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.remoteId.setText("192837465");
        activity.connect.performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.keyboard.append(":\n");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of(0x41, 0xBA | 0x100, 0x0D, 0x0D), activity.session.sentKeys);
    }

    @Test
    public void logoutReturnsToTheForm() {
        MainActivity activity = loggedIn("bob", "bob-pass");
        activity.logout.performClick();
        DeskStub.until(() -> activity.status.getText().toString().equals("已退出企业账号"));
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        assertEquals(View.GONE, activity.accountPanel.getVisibility());
        assertEquals(0, activity.directory.getChildCount());
        DeskStub.awaitLog("logout user=bob");
    }

    @Test
    public void emptyPasswordAtLoginShowsTheClientsMessage() {
        MainActivity activity = launch();
        activity.account.setText("alice");
        activity.login.performClick();
        DeskStub.until(() -> activity.status.getText().length() > 0);
        assertEquals("请输入企业账号和密码", activity.status.getText().toString());
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
    }
}
