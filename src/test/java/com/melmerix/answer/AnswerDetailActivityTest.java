/*
 * Tests the answer detail screen by reaching it the way a user does. Setup seeds a question and
 * one answer, opens the question list, taps the first question, taps the answer row, and keeps the
 * intent that tap starts. Each test builds detail activities from that intent and reads the stored
 * answer back to check its counters.
 */
package com.melmerix.answer;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.melmerix.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melmerix.answer.AnswerFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerDetailActivityTest {
    private AVObject answer;
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        AVObject.clearStore();
        AVObject question = question(login("asker"), "怎么挑西瓜");
        answer = answer(login("helper"), question, "拍一拍听声音", false);
        // Opened from the question's answer list, as a tap on the answer row does.
        AnswerListActivity list = Robolectric.buildActivity(AnswerListActivity.class, openFirstQuestion()).setup().get();
        ListView listView = list.findViewById(R.id.list);
        // Waits for two adapter rows, then taps position 1, the answer row the detail intent comes
        // from.
        waitUntil(rows(listView, 2));
        listView.performItemClick(null, 1, 0);
        // The intent is captured without the activity being started, so each test can build fresh
        // detail screens from it.
        intent = shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void showsTheAnswerAndCountsOneViewPerDevice() throws Exception {
        AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup().get();
        assertEquals("怎么挑西瓜", ((TextView) detail.findViewById(R.id.title_question)).getText().toString());
        assertEquals("拍一拍听声音", ((TextView) detail.findViewById(R.id.content)).getText().toString());
        assertEquals("helper", ((TextView) detail.findViewById(R.id.username)).getText().toString());
        // An always-true condition idles the main looper once, so work posted by the first open
        // runs before the second open.
        waitUntil(() -> true);
        Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup();
        waitUntil(() -> true);
        // Two opens on one device still add only one view.
        assertEquals(1, fetch("AnswerModel", answer.getObjectId()).getInt("viewerCount"));
    }

    @Test
    public void likesOnceAndRemembersIt() throws Exception {
        AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup().get();
        TextView like = detail.findViewById(R.id.like);
        assertEquals("赞一个", like.getText().toString());
        detail.findViewById(R.id.likeLayout).performClick();
        assertEquals("已赞过", like.getText().toString());
        waitUntil(() -> true);
        assertEquals(1, fetch("AnswerModel", answer.getObjectId()).getInt("like"));

        // A fresh screen built from the same intent must already show the like as given and refuse
        // further clicks.
        detail = Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup().get();
        assertEquals("已赞过", ((TextView) detail.findViewById(R.id.like)).getText().toString());
        assertFalse(detail.findViewById(R.id.likeLayout).isClickable());
    }
}
