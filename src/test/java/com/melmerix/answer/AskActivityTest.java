/*
 * Tests asking a question: an empty send is refused with a toast, a sent question is saved with
 * its listed sensitive word masked and then heads the question list, and a listed word containing
 * a dot is matched literally. The first test goes from QuestionListActivity to AskActivity and
 * back by feeding the ask intent's result to the list. The second edits the filter's private
 * static word list by reflection and restores it in a finally block so later tests see it as
 * before.
 */
package com.melmerix.answer;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.sensitive.SensitiveWordFilter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

import static com.melmerix.answer.AnswerFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AskActivityTest {
    @Before
    public void setUp() {
        AVObject.clearStore();
    }

    @Test
    public void asksAFilteredQuestionThatThenTopsTheList() throws Exception {
        // Each character of this word becomes one star in the saved question.
        String word = sensitiveWord();
        question(login("asker"), "旧问题");
        QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.list);
        waitUntil(rows(listView, 1));
        list.findViewById(R.id.tvAsk).performClick();
        Intent askIntent = shadowOf(list).getNextStartedActivity();

        AskActivity ask = Robolectric.buildActivity(AskActivity.class, askIntent).setup().get();
        // Sending with the box still empty must only show the toast; the activity is not expected
        // to finish.
        ask.findViewById(R.id.tvSend).performClick();
        assertEquals("您还没有提出问题", ShadowToast.getTextOfLatestToast());

        ((EditText) ask.findViewById(R.id.edit)).setText("我想问" + word + "怎么办");
        ask.findViewById(R.id.tvSend).performClick();
        waitUntil(ask::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());

        shadowOf(list).receiveResult(askIntent, Activity.RESULT_OK, null);
        waitUntil(rows(listView, 2));
        // replaceAll with the regex dot turns every character into a star, so a two-character word
        // gives two stars.
        String stars = word.replaceAll(".", "*");
        assertTrue(rowText(listView, 0), rowText(listView, 0).contains("我想问" + stars + "怎么办|"));
        assertTrue(rowText(listView, 1).contains("旧问题|"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void masksAListedWordWithADotAsWritten() throws Exception {
        SensitiveWordFilter.filter("");
        Field field = SensitiveWordFilter.class.getDeclaredField("sensitiveWords");
        field.setAccessible(true);
        List<String> words = (List<String>) field.get(null);
        // x.com must match only literally: in x.com和xxcom the first five characters become five
        // stars, while xxcom, which a regex dot would also match, stays as written.
        words.add("x.com");
        try {
            assertEquals("*****和xxcom", SensitiveWordFilter.filter("x.com和xxcom"));
        } finally {
            // Removing it in finally keeps the shared static list unchanged even when the
            // assertion fails.
            words.remove("x.com");
        }
    }

    /** A word the filter masks: the bundled list's first, or one put where the downloaded list is read. */
    private static String sensitiveWord() throws Exception {
        // trim drops leading and trailing spaces so they are not typed into the question as part
        // of the word.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(BaseApplication.app.getAssets().open("sensitive_words"), "UTF-8"))) {
            return in.readLine().trim();
        } catch (IOException noBundledList) {
            // ScreenUtil.cacheDir is joined with no separator, so it must already end in one for
            // the file to land inside that directory.
            try (FileWriter out = new FileWriter(ScreenUtil.cacheDir + "sensitive_words")) {
                out.write("坏话\n");
            }
            return "坏话";
        }
    }
}
