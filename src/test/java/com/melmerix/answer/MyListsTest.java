package com.melmerix.answer;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melmerix.answer.AnswerFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The three lists of the current user: my questions, my answers, and the answers to my questions; and pull to refresh on each Q&A list. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {
    private AVObject othersQuestion;
    private AVObject myQuestion;
    private AVObject answerToMe;

    @Before
    public void setUp() throws Exception {
        AVObject.clearStore();
        AVUser other = login("other");
        othersQuestion = question(other, "别人的问题");
        // me logs in last, so every activity below runs as me.
        AVUser me = login("me");
        myQuestion = question(me, "我的问题");
        answerToMe = answer(other, myQuestion, "别人答我", false);
        // My answer to other's question is not kept in a field; MyAnswerListActivity is expected
        // to find it.
        answer(me, othersQuestion, "我答别人", false);
    }

    @Test
    public void listsMyQuestionsOnly() throws Exception {
        MyQuestionListActivity activity = Robolectric.buildActivity(MyQuestionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(rows(list, 1));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("我的问题|"));
        // 1人回复 counts other's answer to my question.
        assertTrue(rowText(list, 0).contains("1人回复"));
    }

    @Test
    public void listsMyAnswersAndOpensOneWithItsQuestionThenDeletesIt() throws Exception {
        MyAnswerListActivity activity = Robolectric.buildActivity(MyAnswerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(rows(list, 1));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("我答别人|"));

        // performItemClick with a null view at position 0 runs the list's click listener without a
        // drawn row.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnswerDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Though the row is an answer, the detail intent also carries the question it answers,
        // here 别人的问题.
        assertEquals("别人的问题", ((BaseModel) detail.getParcelableExtra("question")).content);

        // getView builds a fresh row for position 0 and its delete button is clicked, so the
        // adapter must wire the click while building the row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        waitUntil(rows(list, 0));
        // The deleted answer's id comes from the detail intent captured earlier, since the list is
        // empty by now.
        String answerId = ((BaseModel) detail.getParcelableExtra("answer")).objectId;
        // Deletion sets the delete flag; the record can still be fetched afterwards.
        assertTrue(fetch("AnswerModel", answerId).getBoolean("delete"));
    }

    @Test
    public void listsTheAnswersToMyQuestions() throws Exception {
        UnReadAnswerListActivity activity = Robolectric.buildActivity(UnReadAnswerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(rows(list, 1));
        assertTrue(rowText(list, 0), rowText(list, 0).contains("别人答我|"));
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("我的问题", ((BaseModel) detail.getParcelableExtra("question")).content);

        // The answer is flagged deleted straight in the store, then onRefresh reloads; the flagged
        // answer drops out and the empty background shows.
        answerToMe.put("delete", true);
        answerToMe.saveInBackground();
        activity.onRefresh();
        waitUntil(rows(list, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_bg).getVisibility());
    }

    @Test
    public void pullToRefreshWhileTheNextPageLoadsShowsTheFirstPageOfEachList() throws Exception {
        AVObject newest = null;
        // Eleven questions, one more than the ten per page that QuestionListActivityTest checks,
        // so a second page exists; newest ends as 我的问题10.
        for (int i = 0; i < 11; i++) {
            newest = question(AVUser.getCurrentUser(), "我的问题" + i);
        }
        for (int i = 0; i < 11; i++) {
            // All eleven answers are mine on my own newest question, so they also appear in
            // UnReadAnswerListActivity.
            answer(AVUser.getCurrentUser(), newest, "自答" + i, false);
        }
        QuestionListActivity questions = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = refreshWhileNextPageLoads(questions);
        assertTrue(rowText(list, 0), rowText(list, 0).contains("我的问题10|"));
        list.performItemClick(null, 0, 0);
        Intent answers = shadowOf(questions).getNextStartedActivity();
        list = refreshWhileNextPageLoads(Robolectric.buildActivity(AnswerListActivity.class, answers).setup().get());
        // In the answer list position 0 is the question, so the newest answer sits at position 1.
        assertTrue(rowText(list, 1), rowText(list, 1).contains("自答10|"));
        list = refreshWhileNextPageLoads(Robolectric.buildActivity(MyQuestionListActivity.class).setup().get());
        assertTrue(rowText(list, 0), rowText(list, 0).contains("我的问题10|"));
        list = refreshWhileNextPageLoads(Robolectric.buildActivity(MyAnswerListActivity.class).setup().get());
        assertTrue(rowText(list, 0), rowText(list, 0).contains("自答10|"));
        list = refreshWhileNextPageLoads(Robolectric.buildActivity(UnReadAnswerListActivity.class).setup().get());
        assertTrue(rowText(list, 0), rowText(list, 0).contains("自答10|"));
    }
}
