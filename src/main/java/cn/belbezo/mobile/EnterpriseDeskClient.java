/*
 * Holds the enterprise account session and the cloud device directory for the app, and talks to a
 * JSON HTTPS API on one background thread. Public calls take a snapshot of the current token on
 * the caller's thread, queue the network work on the single-thread executor, and deliver results
 * through callbacks posted to the main looper. The token and profile live in volatile fields and
 * are persisted to SharedPreferences and a SecretStore. Login, restore and sync all end in
 * fetchDevicesBlocking, which replaces the remote-id lookup map. Any 401 wipes the local session.
 */
package cn.belbezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnterpriseDeskClient {
    /**
     * Always invoked on the main thread through post(); devices is null on every failure path and
     * a fresh list on success.
     */
    interface Callback {
        void onResult(boolean ok, String message, List<CloudDevice> devices);
    }

    /**
     * ok is true only when the server answered code 0 with a non-empty access_password; the
     * message is empty on success and on rejected input.
     */
    interface ConnectCallback {
        void onResult(boolean ok, String password, String message);
    }

    /**
     * Immutable entry of the device directory, built only from entries whose device_id is exactly
     * nine digits.
     */
    static final class CloudDevice {
        final long id;
        final String scope;
        final String groupName;
        final String deviceId;
        final String alias;
        final boolean hasPassword;

        CloudDevice(long id, String scope, String groupName, String deviceId, String alias, boolean hasPassword) {
            this.id = id;
            this.scope = scope;
            this.groupName = groupName;
            this.deviceId = deviceId;
            this.alias = alias;
            this.hasPassword = hasPassword;
        }

        /**
         * Uses the trimmed group name when it is non-blank, otherwise picks one of two fixed
         * labels by scope, so a device with group "  " and scope "org" gets the
         * shared-organisation label and any other scope gets the personal one.
         */
        String resolvedGroupName() {
            String group = groupName == null ? "" : groupName.trim();
            if (!group.isEmpty()) {
                return group;
            }
            return "org".equals(scope) ? "企业共享" : "我的企业设备";
        }
    }

    /** Read once; the desk.api.base system property points runs and tests at another server. */
    private static final String API_BASE = System.getProperty("desk.api.base", "https://desk.acme.example/api/desk");
    /**
     * Key under which the session token is kept in SecretStore; the plain-preference copy uses
     * "token_fallback" instead.
     */
    private static final String TOKEN_KEY = "enterprise-token:v1";

    private final SharedPreferences prefs;
    private final SecretStore secrets;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so network calls run strictly in submission order, and a logout queued
     * after a sync runs after it. Daemon, so it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AcmeDesk-Enterprise");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Rebuilt by each successful device fetch and emptied on logout or 401. A concurrent map
     * because the worker writes it while findDevice reads it from other threads.
     */
    private final Map<String, CloudDevice> devicesByRemoteId = new ConcurrentHashMap<>();

    /**
     * Session fields are volatile because the worker writes them while UI code reads them through
     * the getters.
     */
    private volatile String token = "";
    private volatile String username = "";
    private volatile String nickname = "";
    private volatile long pdpId = 0;
    private volatile String roleType = "";
    private volatile int deviceCount = 0;
    private volatile int groupCount = 0;
    private volatile String lastSyncTime = "";

    EnterpriseDeskClient(Context context) {
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences("rinhoo_enterprise", Context.MODE_PRIVATE);
        secrets = new SecretStore(app);
        loadSavedSession();
    }

    /**
     * Reads the token from SecretStore, and only if that throws falls back to the plain preference
     * copy. Profile and sync stats are loaded only when a token was found, so a cleared session
     * shows no stale name or counts.
     */
    private void loadSavedSession() {
        String saved = "";
        try {
            saved = secrets.get(TOKEN_KEY);
        } catch (Exception ignored) {
            saved = prefs.getString("token_fallback", "");
        }
        // A null from the store becomes an empty token, which isLoggedIn treats as logged out.
        token = saved == null ? "" : saved;
        if (!token.isEmpty()) {
            username = prefs.getString("username", "");
            nickname = prefs.getString("nickname", "");
            pdpId = prefs.getLong("pdp_id", 0);
            roleType = prefs.getString("role_type", "");
            deviceCount = prefs.getInt("device_count", 0);
            groupCount = prefs.getInt("group_count", 0);
            lastSyncTime = prefs.getString("last_sync_time", "");
        }
    }

    /**
     * Updates memory first, then tries the secure store. On success any plain token copy is
     * removed; on failure the token is written to "token_fallback", the key loadSavedSession falls
     * back to. Sync counts are not touched here.
     */
    private void saveSession(String sessionToken, String user, String display, long org, String role) {
        token = sessionToken;
        username = user;
        nickname = display;
        pdpId = org;
        roleType = role;
        boolean secureOk = false;
        try {
            secrets.put(TOKEN_KEY, sessionToken);
            secureOk = true;
        } catch (Exception ignored) {}

        SharedPreferences.Editor editor = prefs.edit()
            .putString("username", user)
            .putString("nickname", display)
            .putLong("pdp_id", org)
            .putString("role_type", role);
        if (secureOk) {
            editor.remove("token_fallback");
        } else {
            editor.putString("token_fallback", sessionToken);
        }
        editor.apply();
    }

    /**
     * prefs.clear() removes every key in this preference file, including token_fallback and the
     * sync stats, not just the fields reset above.
     */
    private void clearSessionLocal() {
        token = "";
        username = "";
        nickname = "";
        pdpId = 0;
        roleType = "";
        deviceCount = 0;
        groupCount = 0;
        lastSyncTime = "";
        devicesByRemoteId.clear();
        try {
            secrets.remove(TOKEN_KEY);
        } catch (Exception ignored) {}
        prefs.edit().clear().apply();
    }

    boolean isLoggedIn() {
        return token != null && !token.isEmpty();
    }

    String username() {
        return username;
    }

    String displayName() {
        // Falls back to the username when no nickname was supplied.
        return nickname.isEmpty() ? username : nickname;
    }

    /**
     * With pdpId 42 and role "admin" this yields the organisation-ID prefix "…: 42 · " plus the
     * admin label; any role other than "admin" gets the member label, and pdpId 0 drops the ID
     * part.
     */
    String orgInfo() {
        if (!isLoggedIn()) return "";
        String roleText = "admin".equals(roleType) ? "企业管理员" : "企业成员";
        if (pdpId > 0) {
            return "企业组织 ID: " + pdpId + " · " + roleText;
        }
        return roleText;
    }

    int syncedDeviceCount() {
        return deviceCount;
    }

    int syncedGroupCount() {
        return groupCount;
    }

    String lastSyncTime() {
        return lastSyncTime;
    }

    CloudDevice findDevice(String remoteId) {
        return remoteId == null ? null : devicesByRemoteId.get(remoteId);
    }

    /**
     * Silent background refresh at startup. It gives no callback when there is no token, the
     * network fails, or /me returns a status other than 200 or 401.
     */
    void restoreAndSync(Callback callback) {
        final String sessionToken = token;
        if (sessionToken == null || sessionToken.isEmpty()) return;
        executor.execute(() -> {
            HttpResp me = request("GET", "/me", null, sessionToken);
            if (!me.ok) return;
            // Only an explicit 401 ends the session; other errors keep the saved login.
            if (me.status == 401) {
                clearSessionLocal();
                post(callback, false, "企业账号登录已过期，请重新登录", null);
                return;
            }
            if (me.status != 200) return;
            try {
                JSONObject root = new JSONObject(me.body);
                if (root.optInt("code", -1) == 0) {
                    JSONObject user = root.optJSONObject("data") == null
                        ? null
                        : root.optJSONObject("data").optJSONObject("user");
                    // Missing fields keep the current in-memory values as defaults, so a partial
                    // /me reply never blanks the profile. A logout since the snapshot keeps it.
                    if (user != null && sessionToken.equals(token)) {
                        saveSession(sessionToken,
                            user.optString("username", username),
                            user.optString("nickname", nickname),
                            user.optLong("pdp_id", pdpId),
                            user.optString("role_type", roleType));
                    }
                }
            } catch (Exception ignored) {}
            // Runs even when /me's body could not be parsed; silent=true makes a successful sync
            // report an empty message.
            fetchDevicesBlocking(sessionToken, callback, true);
        });
    }

    /**
     * Input is checked on the caller's thread and the error is still posted; a null account or
     * password counts as empty and the account is trimmed.
     */
    void login(String account, String password, String deviceId, Callback callback) {
        String user = account == null ? "" : account.trim();
        String pass = password == null ? "" : password;
        if (user.isEmpty() || pass.isEmpty()) {
            post(callback, false, "请输入企业账号和密码", null);
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", user);
                body.put("password", pass);
                body.put("client_type", "android");
                // Trim drops the space left when MANUFACTURER or MODEL is empty.
                body.put("client_name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                if (deviceId != null && !deviceId.isEmpty()) {
                    body.put("device_id", deviceId);
                }
                HttpResp response = request("POST", "/login", body.toString(), null);
                if (!response.ok) {
                    post(callback, false, "无法连接企业认证服务，请检查网络", null);
                    return;
                }
                JSONObject root = parseJson(response.body);
                // A non-200 status, unparseable body or non-zero code all count as failure, and
                // the server's own message is shown when it has one.
                if (response.status != 200 || root == null || root.optInt("code", -1) != 0) {
                    String message = "账号或密码错误，请重试";
                    if (root != null && !root.optString("message").isEmpty()) {
                        message = root.optString("message");
                    }
                    post(callback, false, message, null);
                    return;
                }
                JSONObject data = root.optJSONObject("data");
                String sessionToken = data == null ? "" : data.optString("token", "");
                if (sessionToken.isEmpty()) {
                    post(callback, false, "登录响应缺少会话令牌", null);
                    return;
                }
                JSONObject userInfo = data.optJSONObject("user");
                // Without a user object the typed account becomes the username and the
                // organisation and role stay empty.
                saveSession(sessionToken,
                    userInfo == null ? user : userInfo.optString("username", user),
                    userInfo == null ? "" : userInfo.optString("nickname", ""),
                    userInfo == null ? 0 : userInfo.optLong("pdp_id", 0),
                    userInfo == null ? "" : userInfo.optString("role_type", ""));
                // Login reports success only after the device fetch, through that fetch's
                // callback, with a non-silent summary message.
                fetchDevicesBlocking(sessionToken, callback, false);
            } catch (Exception e) {
                post(callback, false, "登录异常，请稍后重试", null);
            }
        });
    }

    void syncDirectory(Callback callback) {
        // Token snapshot on the caller's thread; a logout queued later does not change the token
        // this sync sends.
        final String sessionToken = token;
        if (sessionToken == null || sessionToken.isEmpty()) {
            post(callback, false, "请先登录企业账号", null);
            return;
        }
        executor.execute(() -> fetchDevicesBlocking(sessionToken, callback, false));
    }

    /**
     * Runs on the executor thread only. Checks run in order: transport failure, a token that a
     * logout or new login has replaced since the snapshot, 401 (which clears the session), then
     * any other non-success reply; only a fully successful reply touches the device map and stats.
     */
    private void fetchDevicesBlocking(String sessionToken, Callback callback, boolean silent) {
        HttpResp response = request("GET", "/devices", null, sessionToken);
        if (!response.ok) {
            post(callback, false, "同步设备失败：网络异常", null);
            return;
        }
        if (!sessionToken.equals(token)) {
            post(callback, false, "请先登录企业账号", null);
            return;
        }
        if (response.status == 401) {
            clearSessionLocal();
            post(callback, false, "登录已失效，请重新登录企业账号", null);
            return;
        }
        JSONObject root = parseJson(response.body);
        if (response.status != 200 || root == null || root.optInt("code", -1) != 0) {
            String message = "获取企业设备目录失败";
            if (root != null && !root.optString("message").isEmpty()) {
                message = root.optString("message");
            }
            post(callback, false, message, null);
            return;
        }
        JSONObject data = root.optJSONObject("data");
        JSONArray groups = data == null ? null : data.optJSONArray("groups");
        JSONArray apiDevices = data == null ? null : data.optJSONArray("devices");
        List<CloudDevice> parsed = new ArrayList<>();
        // Cleared before parsing so the map matches exactly the list returned below; failure paths
        // above leave the previous map intact.
        devicesByRemoteId.clear();
        if (apiDevices != null) {
            for (int i = 0; i < apiDevices.length(); ++i) {
                JSONObject item = apiDevices.optJSONObject(i);
                if (item == null) continue;
                String remoteId = item.optString("device_id", "").trim();
                // Entries with a missing or malformed id are skipped without error. A duplicate id
                // appears twice in the list but only the later one stays in the map.
                if (!remoteId.matches("[0-9]{9}")) continue;
                CloudDevice device = new CloudDevice(
                    item.optLong("id", 0),
                    item.optString("scope", "personal"),
                    item.optString("group_name", ""),
                    remoteId,
                    item.optString("alias", ""),
                    item.optBoolean("has_password", false));
                parsed.add(device);
                devicesByRemoteId.put(remoteId, device);
            }
        }
        // The group count is just the length of the groups array; its contents are not read.
        int groupCount = groups == null ? 0 : groups.length();
        // Only time of day is stored, in 24-hour form such as 14:05:09.
        String now = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
        deviceCount = parsed.size();
        this.groupCount = groupCount;
        lastSyncTime = now;
        prefs.edit()
            .putInt("device_count", deviceCount)
            .putInt("group_count", this.groupCount)
            .putString("last_sync_time", lastSyncTime)
            .apply();
        // For 3 devices and 2 groups synced at 14:05:09 the message carries those three values;
        // silent restores send an empty message instead.
        String message = silent ? "" : "已同步 " + parsed.size() + " 台设备、" + groupCount + " 个分组（" + now + "）";
        post(callback, true, message, parsed);
    }

    void requestConnectPassword(long systemId, String localAlias, ConnectCallback callback) {
        final String sessionToken = token;
        if (sessionToken == null || sessionToken.isEmpty() || systemId <= 0) {
            // A missing token or non-positive id fails immediately with both strings empty.
            mainHandler.post(() -> callback.onResult(false, "", ""));
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("id", systemId);
                body.put("source", "android");
                HttpResp response = request("POST", "/device_connect", body.toString(), sessionToken);
                // Success needs a 200 status, code 0 and a data object; then ok depends only on
                // whether the password is non-empty.
                if (response.ok && response.status == 200) {
                    JSONObject root = parseJson(response.body);
                    JSONObject data = root == null ? null : root.optJSONObject("data");
                    String password = data == null ? "" : data.optString("access_password", "");
                    if (root != null && root.optInt("code", -1) == 0 && data != null) {
                        mainHandler.post(() -> callback.onResult(!password.isEmpty(), password, ""));
                        return;
                    }
                }
                // Any other reply or transport failure ends here with a message saying local input
                // is used instead.
                mainHandler.post(() -> callback.onResult(false, "", "云端取密失败，回退本地输入"));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onResult(false, "", "云端取密异常"));
            }
        });
    }

    /**
     * Fire-and-forget record of a directory connection; it hits the same endpoint as
     * requestConnectPassword and ignores the reply.
     */
    void logDeviceConnect(long systemId) {
        final String sessionToken = token;
        if (sessionToken == null || sessionToken.isEmpty() || systemId <= 0) return;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("id", systemId);
                body.put("source", "android");
                request("POST", "/device_connect", body.toString(), sessionToken);
            } catch (Exception ignored) {}
        });
    }

    void logManualConnect(String targetDeviceId, String sourceDeviceId) {
        final String sessionToken = token;
        // Targets that are not exactly nine digits are dropped without any request; a null source
        // id is sent as an empty string.
        if (sessionToken == null || sessionToken.isEmpty() || targetDeviceId == null || !targetDeviceId.matches("[0-9]{9}")) return;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("target_device_id", targetDeviceId);
                body.put("source_device_id", sourceDeviceId == null ? "" : sourceDeviceId);
                body.put("source", "android");
                request("POST", "/log_manual_connect", body.toString(), sessionToken);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Local state is cleared first so the app is logged out even if the server call fails; the
     * server logout uses the captured old token, and the callback always reports success.
     */
    void logout(Callback callback) {
        final String oldToken = token;
        clearSessionLocal();
        if (oldToken != null && !oldToken.isEmpty()) {
            executor.execute(() -> request("POST", "/logout", "{}", oldToken));
        }
        post(callback, true, "已退出企业账号", null);
    }

    /**
     * A null callback is skipped; otherwise delivery is always deferred to the main looper, even
     * when already on it.
     */
    private void post(Callback callback, boolean ok, String message, List<CloudDevice> devices) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onResult(ok, message, devices));
    }

    /**
     * Returns null for null, empty or malformed text, so callers test one value instead of
     * catching parse errors.
     */
    private static JSONObject parseJson(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * ok means an HTTP status was received, not that the call succeeded; callers still check
     * status and the JSON code. Timeouts are 6 s to connect and 10 s to read.
     */
    private HttpResp request(String method, String path, String body, String sessionToken) {
        HttpsURLConnection conn = null;
        HttpResp response = new HttpResp();
        try {
            URL url = new URL(API_BASE + path);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            if (sessionToken != null && !sessionToken.isEmpty()) {
                // The token is sent in both a custom header and a Bearer Authorization header.
                conn.setRequestProperty("X-Desk-Token", sessionToken);
                conn.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream stream = conn.getOutputStream()) {
                    stream.write(payload);
                }
            }
            response.status = conn.getResponseCode();
            response.ok = true;
            // Statuses of 400 and above are read from the error stream, so error bodies with a
            // server message still reach the callers.
            InputStream stream = response.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream != null) {
                try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // Stop reading once the body would exceed 1 MiB.
                    while ((read = in.read(buffer)) != -1 && out.size() + read <= (1 << 20)) {
                        out.write(buffer, 0, read);
                    }
                    // Decoded as UTF-8 from whatever bytes were kept under the size limit.
                    response.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ignored) {
            response.ok = false;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    /**
     * Plain result holder; body defaults to empty so parseJson sees no null when no stream was
     * read.
     */
    private static final class HttpResp {
        boolean ok;
        int status;
        String body = "";
    }
}
