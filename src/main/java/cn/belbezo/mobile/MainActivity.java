/*
 * The app's launcher screen, built in code: the enterprise login form, the signed-in profile with
 * sync and logout, the cloud device directory, and connecting to a remote machine by directory row
 * or typed ID. An open session takes the hardware keys through KeyMap.windowsCode and the text typed
 * into its keyboard field through KeyMap.ascii.
 */
package cn.belbezo.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public final class MainActivity extends Activity {
    EnterpriseDeskClient client;
    RemotePeer peer;
    /** The open remote session, or null. */
    RemotePeer.Session session;

    TextView status;
    LinearLayout loginForm;
    EditText account;
    EditText password;
    Button login;
    LinearLayout accountPanel;
    TextView profile;
    Button sync;
    Button logout;
    LinearLayout directory;
    EditText remoteId;
    EditText remotePassword;
    Button connect;
    TextView sessionInfo;
    EditText keyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new EnterpriseDeskClient(this);
        peer = new RemotePeer(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        root.addView(status);

        loginForm = column(root);
        account = field(loginForm, "企业账号", InputType.TYPE_CLASS_TEXT);
        password = field(loginForm, "密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        login = button(loginForm, "登录");
        login.setOnClickListener(v -> client.login(account.getText().toString(),
            password.getText().toString(), peer.localId(), this::onDirectory));

        accountPanel = column(root);
        profile = new TextView(this);
        accountPanel.addView(profile);
        sync = button(accountPanel, "同步设备");
        sync.setOnClickListener(v -> client.syncDirectory(this::onDirectory));
        logout = button(accountPanel, "退出登录");
        logout.setOnClickListener(v -> client.logout(this::onDirectory));
        directory = column(accountPanel);

        TextView localId = new TextView(this);
        localId.setText("本机 ID: " + peer.localId());
        root.addView(localId);
        remoteId = field(root, "远程设备 ID", InputType.TYPE_CLASS_NUMBER);
        remotePassword = field(root, "连接密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        connect = button(root, "连接");
        connect.setOnClickListener(v -> connect(remoteId.getText().toString().trim(), remotePassword.getText().toString()));

        sessionInfo = new TextView(this);
        root.addView(sessionInfo);
        keyboard = field(root, "键盘输入", InputType.TYPE_CLASS_TEXT);
        keyboard.setVisibility(View.GONE);
        keyboard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                for (int i = start; i < start + count; i++) {
                    send(KeyMap.ascii(text.charAt(i)));
                }
            }

            @Override
            public void afterTextChanged(Editable text) {}
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        refresh();
        client.restoreAndSync(this::onDirectory);
    }

    /** Every directory callback: its message in the status line, its devices listed, the profile redrawn. */
    private void onDirectory(boolean ok, String message, List<EnterpriseDeskClient.CloudDevice> devices) {
        status.setText(message);
        if (devices != null) {
            directory.removeAllViews();
            for (EnterpriseDeskClient.CloudDevice device : devices) {
                TextView row = new TextView(this);
                row.setText(device.resolvedGroupName() + " · " + device.alias + " · " + device.deviceId
                    + (device.hasPassword ? " · 有密码" : " · 无密码"));
                row.setOnClickListener(v -> {
                    remoteId.setText(device.deviceId);
                    connect(device.deviceId, remotePassword.getText().toString());
                });
                directory.addView(row);
            }
        }
        refresh();
    }

    private void refresh() {
        boolean loggedIn = client.isLoggedIn();
        loginForm.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        accountPanel.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (!loggedIn) {
            directory.removeAllViews();
            return;
        }
        profile.setText(client.displayName() + "\n" + client.orgInfo() + "\n已同步 " + client.syncedDeviceCount()
            + " 台设备、" + client.syncedGroupCount() + " 个分组，最近同步 " + client.lastSyncTime());
    }

    /** A directory device's own password comes from the server; anything else uses the typed one. */
    void connect(String id, String typedPassword) {
        EnterpriseDeskClient.CloudDevice device = client.findDevice(id);
        if (device != null && device.hasPassword) {
            client.requestConnectPassword(device.id, device.alias, (ok, password, message) -> {
                if (!ok) status.setText(message);
                openSession(id, ok ? password : typedPassword);
            });
            return;
        }
        if (device != null) {
            client.logDeviceConnect(device.id);
        } else {
            client.logManualConnect(id, peer.localId());
        }
        openSession(id, typedPassword);
    }

    private void openSession(String id, String sessionPassword) {
        session = peer.open(id, sessionPassword);
        sessionInfo.setText("已连接 " + id);
        keyboard.setVisibility(View.VISIBLE);
    }

    private void send(int windowsKey) {
        if (session != null && windowsKey != 0) session.send(windowsKey);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int windowsKey = KeyMap.windowsCode(event.getKeyCode());
        if (session == null || windowsKey == 0) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) send(windowsKey);
        return true;
    }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        parent.addView(column);
        return column;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        parent.addView(field);
        return field;
    }

    private Button button(LinearLayout parent, String label) {
        Button button = new Button(this);
        button.setText(label);
        parent.addView(button);
        return button;
    }
}
