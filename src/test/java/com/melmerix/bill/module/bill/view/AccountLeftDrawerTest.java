/*
 * Tests, under Robolectric, the account-book drawer and its effect on the bill tab. The tests
 * cover each book's totals, selecting a book, adding and editing books through AddAccountActivity,
 * a failed cloud save, and deleting a book along with its bills. Books are found by name with the
 * recursive card() search through AccountLeftDrawer.instance. The book's other fields are read
 * from the card's parent. Selection state is checked in three places: AccountStore, the stored
 * select flag and the filtered list. Cloud effects are checked on the AccountModel class in the
 * cloud store.
 */
package com.melmerix.bill.module.bill.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.BillMainView;
import com.melmerix.bill.module.bill.activity.AddAccountActivity;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;

import android.support.v4.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.melmerix.bill.module.bill.BillFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account books in the drawer: totals per book, selecting, adding, editing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class AccountLeftDrawerTest {

    @Before
    public void setUp() {
        // Starts each test with empty tables, no current book, an empty cloud store and no
        // logged-in user.
        clean();
    }

    /** The card whose name reads text; null when there is none. */
    private static TextView card(View root, String text) {
        // Only a visible TextView with exactly this text matches, so hidden copies of a name are
        // skipped. The search is depth first and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = card(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The card's parent holds the book's other fields, which are looked up there by id.
     */
    private static String cardText(String name, int id) {
        return text((View) card(AccountLeftDrawer.instance, name).getParent(), id);
    }

    /** A book saved in the cloud and kept locally, as AddAccountActivity leaves it. */
    private static AccountModel storedBook(String name) throws Exception {
        // Saves the cloud row first so its objectId can be stored on the local book.
        AVObject cloud = new AVObject("AccountModel");
        cloud.put("name", name);
        cloud.put("colorIndex", 2);
        cloud.put("delete", 0);
        cloud.saveInBackground();
        return account(name, 2, cloud.getObjectId());
    }

    private static AVObject cloudBook() throws Exception {
        // Each test here expects exactly one cloud book, and the assertion fails if there are
        // more.
        List<AVObject> books = new AVQuery<AVObject>("AccountModel").find();
        assertEquals(1, books.size());
        return books.get(0);
    }

    @Test
    public void drawerListsTheBooksWithTheirTotals() {
        AccountModel travel = account("旅行", 3, "t1");
        bill(0, 1, "餐饮", 10f, thisMonth(2, 9), null);
        bill(1, 1, "工资", 100f, thisMonth(2, 10), null);
        // This bill belongs to the 旅行 book, so it counts toward that card only.
        bill(0, 7, "旅行", 40f, thisMonth(3, 9), travel);
        BillMainActivity main = startMain();
        BillMainView.instance.findViewById(R.id.zhangben).performClick();
        // Running the looper for one second lets the drawer's opening animation go forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = main.getWindow().getDecorView(); // a frame lets the drawer settle
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
        assertTrue(((DrawerLayout) BillMainView.instance.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));

        // The default book counts only bills with no book: income 100 and expense 10.
        assertEquals("收入:100.00", cardText("默认账本", R.id.shouru1));
        assertEquals("支出:10.00", cardText("默认账本", R.id.zhichu1));
        // The 旅行 card uses the fields ending in 2 and counts only its own 40 expense.
        assertEquals("收入:0.00", cardText("旅行", R.id.shouru2));
        assertEquals("支出:40.00", cardText("旅行", R.id.zhichu2));
        // No book is selected, so the default book shows its select mark.
        assertEquals(View.VISIBLE, ((View) card(AccountLeftDrawer.instance, "默认账本").getParent()).findViewById(R.id.select1).getVisibility());
        assertTrue(card(AccountLeftDrawer.instance, "添加账本") != null);
        // The drawer's overall totals cover every book: income 100, expense 10 + 40 = 50, balance
        // 100 − 50 = 50.
        assertEquals("100.00", text(AccountLeftDrawer.instance, R.id.allshouru));
        assertEquals("50.00", text(AccountLeftDrawer.instance, R.id.allzhichu));
        assertEquals("余额：50.00", text(AccountLeftDrawer.instance, R.id.allyue));
    }

    @Test
    public void selectingABookFiltersTheListAndSummary() {
        AccountModel travel = account("旅行", 3, "t1");
        bill(0, 1, "餐饮", 10f, thisMonth(2, 9), null);
        bill(0, 7, "旅行", 40f, thisMonth(3, 9), travel);
        startMain();
        ListView list = (ListView) BillMainView.instance.findViewById(R.id.list);

        // Selecting a book sets it as current in AccountStore, stores select = true, and filters
        // the list and summary to that book.
        card(AccountLeftDrawer.instance, "旅行").performClick();
        assertEquals("旅行", AccountStore.getCurrentAccount().name);
        assertTrue(DbHelper.queryAll(AccountModel.class).get(0).select);
        assertEquals(1, adapter(list).getCount());
        assertEquals("旅行", text(row(list, 0), R.id.type));
        assertEquals("40.00", text(BillMainView.instance, R.id.zhichu));
        assertEquals(View.VISIBLE, ((View) card(AccountLeftDrawer.instance, "旅行").getParent()).findViewById(R.id.select2).getVisibility());

        // Choosing the default book clears the current book and the stored select flag, and shows
        // the unbooked bills again.
        card(AccountLeftDrawer.instance, "默认账本").performClick();
        assertNull(AccountStore.getCurrentAccount());
        assertFalse(DbHelper.queryAll(AccountModel.class).get(0).select);
        assertEquals("餐饮", text(row(list, 0), R.id.type));
        assertEquals("10.00", text(BillMainView.instance, R.id.zhichu));
    }

    @Test
    public void addingABookNeedsLoginAndKeepsItLocallyAndInTheCloud() throws Exception {
        BillMainActivity main = startMain();
        card(AccountLeftDrawer.instance, "添加账本").performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult()); // not logged in: the login guide instead

        // A Weixin login is simulated with the LOGIN_STATUS preference, a third-party login and
        // the user's loginType.
        MoneyFormatter.setPreference("LOGIN_STATUS", "weixin");
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7200", "weixin", "openid-1"), null);
        AVUser.getCurrentUser().put("loginType", "weixin");
        card(AccountLeftDrawer.instance, "添加账本").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Once logged in, 添加账本 starts AddAccountActivity for result with request code 100.
        assertEquals(100, started.requestCode);
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, started.intent).setup().get();
        ((EditText) add.findViewById(R.id.edit)).setText("旅行");
        GridView colors = (GridView) add.findViewById(R.id.gridview);
        // Colour position 2 is stored as colorIndex 3, so the index is the position plus 1.
        colors.performItemClick(colors.getAdapter().getView(2, null, colors), 2, 2);
        add.findViewById(R.id.save).performClick();
        idle();

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<AccountModel> books = DbHelper.queryAll(AccountModel.class);
        assertEquals(1, books.size());
        assertEquals("旅行", books.get(0).name);
        assertEquals(3, books.get(0).colorIndex);
        // The new book is stored as selected and, as checked below, becomes the current book.
        assertTrue(books.get(0).select);
        AVObject cloud = cloudBook();
        // The local book keeps the objectId of its cloud row.
        assertEquals(cloud.getObjectId(), books.get(0).objectId);
        assertEquals("旅行", cloud.getString("name"));
        assertEquals(3, cloud.getInt("colorIndex"));
        // The cloud book points at the logged-in user.
        assertEquals(AVUser.getCurrentUser().getObjectId(), cloud.getAVUser("user").getObjectId());
        assertEquals("旅行", AccountStore.getCurrentAccount().name);
        // The new card shows up right away with no expense.
        assertEquals("支出:0.00", cardText("旅行", R.id.zhichu2));
    }

    @Test
    public void editingABookInManageModeKeepsItsName() throws Exception {
        storedBook("旅行");
        BillMainActivity main = startMain();
        // Manage mode changes the button to 完成 and shows each book's edit controls.
        AccountLeftDrawer.instance.findViewById(R.id.manage).performClick();
        assertEquals("完成", text(AccountLeftDrawer.instance, R.id.manage));
        View manage = ((View) card(AccountLeftDrawer.instance, "旅行").getParent()).findViewById(R.id.manage_item2);
        assertEquals(View.VISIBLE, manage.getVisibility());
        manage.findViewById(R.id.modify).performClick();
        // The modify button starts AddAccountActivity normally rather than for result, and the
        // name field is pre-filled.
        Intent started = shadowOf(main).getNextStartedActivity();
        AddAccountActivity edit = Robolectric.buildActivity(AddAccountActivity.class, started).setup().get();
        assertEquals("旅行", ((EditText) edit.findViewById(R.id.edit)).getText().toString());
        GridView colors = (GridView) edit.findViewById(R.id.gridview);
        // Colour position 4 is stored as colorIndex 5.
        colors.performItemClick(colors.getAdapter().getView(4, null, colors), 4, 4);
        edit.findViewById(R.id.save).performClick();
        idle();

        assertTrue(edit.isFinishing());
        List<AccountModel> books = DbHelper.queryAll(AccountModel.class);
        // Editing updates the one book locally and in the cloud, and adds none.
        assertEquals(1, books.size());
        assertEquals(5, books.get(0).colorIndex);
        assertEquals(5, cloudBook().getInt("colorIndex"));
    }

    @Test
    public void aFailedCloudSaveShowsItsMessageAndKeepsTheScreen() {
        // The objectId "gone" has no cloud row, so the save of this book fails.
        account("旅行", 2, "gone"); // no such row in the cloud
        BillMainActivity main = startMain();
        AccountLeftDrawer.instance.findViewById(R.id.manage).performClick();
        ((View) card(AccountLeftDrawer.instance, "旅行").getParent()).findViewById(R.id.modify).performClick();
        AddAccountActivity edit = Robolectric.buildActivity(AddAccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.save).performClick();
        idle();

        // The cloud error text is shown as a toast, the loading dialog is dismissed, and the edit
        // screen stays open.
        assertEquals("Object not found: AccountModel gone", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog is gone
        assertFalse(edit.isFinishing());
    }

    @Test
    public void deletingABookTakesItsBillsWithIt() throws Exception {
        AccountModel travel = storedBook("旅行");
        bill(0, 1, "餐饮", 10f, thisMonth(2, 9), null);
        bill(0, 7, "旅行", 40f, thisMonth(3, 9), travel);
        startMain();
        // The book is selected first, so the test can check that deleting it falls back to the
        // default book.
        card(AccountLeftDrawer.instance, "旅行").performClick(); // the selected book
        AccountLeftDrawer.instance.findViewById(R.id.manage).performClick();
        ((View) card(AccountLeftDrawer.instance, "旅行").getParent()).findViewById(R.id.delete).performClick();
        idle();

        // The book and its 40 bill are removed locally, and the unbooked 10 bill stays.
        assertEquals(0, DbHelper.queryAll(AccountModel.class).size());
        List<BillModel> bills = DbHelper.queryAll(BillModel.class);
        assertEquals(1, bills.size());
        assertEquals("餐饮", bills.get(0).name);
        // In the cloud the book is kept, flagged with delete = 1.
        assertEquals(1, cloudBook().getInt("delete"));
        assertNull(card(AccountLeftDrawer.instance, "旅行"));
        // After the delete the drawer and the bill tab show only the default book's 10.00 expense.
        assertEquals("支出:10.00", cardText("默认账本", R.id.zhichu1));
        assertNull(AccountStore.getCurrentAccount()); // back on the default book
        assertEquals("10.00", text(BillMainView.instance, R.id.zhichu));
    }
}
