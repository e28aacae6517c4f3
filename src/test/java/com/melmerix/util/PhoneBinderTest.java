package com.melmerix.util;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.forum.R;
import com.melmerix.forum.activity.PostListActivity;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.melmerix.forum.ForumFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PhoneBinderTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** The code the stand-in server texted (kept by the binder to compare with what is typed). */
    private static String sentCode() throws Exception {
        Field field = PhoneBinder.class.getDeclaredField("verifyCode");
        field.setAccessible(true);
        return (String) field.get(PhoneBinder.getInstance());
    }

    @Test
    public void bindsTheNumberWhoseCodeCameBack() throws Exception {
        AVObject.clearStore();
        AVUser me = login("小红");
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
        waitUntil(cloud(() -> !dialog.findViewById(R.id.btnSmdcode).isEnabled() && sentCode().length() == 4));

        code.setText(sentCode().equals("0000") ? "1111" : "0000");
        dialog.findViewById(R.id.btnLogin).performClick();
        waitUntil(toast("验证失败，验证码错误！"));
        phone.setText("13900000000");
        code.setText(sentCode());
        dialog.findViewById(R.id.btnLogin).performClick();
        waitUntil(toast("验证失败，手机号不匹配！"));
        assertNull(AccountHelper.getPhoneNumber());

        phone.setText("13912345678");
        dialog.findViewById(R.id.btnLogin).performClick();
        waitUntil(toast("绑定成功！"));
        assertFalse(dialog.isShowing());
        assertEquals("13912345678", row("_User", me.getObjectId()).getString("mobilePhoneNumber"));
    }
}
