/*
 * Tests, under Robolectric, the one-time import of bills from the small app's own database into
 * the main one. It drops the small app's bill table and clears the first_migrate preference so the
 * app looks freshly started. It then runs the migration with no table, with one stored bill and
 * once more. Exactly one bill must be imported. The main screen must then show that bill with its
 * category name taken from nameIndex.
 */
package com.melmerix.bill.db.smallapp;

import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.BillMainView;
import com.melmerix.bill.module.bill.model.BillModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.melmerix.bill.module.bill.BillFixtures.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmallAppDbHelperTest {

    @Test
    public void theSmallAppsBillsAreImportedOnce() throws Exception {
        clean();
        Dao<BillModel, Integer> small = SmallAppDbHelper.getInstance(RuntimeEnvironment.getApplication()).getDao(BillModel.class);
        // Dropping the table makes the first migration attempt find nothing to read.
        TableUtils.dropTable(small.getConnectionSource(), BillModel.class, true);
        MoneyFormatter.setPreference("first_migrate", null); // as on the first start
        SmallAppDbHelper.migrateFirstTimeBills(RuntimeEnvironment.getApplication()); // fails: no table to read yet
        // The table comes back before the next start, so that start has a bill to import.
        TableUtils.createTable(small.getConnectionSource(), BillModel.class);
        BillModel old = new BillModel(); // a default category of the small app: name from nameIndex
        old.nameIndex = 2;
        old.value = 66f;
        old.time = thisMonth(3, 9);
        small.create(old);

        SmallAppDbHelper.migrateFirstTimeBills(RuntimeEnvironment.getApplication()); // the next start
        // A third run must not import the bill again, so the count stays at 1.
        SmallAppDbHelper.migrateFirstTimeBills(RuntimeEnvironment.getApplication()); // a later start
        assertEquals(1, DbHelper.count(BillModel.class));

        startMain();
        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);
        // Because the bill has no name, its row shows the category name for nameIndex 2.
        assertEquals("住房", text(row(list, 0), R.id.type));
        // The expense row shows a minus sign and one decimal place, while the month's expense
        // summary shows two decimal places.
        assertEquals("-66.0", text(row(list, 0), R.id.value));
        assertEquals("66.00", text(BillMainView.instance, R.id.zhichu));
    }
}
