/*
 * Robolectric tests of the category editor: reordering by dragging the handle, deleting in delete
 * mode, adding a category through AddCategoryActivity, and the de-duplication done on save. The
 * category table is emptied before each test, and from that state the assertions expect 18 expense
 * and 5 income categories. The helpers open the screen for a mode, run the main looper for 200 ms
 * after each step, read rows back from the visible child views, and replay touches to drag a row.
 * Persisted order is read back through CategoryUtil.loadCategories.
 */
package com.melmerix.bill.module.settings.category;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melmerix.base.db.DbHelper;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.WriteBillActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    @Before
    public void clearCategories() throws Exception {
        DbHelper.getDeleteBuilder(CategoryModel.class).delete();
    }

    /**
     * Advances the main looper by 200 ms, so posted and delayed work due by then runs before the
     * next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Mode 0 is the expense list and 1 the income list, as the tab test below shows; the screen is
     * idled once so its rows are laid out.
     */
    private static CategoryActivity open(int mode) {
        Intent intent = new Intent().putExtra("mode", mode);
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> storedNames(int mode) {
        List<String> names = new ArrayList<>();
        for (CategoryModel m : CategoryUtil.loadCategories(mode)) {
            names.add(m.name);
        }
        return names;
    }

    /**
     * Reads child views, not the adapter, so i counts visible rows from the top of the list.
     */
    private static String rowName(DragSortListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Sends one touch event with down time and event time both set to now and no meta state, then
     * idles so the list can react before the next event.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Drags row `from` by its handle and lets go over row `to`. */
    private static void drag(DragSortListView list, int from, int to) {
        // The handle's bounds are mapped into list coordinates so the down event lands on its
        // center; move and up keep that x and go to the vertical center of the target row.
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        Rect box = new Rect();
        handle.getDrawingRect(box);
        list.offsetDescendantRectToMyCoords(handle, box);
        View target = list.getChildAt(to);
        touch(list, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(list, MotionEvent.ACTION_MOVE, box.centerX(), target.getTop() + target.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, box.centerX(), target.getTop() + target.getHeight() / 2f);
    }

    @Test
    public void dragByHandleReordersAndWriteBillGridFollowsAfterLeaving() {
        // WriteBillActivity stays alive as a controller so it can be paused while the category
        // screen is in front and resumed afterwards.
        ActivityController<WriteBillActivity> write = Robolectric.buildActivity(WriteBillActivity.class).setup();
        idle();
        GridView grid = write.get().findViewById(R.id.gridview);
        // the last cell opens the category screen for the bill's type
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        Intent opened = shadowOf(write.get()).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        write.pause();

        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, opened).setup().get();
        idle();
        DragSortListView list = activity.findViewById(R.id.list);
        String first = rowName(list, 0);
        String second = rowName(list, 1);
        String fourth = rowName(list, 3);
        // Dragging row 0 onto row 3 shifts rows 1 to 3 up by one: [A, B, C, D] becomes [B, C, D,
        // A].
        drag(list, 0, 3);
        assertEquals(second, rowName(list, 0));
        assertEquals(fourth, rowName(list, 2));
        assertEquals(first, rowName(list, 3));

        // Going back saves the new order: all 18 rows are kept, with the first row now at index 3.
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
        List<String> stored = storedNames(0);
        assertEquals(18, stored.size());
        assertEquals(first, stored.get(3));
        assertEquals(second, stored.get(0));

        // Resuming the bill screen reloads its grid, which must follow the saved order.
        write.resume();
        idle();
        assertEquals(second, ((CategoryModel) grid.getAdapter().getItem(0)).name);
        assertEquals(first, ((CategoryModel) grid.getAdapter().getItem(3)).name);
    }

    @Test
    public void deleteModeRemovesARowAndSwitchingTabsSavesIt() {
        CategoryActivity activity = open(0);
        DragSortListView list = activity.findViewById(R.id.list);
        TextView modeButton = activity.findViewById(R.id.rightText);
        String deleted = rowName(list, 1);

        // The right text switches into delete mode: its label changes and drag handles hide,
        // leaving delete buttons.
        modeButton.performClick();
        idle();
        assertEquals("排序", modeButton.getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.drag_handle).getVisibility());
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(17, list.getAdapter().getCount());

        // switching to income saves the expense list
        activity.findViewById(R.id.shouru).performClick();
        idle();
        // The list now shows the 5 income rows, and storage already holds the shortened expense
        // list without the deleted name.
        assertEquals(5, list.getAdapter().getCount());
        List<String> stored = storedNames(0);
        assertEquals(17, stored.size());
        assertFalse(stored.contains(deleted));
    }

    @Test
    public void addWithNameAndIconAppendsItAndAnEmptyNameIsRefused() {
        CategoryActivity activity = open(1);
        activity.findViewById(R.id.addCategory).performClick();
        // The add screen is started for a result, so its intent comes from the for-result record,
        // and the result is handed back by hand below.
        Intent addIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddCategoryActivity add = Robolectric.buildActivity(AddCategoryActivity.class, addIntent).setup().get();
        assertEquals("新增收入类别", ((TextView) add.findViewById(R.id.title)).getText().toString());

        // Saving with an empty name shows a toast and keeps the add screen open.
        add.findViewById(R.id.save).performClick();
        assertEquals("请输入类别名称", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.edit)).setText("红包");
        GridView icons = add.findViewById(R.id.gridview);
        // Icon position 2 is stored as picIndex 3, as asserted below.
        icons.performItemClick(null, 2, 2);
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();

        shadowOf(activity).receiveResult(addIntent, Activity.RESULT_OK, result);
        idle();
        // Finishing the category screen saves it, after which the income list holds 6 entries with
        // the new one last.
        activity.finish();
        List<CategoryModel> stored = CategoryUtil.loadCategories(1);
        assertEquals(6, stored.size());
        assertEquals("红包", stored.get(5).name);
        assertEquals(3, stored.get(5).picIndex);

        // the same name again is refused
        shadowOf(activity).receiveResult(addIntent, Activity.RESULT_OK, result);
        assertEquals("类别已存在，请重新设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingDropsEveryRepeatOfAName() {
        List<CategoryModel> rows = new ArrayList<>();
        // Three rows share one name; after the screen is opened and finished, only its first copy
        // is kept and the order is unchanged.
        for (String name : new String[]{"早餐", "早餐", "早餐", "午餐"}) {
            CategoryModel m = new CategoryModel();
            m.mode = 0;
            m.name = name;
            m.picIndex = 1;
            rows.add(m);
        }
        DbHelper.batchCreateOrUpdate(rows, new HashMap<String, Object>());
        CategoryActivity activity = open(0);
        activity.finish();
        assertEquals(Arrays.asList("早餐", "午餐"), storedNames(0));
    }
}
