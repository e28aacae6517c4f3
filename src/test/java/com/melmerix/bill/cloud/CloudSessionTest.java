/*
 * Tests, under Robolectric, that CloudSession.syncFromCloud imports the logged-in user's books and
 * bills from the cloud into the local database. The test saves a mix of cloud rows and then calls
 * the sync with a status callback. Only a live book and the live bills of the current user may
 * arrive locally. Rows in a deleted book, rows owned by another user and rows flagged as deleted
 * must stay out. idle() runs the queued work before the local tables are checked.
 */
package com.melmerix.bill.cloud;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static com.melmerix.bill.cloud.AccountTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
    @Before
    public void clean() throws Exception {
        AccountTestSupport.reset();
    }

    @Test
    public void syncFromCloudBringsTheUsersBooksAndBillsIntoTheLocalDatabase() throws Exception {
        AccountTestSupport.logInCloud("OPENID-1");
        AVObject trip = book("旅行", 0);
        AVObject old = book("旧账本", 1);
        cloudBill("OPENID-1", 1000L, "hotel", trip);
        cloudBill("OPENID-1", 2000L, "lunch", null);
        // This bill points at a book saved with delete = 1, so it must not be imported.
        cloudBill("OPENID-1", 3000L, "in a deleted book", old);
        // A bill of another userid, which the sync must skip.
        cloudBill("SOMEONE-ELSE", 4000L, "not mine", null);
        // Created live, then flagged deleted and saved again, so the cloud holds it with delete =
        // 1.
        AVObject deleted = cloudBill("OPENID-1", 5000L, "deleted on another install", null);
        deleted.put("delete", 1);
        deleted.saveInBackground();
        final int[] synced = {0};

        CloudSession.syncFromCloud(status -> synced[0] = status);
        idle();

        // After idle the callback must have received status 2.
        assertEquals(2, synced[0]);
        List<AccountModel> books = DbHelper.queryAll(AccountModel.class);
        // Of the two cloud books only 旅行 is live, so one local book is expected.
        assertEquals(1, books.size());
        assertEquals("旅行", books.get(0).name);
        assertEquals(3, books.get(0).colorIndex);
        HashMap<String, Object> where = new HashMap<>();
        where.put("extra", "hotel");
        BillModel hotel = DbHelper.queryByMap(where, BillModel.class).get(0);
        // The hotel bill's cloud pointer to the trip book must be turned into a link to the local
        // row made for that book.
        assertEquals(books.get(0)._id, hotel.account._id);
        // The cloud value "88.5" is stored as text and arrives locally as the float 88.5.
        assertEquals(88.5f, hotel.value, 0.001f);
        assertTrue(hotel.hasUpLoaded);
        where.put("extra", "lunch");
        assertNull(DbHelper.queryByMap(where, BillModel.class).get(0).account);
        // Only hotel and lunch remain of the five cloud bills: the deleted-book bill, the other
        // user's bill and the deleted bill are all dropped.
        assertEquals(2, DbHelper.count(BillModel.class));
    }

    /**
     * Saves a cloud book owned by the current user with colour index 3; deleted is 1 for a deleted
     * book and 0 for a live one.
     */
    private static AVObject book(String name, int deleted) throws Exception {
        AVObject book = new AVObject("AccountModel");
        book.put("name", name);
        book.put("colorIndex", 3);
        book.put("user", AVUser.getCurrentUser());
        book.put("delete", deleted);
        book.saveInBackground();
        return book;
    }

    /**
     * Saves a cloud bill with value "88.5" as text, delete 0 and the given userid; a non-null book
     * is linked by a pointer.
     */
    private static AVObject cloudBill(String userId, long time, String extra, AVObject book) throws Exception {
        AVObject bill = new AVObject("BillModel");
        bill.put("time", time);
        bill.put("extra", extra);
        bill.put("value", "88.5");
        bill.put("id", 1);
        bill.put("hasUpLoaded", true);
        bill.put("userid", userId);
        bill.put("delete", 0);
        if (book != null) {
            // The pointer is built from the book's objectId, so the book must already have been
            // saved.
            bill.put("account", AVObject.createWithoutData("AccountModel", book.getObjectId()));
        }
        bill.saveInBackground();
        return bill;
    }
}
