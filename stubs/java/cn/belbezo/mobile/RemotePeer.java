/*
 * Stand-in for the remote desktop peer: the desktop agent network that gives this phone its own
 * nine-digit ID and carries a session to a remote machine. That network and the remote side can't
 * be had here, so this plain stand-in, compiled into the app by the build (pom.xml), keeps this
 * phone's ID in a preference file, opens a session for any remote ID and password, and keeps and
 * logs each key code sent to it, so a run can read what reached the remote side.
 */
package cn.belbezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class RemotePeer {
    /** One open remote session; sentKeys holds every Windows key code that reached it. */
    static final class Session {
        final String remoteId;
        final String password;
        final List<Integer> sentKeys = new ArrayList<>();

        Session(String remoteId, String password) {
            this.remoteId = remoteId;
            this.password = password;
        }

        void send(int windowsKey) {
            sentKeys.add(windowsKey);
            Log.i("RemotePeer", "key 0x" + Integer.toHexString(windowsKey) + " -> " + remoteId);
        }
    }

    private final SharedPreferences prefs;

    RemotePeer(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("remote_peer", Context.MODE_PRIVATE);
    }

    /** This phone's own nine-digit ID, made once and kept. */
    String localId() {
        String id = prefs.getString("local_id", "");
        if (id.isEmpty()) {
            id = String.valueOf(100_000_000 + new SecureRandom().nextInt(900_000_000));
            prefs.edit().putString("local_id", id).apply();
        }
        return id;
    }

    Session open(String remoteId, String password) {
        Log.i("RemotePeer", "session to " + remoteId + " from " + localId());
        return new Session(remoteId, password);
    }
}
