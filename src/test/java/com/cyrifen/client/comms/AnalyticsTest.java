/*
 * Drives the comms module's error analytics end to end. Reported errors must reach both the
 * moduleError event and the stored logs and counters, and repeats of one code are capped. The
 * dummy and unit-test diagnostics must leave their expected traces, and analyticsDelete empties
 * everything. Stored logs appear asynchronously, so the checks wait through ScriptSide.idleUntil
 * before they read them.
 */
package com.cyrifen.client.comms;

import static org.junit.Assert.*;

import com.cyrifen.client.comms.analytics.AnalyticsCounter;
import com.cyrifen.client.comms.analytics.ErrorAnalytics;
import com.cyrifen.client.comms.analytics.ErrorLog;
import com.cyrifen.client.comms.storage.BasestationCredentials;
import com.cyrifen.client.comms.storage.CredentialStorage;
import com.cyrifen.client.comms.storage.CredentialsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C21: errors recorded in the analytics DB, moduleError events, the diagnostics calls. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final ScriptSide script = new ScriptSide();

    private static List<ErrorLog> logs(int code) {
        List<ErrorLog> found = new ArrayList<>();
        for (ErrorLog log : ErrorAnalytics.getErrorLogs()) {
            if (log.getCode() == code) {
                found.add(log);
            }
        }
        return found;
    }

    private static int count(int code) {
        for (AnalyticsCounter counter : ErrorAnalytics.getAnalytics()) {
            if (counter.getCode() == code) {
                // Returns count1 of the first counter with this code, or 0 when no counter exists
                // yet.
                return counter.getCount1();
            }
        }
        return 0;
    }

    private static void stored(int code) throws InterruptedException {
        // Polls, with a limit of 5000, until at least one log of the code is stored.
        ScriptSide.idleUntil(() -> !logs(code).isEmpty(), 5000);
    }

    private static boolean gone(String bsid) {
        try {
            CredentialStorage.getBasestation(bsid);
            return false;
        } catch (CredentialsException e) {
            return true;
        }
    }

    @Test
    public void errorsAreRecordedAndReportedAndTheDiagnosticsRun() throws Exception {
        // Analytics of an earlier test's app; the module's first call sets up this app's
        ErrorAnalytics.reset();
        ErrorAnalytics.enabled = false;
        CyriFenCommsModule module = new CyriFenCommsModule();
        module.addEventListener("moduleError", script.record("moduleError"));
        // Starts from an empty store so the counts and log sizes below are exact.
        module.analyticsDelete();

        ErrorAnalytics.reportThrowable(20052, new IllegalStateException("bad store"));
        Map event = script.next("moduleError");
        // A reported throwable raises event code 622 and a bare code raises 50. Each event carries
        // the analytics code as params.analyticsCode.
        assertEquals(622, event.get("code"));
        assertEquals(20052, ((Map) event.get("params")).get("analyticsCode"));
        ErrorAnalytics.reportCode(20140);
        event = script.next("moduleError");
        assertEquals(50, event.get("code"));
        assertEquals(20140, ((Map) event.get("params")).get("analyticsCode"));
        stored(20140);
        ErrorLog log = logs(20052).get(0);
        assertEquals(68, log.getVersion());
        // The dump begins with the exception's toString line followed by a newline.
        assertTrue(log.getDump(), log.getDump().startsWith("java.lang.IllegalStateException: bad store\n$0 "));

        // Only the first five of a code are kept; all are counted
        for (int i = 0; i < 5; i++) {
            ErrorAnalytics.reportCode(20052);
        }
        // Six is the one throwable report plus the five plain reports. The logs for the same code
        // stop at five.
        ScriptSide.idleUntil(() -> count(20052) == 6, 5000);
        assertEquals(5, logs(20052).size());
        script.results.clear();

        // A counter and a log handed in directly are stored
        ErrorAnalytics.recordCounter(new AnalyticsCounter(68, 30001, 3, 0));
        ErrorAnalytics.saveError(new ErrorLog(68, 30001, "kept"));
        assertEquals(3, count(30001));
        assertEquals("kept", logs(30001).get(0).getDump());

        // analyticsDummy raises one of four exceptions, or (negative draw) none
        for (int i = 0; i < 16; i++) {
            module.analyticsDummy();
        }
        // Code 1 serves as a marker: the dummy logs are read only once its log is stored.
        ErrorAnalytics.reportCode(1);
        stored(1);
        String[] raised = { "JSONException", "ClassCastException", "ArrayIndexOutOfBoundsException", "NullPointerException" };
        int dummies = 0;
        // Codes 42 to 45 map to raised[code - 42], so a log of code 44 must contain
        // ArrayIndexOutOfBoundsException.
        for (int code = 42; code <= 45; code++) {
            for (ErrorLog dummy : logs(code)) {
                assertTrue(dummy.getDump(), dummy.getDump().contains(raised[code - 42]));
                dummies++;
            }
        }
        assertTrue(dummies > 0);

        // Storage test leaves nothing behind; the hidden-hub connect ends retired hubs
        CredentialStorage.saveBasestation(new BasestationCredentials("OLD", "phone", "pw", "phoneSecret", "Shed", false));
        assertTrue(module.deleteMe("OLD"));
        // deleteMe only retires the hub. It stays readable until unitTest(2) ends retired hubs.
        assertFalse(gone("OLD"));
        module.unitTest(1);
        module.unitTest(2);
        assertTrue(gone("OLD"));
        assertTrue(gone("storageTest"));

        ErrorAnalytics.reportCode(2);
        stored(2);
        // The two unit tests must leave no log of 20138. Code 2 is awaited first as a marker.
        assertTrue(logs(20138).isEmpty());
        script.results.clear();

        // The three pings have no network here and fail quietly
        module.analyticsDebug();
        // Failing quietly means no event arrives within one second and no log of code 20160 is
        // stored.
        assertNull(script.results.poll(1, TimeUnit.SECONDS));
        assertTrue(logs(20160).isEmpty());

        module.analyticsDelete();
        assertTrue(ErrorAnalytics.getErrorLogs().isEmpty());
        assertTrue(ErrorAnalytics.getAnalytics().isEmpty());
    }
}
