package com.melmerix.bill.module.bill;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;
import com.melmerix.bill.module.bill.panel.AccountStore;
import com.melmerix.bill.module.settings.category.CategoryModel;

import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data for the bill book: empty tables (the database helper is one per process, so rows of
 * earlier tests would stay), bills written straight into the database, and row texts.
 */
public class BillFixtures {

    public static void clean() {
        try {
            for (Class<?> c : new Class<?>[]{BillModel.class, AccountModel.class, CategoryModel.class}) {
                DbHelper.getDeleteBuilder(c).delete();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        AccountStore.setCurrentAccount(null);
        AVObject.clearStore();
        AVUser.logOut();
    }

    public static BillMainActivity startMain() {
        BillMainActivity main = Robolectric.buildActivity(BillMainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** month is 1-based. */
    public static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** A day of the month the app opens on. */
    public static long thisMonth(int day, int hour) {
        Calendar now = Calendar.getInstance();
        return at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day, hour);
    }

    /** A bill as WriteBillActivity stores it: picIndex and name of the chosen category. */
    public static BillModel bill(int type, int picIndex, String name, float value, long time, AccountModel account) {
        BillModel bill = new BillModel();
        bill.type = type;
        bill.picIndex = picIndex;
        bill.name = name;
        bill.value = value;
        bill.time = time;
        bill.account = account;
        DbHelper.create(bill);
        return bill;
    }

    public static CategoryModel category(int mode, String name, int picIndex) {
        CategoryModel category = new CategoryModel();
        category.mode = mode;
        category.name = name;
        category.picIndex = picIndex;
        category.use = true;
        DbHelper.create(category);
        return category;
    }

    public static AccountModel account(String name, int colorIndex, String objectId) {
        AccountModel account = new AccountModel();
        account.name = name;
        account.colorIndex = colorIndex;
        account.objectId = objectId;
        DbHelper.create(account);
        return account;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The row the list shows for item position (positions as the ListView counts them). */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a tab of the bottom bar (its ids also occur in the pages, which come first). */
    public static void tapTab(BillMainActivity main, int tabId) {
        ViewGroup tabRoot = (ViewGroup) main.findViewById(R.id.imgCenter).getParent();
        for (int i = 0; i < tabRoot.getChildCount(); i++) {
            View child = tabRoot.getChildAt(i);
            if (child.getId() != R.id.container && child.findViewById(tabId) != null) {
                child.findViewById(tabId).performClick();
                return;
            }
        }
    }

    /** ChartMainView: the second page of the tab bar. */
    public static View chartPage(BillMainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.container)).getChildAt(1);
    }
}
