/*
 * Checks that StarsApi.getYear turns a refused request into "-1" and caches nothing for it.
 */
package com.melmerix.starts.api;

import android.content.Context;

import com.melmerix.starts.prefs.SpHelper;
import com.melmerix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StarsApiTest {
    @Test
    public void anAnswerWithoutResultcode200IsAnErrorAndNotCached() throws Exception {
        StubServer.start();
        SpHelper.prefs = null;
        Context context = RuntimeEnvironment.getApplication();
        // The server refuses a name that is no sign.
        assertEquals("-1", StarsApi.getYear(context, "moon", "k"));
        // The cache key is formatDate() followed by the sign and "_year", here ending in
        // "moon_year"; an empty string means nothing was stored under it.
        assertEquals("", SpHelper.getString(context, StarsApi.formatDate() + "moon_year"));
    }
}
