/*
 * Tests, under Robolectric, that DBContentProvider lets another app query the stored bills by
 * content URI. Two bills are written, the provider is registered under the com.melmerix.bill
 * authority, and a filtered, sorted query is read back through the application's ContentResolver.
 * A query on the account path is also expected to return no cursor.
 */
package com.melmerix.bill.db.provider;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.melmerix.bill.module.bill.BillFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DBContentProviderTest {

    @Test
    public void anotherAppReadsTheStoredBills() {
        clean();
        bill(0, 1, "餐饮", 10f, at(2024, 1, 5, 9), null);
        bill(1, 1, "工资", 100f, at(2024, 1, 6, 9), null);
        Robolectric.setupContentProvider(DBContentProvider.class, "com.melmerix.bill");

        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.melmerix.bill/bill"), new String[]{"name", "value"},
                "type = ?", new String[]{"1"}, "time desc");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("工资", cursor.getString(0));
        assertEquals(100f, cursor.getFloat(1), 0f);
        cursor.close();
        // Bills are exposed, but the account path gives back a null cursor.
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.melmerix.bill/account"), null, null, null, null));
    }
}
