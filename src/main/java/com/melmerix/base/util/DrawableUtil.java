/*
 * Builds StateListDrawables and ColorStateLists in which pressed and selected share one look and
 * every other state gets the normal one.
 */
package com.melmerix.base.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/** Builds backgrounds that change when pressed. */
public class DrawableUtil {
    public static Drawable createStateDrawable(Context context, int normalRes, int pressedRes) {
        return createStateDrawable(context.getResources().getDrawable(normalRes), context.getResources().getDrawable(pressedRes));
    }

    public static Drawable createStateDrawable(int normalColor, int pressedColor) {
        return createStateDrawable(new ColorDrawable(normalColor), new ColorDrawable(pressedColor));
    }

    public static Drawable createStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // The first matching state set wins, so the empty set, which matches every state, must be
        // added last or pressed would never show.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_selected}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /** Text colours: pressed (or selected) in the second colour, otherwise the first. */
    public static android.content.res.ColorStateList createTextColorList(int normalColor, int pressedColor) {
        // Same first-match rule as above: the empty state set and its normal colour stay last.
        return new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
                new int[]{pressedColor, pressedColor, normalColor});
    }
}
