/*
 * showShareDialog builds one plain-text send intent and a popup. addTarget then adds one evenly
 * weighted button for each accepted code, followed by a last button with no package. Each button's
 * click starts its own copy or wrapper of the shared intent and then dismisses the popup.
 */
package com.melmerix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.forum.R;

/**
 * A popup of share targets at the bottom of the screen. A target hands the title, text and url to
 * the system's share intent: straight to its app when that app is installed, otherwise (and for
 * "更多") through the system's chooser.
 */
public class SharePopup {
    /** Target codes 1..4 (index + 1): QQ, QQ zone, WeChat friends, WeChat moments. */
    private static final String[] NAMES = {"QQ好友", "QQ空间", "微信好友", "朋友圈"};
    /**
     * The three arrays are read at the same index, so they must keep the same length and order.
     * Both WeChat entries name the same package, so both open the same app with the same text.
     */
    private static final String[] PACKAGES = {"com.tencent.mobileqq", "com.qzone", "com.tencent.mm", "com.tencent.mm"};
    private static final int[] ICONS = {R.drawable.share_qq, R.drawable.share_qzone, R.drawable.share_weixin, R.drawable.share_moments};

    /**
     * platforms: the target codes to offer, in that order; null offers all. imageUrl is not sent,
     * since the system share carries text only.
     */
    public static void showShareDialog(View anchor, int[] platforms, String url, String title, String desc, String imageUrl) {
        final Context context = anchor.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.share_popup, null);
        // Focusable is true, so the popup takes touches. With the non-null background set below, a
        // touch outside dismisses it.
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.PopdownAnimation);

        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is title, desc and url on three lines. Through string concatenation, a null
        // title or desc shows up as the word null.
        send.putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);

        LinearLayout targets = (LinearLayout) view.findViewById(R.id.targets);
        if (platforms == null) {
            // Null means all four codes, in table order.
            platforms = new int[]{1, 2, 3, 4};
        }
        for (int platform : platforms) {
            // Codes outside 1..4 are skipped silently, and a repeated code adds a repeated button.
            if (platform >= 1 && platform <= NAMES.length) {
                addTarget(context, targets, NAMES[platform - 1], ICONS[platform - 1], PACKAGES[platform - 1], send, popup);
            }
        }
        // A null package always sends this button's click to the chooser branch.
        addTarget(context, targets, "更多", R.drawable.share_more, null, send, popup);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    private static void addTarget(final Context context, LinearLayout targets, String name, int icon, final String packageName,
                                  final Intent send, final PopupWindow popup) {
        TextView target = new TextView(context);
        target.setText(name);
        target.setGravity(Gravity.CENTER);
        target.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Whether the app is installed is checked at click time, not when the popup is
                // built.
                if (packageName != null && MoneyFormatter.isAppInstalled(context, packageName)) {
                    // Copying the shared intent keeps setPackage from changing what the other
                    // buttons send.
                    intent = new Intent(send).setPackage(packageName);
                } else {
                    intent = Intent.createChooser(send, "分享到");
                }
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                popup.dismiss();
            }
        });
        // A width of 0 with weight 1 splits the row evenly among all buttons, the more button
        // included.
        targets.addView(target, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
