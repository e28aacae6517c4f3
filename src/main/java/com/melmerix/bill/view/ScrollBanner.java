/*
 * A two-TextView vertical ticker. While the banner is attached to a window, a Handler runs
 * scrollRunnable at once and then every 3000 ms; each tick fills both views from the list and
 * slides one out upward while the other slides in from below. onAttachedToWindow starts the cycle
 * and onDetachedFromWindow stops it, so setList must be called before attaching. The fields list,
 * currentIndex and flipped carry state from one tick to the next.
 */
package com.melmerix.bill.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerix.bill.R;

import java.util.List;

public class ScrollBanner extends LinearLayout {

    private TextView firstTextView;//第一个TextView
    private TextView secondTextView;//第二个TextView
    /**
     * True while the second TextView is the one in view after the last tick.
     */
    private boolean flipped = false;//标识，表示当前是否翻转到第二个TextView

    private Context context;
    private List<String> list;//文本数组
    private Handler handler;//定时器Handler
    private Runnable scrollRunnable;//定时器Runnable
    private int currentIndex = 0;//当前索引
    /**
     * In pixels, since translationY is measured in pixels.
     */
    private int scrollDistance = 100;

    private int firstStartY;//第一个TextView的动画中的起始y坐标
    private int firstEndY;   //第一个TextView的动画中的结束y坐标
    private int secondStartY;//第二个TextView的动画中的起始y坐标
    private int secondEndY;   //第二个TextView的动画中的结束y坐标


    public ScrollBanner(Context c) {
        this(c, null);
        this.context=c;
    }

    public ScrollBanner(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
        this.context=c;
    }

    public ScrollBanner(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        View view = LayoutInflater.from(context).inflate(R.layout.instroduct_layout, this);//引入layout
        //初始化控件
        firstTextView = (TextView) view.findViewById(R.id.tv1);
        secondTextView = (TextView) view.findViewById(R.id.tv2);
        //设置定时器
        handler = new Handler();
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                //切换当前显示的TextView
                flipped = !flipped;
                // Wraps before the texts are set, so each tick reads currentIndex and
                // currentIndex+1 inside the list. With three items the incoming texts are item 1,
                // then item 2, then, after the reset, item 1 again. A list of fewer than two items
                // makes the read after the increment throw IndexOutOfBoundsException, and a null
                // list throws NullPointerException.
                if (currentIndex == list.size() - 1) {
                    currentIndex = 0;
                }
                // The outgoing view gets the current item and the incoming view the next one; the
                // post-increment advances the index by one per tick.
                if (flipped) {
                    firstTextView.setText(list.get(currentIndex++));
                    secondTextView.setText(list.get(currentIndex));
                } else {
                    secondTextView.setText(list.get(currentIndex++));
                    firstTextView.setText(list.get(currentIndex));
                }
                //第一个TextView的动画
                firstStartY = flipped ? 0 : scrollDistance;
                firstEndY = flipped ? -scrollDistance : 0;
                ObjectAnimator oaFirst = ObjectAnimator.ofFloat(firstTextView, "translationY", firstStartY, firstEndY).setDuration(500);
                oaFirst.start();
                //第二个TextView的动画
                secondStartY = flipped ? scrollDistance : 0;
                secondEndY = flipped ? 0 : -scrollDistance;
                ObjectAnimator oaSecond = ObjectAnimator.ofFloat(secondTextView, "translationY", secondStartY, secondEndY).setDuration(500);
                oaSecond.start();
                // Reposts itself, so the cycle keeps going until the banner leaves the window.
                handler.postDelayed(scrollRunnable, 3000);
            }
        };
    }


    /**
     * Scrolls while shown: the first tick sets the texts at once. The list must be set before.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(scrollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending tick ends the self-reposting chain; without it ticks would keep
        // running after the banner is detached.
        handler.removeCallbacks(scrollRunnable);
    }

    public List<String> getList() {
        return this.list;
    }

    /**
     * 设置内容标题数组
     *
     */
    public void setList(List<String> list) {
        // Only the reference is stored and currentIndex is not reset, so switching to a shorter
        // list can leave the index past its end on the next tick.
        this.list = list;
    }
}
