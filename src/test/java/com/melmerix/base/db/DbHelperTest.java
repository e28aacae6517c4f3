/*
 * Runs one BillModel through DbHelper's create-or-update, query, count and delete, matching rows
 * by objectId through a column-to-value map. Counts are checked against the count taken first,
 * because rows from other tests may already be there.
 */
package com.melmerix.base.db;

import com.melmerix.bill.module.bill.model.BillModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    @Test
    public void billIsStoredReadUpdatedCountedAndDeleted() {
        // The database lives as long as the process, so other tests' rows may be there too.
        long before = DbHelper.count(BillModel.class);
        BillModel bill = new BillModel();
        bill.objectId = "cloud-1";
        bill.value = 12.5f;
        bill.extra = "lunch";
        HashMap<String, Object> byObjectId = new HashMap<>();
        byObjectId.put("objectId", "cloud-1");
        // The map names the column to match: with no row holding objectId cloud-1, a new row is
        // created.
        DbHelper.createOrUpdate(bill, byObjectId);

        List<BillModel> found = DbHelper.queryByMap(byObjectId, BillModel.class);
        assertEquals(1, found.size());
        assertEquals("lunch", found.get(0).extra);

        BillModel edited = new BillModel();
        edited.objectId = "cloud-1";
        edited.value = 20f;
        edited.extra = "dinner";
        // Same objectId, new values: still one match, now dinner and 20, and only one row more
        // than before, so this call updated instead of inserting.
        DbHelper.createOrUpdate(edited, byObjectId);
        found = DbHelper.queryByMap(byObjectId, BillModel.class);
        assertEquals(1, found.size());
        assertEquals("dinner", found.get(0).extra);
        assertEquals(20f, found.get(0).value, 0.001f);
        assertEquals(before + 1, DbHelper.count(BillModel.class));

        // Deleting the found object brings the count back to before.
        DbHelper.delete(found.get(0));
        assertEquals(before, DbHelper.count(BillModel.class));
    }
}
