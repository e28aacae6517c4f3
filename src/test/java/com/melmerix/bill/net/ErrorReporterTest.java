/*
 * Checks that ErrorReporter.reportError saves one ErrorModel row in the AVObject cloud store,
 * holding the given type, code and message and the app's package name. The save is not done when
 * the call returns, so the test repeats the query every 20 ms for up to 5 s before checking the
 * row.
 */
package com.melmerix.bill.net;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    @Test
    public void anErrorReportIsSavedInTheCloud() throws Exception {
        // Emptying the store first makes a single row mean this report.
        AVObject.clearStore();

        ErrorReporter.reportError("qq", 100000001, "token expired");

        List<AVObject> reports = new AVQuery<AVObject>("ErrorModel").find();
        for (long end = System.currentTimeMillis() + 5000; reports.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            reports = new AVQuery<AVObject>("ErrorModel").find();
        }
        assertEquals(1, reports.size());
        assertEquals("qq", reports.get(0).getString("type"));
        assertEquals(100000001, reports.get(0).getInt("code"));
        assertEquals("token expired", reports.get(0).getString("result"));
        assertEquals("com.melmerix.bill", reports.get(0).getString("package_name"));
    }
}
