package com.melmerix.bill.cloud;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.bill.BillMainActivity;
import com.melmerix.bill.R;
import com.melmerix.bill.module.bill.model.AccountModel;
import com.melmerix.bill.module.bill.model.BillModel;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: a clean cloud and database, logging in, running posted work. */
public class AccountTestSupport {

    /** The cloud, the current user, the local bills and books and the sync cache are emptied. */
    public static void reset() throws Exception {
        AVObject.clearStore();
        DbHelper.getDeleteBuilder(BillModel.class).delete();
        DbHelper.getDeleteBuilder(AccountModel.class).delete();
        Field billCache = CloudSession.class.getDeclaredField("billCache");
        billCache.setAccessible(true);
        ((Map<?, ?>) billCache.get(null)).clear();
    }

    /** A user logged in with QQ as the settings tab leaves it, without the dialog. */
    public static void logInCloud(String openId) {
        MoneyFormatter.setPreference("qq_openid", openId);
        CloudSession.setLoginStatus("qq");
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7776000", "qq", openId), null);
    }

    /** Taps "登录" on the settings tab and then the dialog's QQ button, and lets the login finish. */
    public static void logInWithQq(BillMainActivity activity) {
        activity.getSettingView().findViewById(R.id.login).performClick();
        idleFor(500);
        tapQq(ShadowDialog.getLatestDialog());
    }

    /** Taps the QQ button (the first of the two) of the login dialog and lets the login finish. */
    public static void tapQq(Dialog loginDialog) {
        buttons(loginDialog.getWindow().getDecorView()).get(0).performClick();
        idle();
    }

    /** Taps the WeChat button (the second) of the login dialog. */
    public static void tapWeChat(Dialog loginDialog) {
        buttons(loginDialog.getWindow().getDecorView()).get(1).performClick();
        idle();
    }

    public static BillModel writeBill(String extra, float value) {
        BillModel bill = new BillModel();
        bill.time = System.currentTimeMillis();
        bill.extra = extra;
        bill.value = value;
        bill.picIndex = 1;
        bill.name = "餐饮";
        DbHelper.create(bill);
        return bill;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
