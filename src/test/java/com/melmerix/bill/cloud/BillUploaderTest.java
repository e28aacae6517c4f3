/*
 * Tests, under Robolectric, that the bill uploader sends locally stored unsynced bills to the
 * cloud only when a cloud user is logged in. Each test starts from AccountTestSupport.reset(),
 * writes a bill, calls BillUploader.uploadUnsynced() and then idle() so queued main-looper work
 * finishes before the local table and the cloud BillModel class are checked.
 */
package com.melmerix.bill.cloud;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.module.bill.model.BillModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.melmerix.bill.cloud.AccountTestSupport.idle;
import static com.melmerix.bill.cloud.AccountTestSupport.writeBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillUploaderTest {
    @Before
    public void clean() throws Exception {
        AccountTestSupport.reset();
    }

    @Test
    public void uploadsTheUnsyncedBillsOfTheLoggedInUserOnceAndMarksTheLocalRows() throws Exception {
        AccountTestSupport.logInCloud("OPENID-1");
        writeBill("lunch", 12.5f);

        // Uploading twice checks that a bill already marked as uploaded is not sent again, so
        // exactly one cloud row exists afterwards.
        BillUploader.uploadUnsynced();
        idle();
        BillUploader.uploadUnsynced();
        idle();

        BillModel row = DbHelper.queryAll(BillModel.class).get(0);
        assertTrue(row.hasUpLoaded);
        List<AVObject> cloud = new AVQuery<AVObject>("BillModel").find();
        assertEquals(1, cloud.size());
        assertEquals(row.objectId, cloud.get(0).getObjectId());
        assertEquals("lunch", cloud.get(0).getString("extra"));
        // The amount goes to the cloud as a string, so 12.5f is read back as "12.5".
        assertEquals("12.5", cloud.get(0).getString("value"));
        assertEquals("OPENID-1", cloud.get(0).getString("userid"));
        // The cloud row carries the owner twice, as the userid string and as a user pointer, and
        // the test checks both.
        assertEquals(1, new AVQuery<AVObject>("BillModel").whereEqualTo("user", AVUser.getCurrentUser()).count());
    }

    @Test
    public void aGuestsBillsStayOnThePhone() throws Exception {
        // No logInCloud call here, so the bill belongs to a guest.
        writeBill("lunch", 12.5f);

        BillUploader.uploadUnsynced();
        idle();

        assertEquals(0, new AVQuery<AVObject>("BillModel").count());
        assertFalse(DbHelper.queryAll(BillModel.class).get(0).hasUpLoaded);
    }
}
