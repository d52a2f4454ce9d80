package cn.belbezo.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Waits on the stub API that stubs/with-desk-stub.sh runs, and on the client's callbacks. */
final class DeskStub {
    private static final Path LOG = Path.of("target", "stub", "desk.log");

    /** One callback's result; await() runs the main looper until it has come. */
    static final class Result {
        volatile boolean done;
        boolean ok;
        String message;
        String password;
        List<EnterpriseDeskClient.CloudDevice> devices;

        void set(boolean ok, String message, List<EnterpriseDeskClient.CloudDevice> devices) {
            this.ok = ok;
            this.message = message;
            this.devices = devices;
            done = true;
        }

        void set(boolean ok, String password, String message) {
            this.ok = ok;
            this.password = password;
            this.message = message;
            done = true;
        }

        Result await() {
            until(() -> done);
            return this;
        }
    }

    static Result login(EnterpriseDeskClient client, String account, String password) {
        Result result = new Result();
        client.login(account, password, "111222333", result::set);
        return result.await();
    }

    /** Returns the stub's log once it holds the line. */
    static String awaitLog(String line) {
        String[] log = {""};
        until(() -> {
            log[0] = Files.readString(LOG, StandardCharsets.UTF_8);
            return log[0].contains(line);
        });
        return log[0];
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void until(Condition condition) {
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (!condition.holds()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
