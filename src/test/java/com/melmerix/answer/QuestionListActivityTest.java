/*
 * Covers the public question list: ten questions a page, newest first, each with a count of
 * answers not marked deleted, and the next page loaded once the last row is selected; asking only
 * after login; and a delete button only on the current user's own questions, which flags the
 * record and drops its row.
 */
package com.melmerix.answer;

import android.content.Intent;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.melmerix.answer.AnswerFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionListActivityTest {
    @Before
    public void setUp() {
        AVObject.clearStore();
    }

    @Test
    public void showsTenQuestionsAPageNewestFirstWithTheirReplyCounts() throws Exception {
        AVUser asker = login("asker");
        AVObject newest = null;
        // Twelve questions give a first page of ten and a second of two; newest ends as 问题11.
        for (int i = 0; i < 12; i++) {
            newest = question(asker, "问题" + i);
        }
        answer(asker, newest, "答一", false);
        answer(asker, newest, "答二", false);
        // Three answers to the newest, but true marks this one deleted, so the row reads 2人回复.
        answer(asker, newest, "删掉的答", true);

        QuestionListActivity activity = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(rows(list, 10));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("问题11|"));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("2人回复"));
        assertTrue(rowText(list, 1), rowText(list, 1).contains("0人回复"));

        // Selecting row 9, the last of the first page, must load the next page: 12 rows, with the
        // oldest, 问题0, at position 11.
        list.setSelection(9);
        waitUntil(rows(list, 12));
        assertTrue(rowText(list, 11).contains("问题0|"));
    }

    @Test
    public void askingNeedsALoginFirst() throws Exception {
        QuestionListActivity activity = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        activity.findViewById(R.id.tvAsk).performClick();
        // With no one logged in a dialog appears and no activity is started.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The tap is retried on a new activity built after logging in.
        login("asker");
        activity = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        activity.findViewById(R.id.tvAsk).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AskActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deletesOnlyMyOwnQuestion() throws Exception {
        question(login("other"), "别人的问题");
        // me logs in last and asks last, so mine is newest and sits at row 0.
        AVObject mine = question(login("me"), "我的问题");

        QuestionListActivity activity = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(rows(list, 2));
        // 删除 shows only on the current user's row, checked through the row text.
        assertFalse(rowText(list, 1).contains("删除"));
        assertTrue(rowText(list, 0).contains("删除"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        waitUntil(rows(list, 1));
        assertTrue(fetch("QuestionModel", mine.getObjectId()).getBoolean("delete"));
        assertTrue(rowText(list, 0).contains("别人的问题"));
    }
}
