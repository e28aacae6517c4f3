/*
 * Tests phone binding against the stub server, reading the codes it prints on standard output. The
 * class swaps System.out for an in-memory buffer before the server starts and puts the console
 * back after the class. textedCode reads codes from that buffer, so the tests can type the real
 * code. The first test walks the bind dialog shown to a user with no phone number; the second
 * checks that the code reaches only the SMS.
 */
package com.melmerix.util;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.forum.R;
import com.melmerix.forum.activity.PostListActivity;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PhoneBinderTest {
    private static final PrintStream stdout = System.out;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws Exception {
        // The buffer has to be in place before the server starts, so that its output lands there.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        StubServer.start();
    }

    @AfterClass
    public static void restoreOutput() {
        System.setOut(stdout);
    }

    /** The code in the last SMS to phone, which the stand-in server prints on standard output. */
    private static String textedCode(String phone) {
        // Each search runs over everything printed so far, and the loop keeps the last match, so
        // after a resend the newest code wins. With no SMS yet the result stays empty, which the
        // send wait relies on.
        Matcher sms = Pattern.compile("SMS to " + phone + ": 验证码 (\\d{4})").matcher(console.toString(StandardCharsets.UTF_8));
        String code = "";
        while (sms.find()) {
            code = sms.group(1);
        }
        return code;
    }

    @Test
    public void bindsTheNumberWhoseTextedCodeIsTyped() throws Exception {
        AVObject.clearStore();
        AVUser me = login("小红");
        // With the phone number removed, the write button leads to the bind dialog instead of the
        // editor.
        me.put("mobilePhoneNumber", null);
        me.saveInBackground();
        Intent intent = new Intent().putExtra("forum", ModelConverter.toForumModel(forum("爱情来了", "")));
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        list.findViewById(R.id.tvAsk).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText phone = dialog.findViewById(R.id.etLoginName);
        EditText code = dialog.findViewById(R.id.etSmsCode);

        phone.setText("12345");
        dialog.findViewById(R.id.btnSmdcode).performClick();
        waitUntil(toast("请输入正确手机号"));

        Thread.sleep(600);
        phone.setText("13912345678");
        dialog.findViewById(R.id.btnSmdcode).performClick();
        // The send button turns disabled once a code has gone out; the wait also needs four digits
        // in the buffer for this number.
        waitUntil(() -> !dialog.findViewById(R.id.btnSmdcode).isEnabled() && textedCode("13912345678").length() == 4);

        // Picks a code sure to be wrong: "1111" if the texted code happens to be "0000", otherwise
        // "0000".
        code.setText(textedCode("13912345678").equals("0000") ? "1111" : "0000");
        dialog.findViewById(R.id.btnLogin).performClick();
        waitUntil(toast("验证失败，验证码错误！"));
        // The right code typed with a different number must fail too, so a code is tied to the
        // number it was sent to.
        phone.setText("13900000000");
        code.setText(textedCode("13912345678"));
        dialog.findViewById(R.id.btnLogin).performClick();
        waitUntil(toast("验证失败，手机号不匹配！"));
        assertNull(AccountHelper.getPhoneNumber());

        // The code field still holds the texted code, so only the number changes back.
        phone.setText("13912345678");
        dialog.findViewById(R.id.btnLogin).performClick();
        waitUntil(toast("绑定成功！"));
        assertFalse(dialog.isShowing());
        // The number is written onto the user's stored row, and the dialog closes.
        assertEquals("13912345678", row("_User", me.getObjectId()).getString("mobilePhoneNumber"));
    }

    @Test
    public void theCodeGoesOnlyInTheSmsNotInTheAnswerToTheApp() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        AnswerService.sendVerifyCode("13987654321", answer::set);
        waitUntil(() -> answer.get() != null);
        assertEquals(4, textedCode("13987654321").length());
        // The phone number is cut out of the answer first, since its own digits could contain the
        // code; for example, a code 7654 would be found inside 13987654321.
        assertFalse(answer.get().toString().replace("13987654321", "").contains(textedCode("13987654321")));
    }
}
