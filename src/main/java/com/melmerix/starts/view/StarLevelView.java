/*
 * View that draws a five-star rating strip, pink up to the current level and gray after it, and
 * can let the user set the level by touch. The level, from 0 to 5, becomes the fraction level/5 of
 * the width, which onDraw uses as the clip boundary. setLevelWithAnimation runs a Scroller from 0
 * to 100 over two seconds, and onDraw scales the pink width by that progress, while computeScroll
 * keeps requesting frames until it ends.
 */
package com.melmerix.starts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.melmerix.starts.R;

public class StarLevelView extends View {

    private Scroller scroller;

    public StarLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            postInvalidate();
        }
    }

    /**
     * Rating from 0 to 5; it can be fractional when set through setLevelWithAnimation.
     */
    private float level;
    private boolean editable = false;

    /**
     * Static, so each drawable is loaded once from the first view's resources and shared by every
     * instance.
     */
    public static BitmapDrawable pinkStar, grayStar;

    private ScoreChangeListener scoreListener;

    public static interface ScoreChangeListener {
        public void onScoreChanged(int level);
    }

    public float getLevel() {
        return level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pinkStar == null) {
            pinkStar = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star_pink);
        }
        if (grayStar == null) {
            grayStar = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.star_gray);
        }
        pinkStar.setBounds(0, 0, this.getWidth(), this.getHeight());
        grayStar.setBounds(0, 0, this.getWidth(), this.getHeight());

        canvas.save();

        // During the animation the pink edge grows with progress: width 300, level 4 and currX 50
        // give 300 * 0.8 * 0.5 = 120 px.
        if (scroller.computeScrollOffset()) {
            canvas.clipRect(0, 0, getWidth() * (level / 5) * scroller.getCurrX() / 100.0F, getHeight());
        } else {
            canvas.clipRect(0, 0, (int) (getWidth() * (level / 5)), getHeight());
        }
        pinkStar.draw(canvas);
        canvas.restore();

        canvas.save();
        // Gray starts at the same boundary, so the two parts never overlap.
        if (scroller.computeScrollOffset()) {
            canvas.clipRect(getWidth() * (level / 5) * scroller.getCurrX() / 100.0F, 0, getWidth(), getHeight());
        } else {
            canvas.clipRect((int) (getWidth() * (level / 5)), 0, getWidth(), getHeight());

        }
        grayStar.draw(canvas);
        canvas.restore();
    }

    /**
     * When editable, each down and move sets the level to the touch x rounded to the nearest star
     * and returns true so the view keeps getting the gesture; otherwise View's default handling
     * decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (editable == false) {
            ret = super.onTouchEvent(event);

        } else {
            super.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Rounds x*5/width: width 500 and x 230 give 2.3 + 0.5, truncated to 2; an x
                    // past the right edge is clamped to 5 by setLevel.
                    int num = (int) (event.getX() * 5.0F / this.getWidth() + 0.5F);
                    setLevel(num);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }

            ret = true;
        }

        return ret;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Clamps to 0..5, stores the value, notifies the listener with the clamped value and redraws
     * at once, without animation.
     */
    public void setLevel(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        this.level = level;

        if (scoreListener != null) {
            scoreListener.onScoreChanged(level);
        }
        postInvalidate();
    }

    /**
     * Clamps like setLevel but does not notify the listener; the pink part then grows from zero to
     * the new level over 2000 ms.
     */
    public void setLevelWithAnimation(float level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        this.level = level;
        scroller.startScroll(0, 0, 100, 0, 2000);
        postInvalidate();
    }

    public void setScoreChangeListener(ScoreChangeListener scoreListener) {
        this.scoreListener = scoreListener;
    }

}
