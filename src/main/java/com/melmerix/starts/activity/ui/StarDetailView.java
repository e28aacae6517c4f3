/*
 * Builds the detail screen from two pagers that share the chosen sign and period. The header pager
 * drives setSelectStar, the content pager drives setCurrentContent, and both end in load. Each
 * period's Page remembers which sign it holds, so load does nothing for a page that already shows
 * or is fetching the chosen sign. Otherwise load tries the day's cached answer before a background
 * fetch. Fetch results come back through BaseApplication.post and are dropped if the page has
 * moved on to another sign in the meantime.
 */
package com.melmerix.starts.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.starts.R;
import com.melmerix.starts.activity.ChooseStarActivity;
import com.melmerix.starts.api.StarsApi;
import com.melmerix.starts.model.MonthStars;
import com.melmerix.starts.model.NextWeekStars;
import com.melmerix.starts.model.TodayStars;
import com.melmerix.starts.model.TomorrowStars;
import com.melmerix.starts.model.WeekStars;
import com.melmerix.starts.model.YearStars;
import com.melmerix.starts.prefs.SpHelper;
import com.melmerix.starts.view.NoScrollViewPager;
import com.melmerix.starts.view.StarLevelView;

import java.net.URLEncoder;

/**
 * The horoscope of one sign: a header pager of the twelve signs (swipe it, or tap it to open
 * ChooseStarActivity) and one page per period (0 today, 1 tomorrow, 2 this week, 3 next week,
 * 4 this month, 5 this year). A page shows the cached answer of the day from the "Star"
 * preferences, or fetches it with StarsApi off the main thread.
 */
public class StarDetailView extends FrameLayout {

    /** Key of the chosen sign (0..11) in the "Star" preferences. */
    private static final String STAR_KEY = "STAR_SELECT_STAR";
    /** Cache-key suffixes, the same ones StarsApi writes. */
    private static final String[] SUFFIXES = {"_today", "_tomorrow", "_week", "_nextweek", "_month", "_year"};
    /**
     * Target classes for parsing cached JSON, parallel to SUFFIXES: index n is the model of period
     * n, and Page.show picks its layout from this class.
     */
    private static final Class<?>[] MODELS = {TodayStars.class, TomorrowStars.class, WeekStars.class,
            NextWeekStars.class, MonthStars.class, YearStars.class};

    /**
     * Sent with every request. A fetch captures it when it starts, so setKey affects only fetches
     * begun afterwards.
     */
    private String key = "YOUR_JUHE_KEY";
    /**
     * Index 0..11 of the chosen sign, kept equal to the header pager's position.
     */
    private int star;
    /**
     * Index 0..5 of the shown period, which is the one reloaded when the sign changes.
     */
    private int currentContent;
    /**
     * All six pages are built once and kept. The adapter only adds and removes their roots, so a
     * page keeps its loaded content after it is paged away.
     */
    private Page[] pages = new Page[SUFFIXES.length];
    private ViewPager starPager;
    private ViewPager contentPager;

    public StarDetailView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.star_detail_view, this);
        String savedStar = SpHelper.getString(context, STAR_KEY);
        // A missing or empty saved value means sign 0; a non-numeric value would make parseInt
        // throw here.
        star = TextUtils.isEmpty(savedStar) ? 0 : Integer.parseInt(savedStar);
        String savedIndex = SpHelper.getString(context, "STAR_SELECT_INDEX");
        currentContent = TextUtils.isEmpty(savedIndex) ? 0 : Integer.parseInt(savedIndex);

        starPager = (ViewPager) findViewById(R.id.starPager);
        starPager.setAdapter(new StarAdapter());
        // Set before the listener is added, so restoring the position does not call setSelectStar.
        starPager.setCurrentItem(star);
        starPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // setSelectStar moves this pager itself, and by then star already equals the
                // position, so this check keeps that move from selecting again.
                if (position != star) {
                    setSelectStar(position);
                }
            }
        });

        NoScrollViewPager pager = (NoScrollViewPager) findViewById(R.id.contentPager);
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new Page();
            // The pager takes its height from the page registered for its current position.
            pager.setObjectForPosition(pages[i].root, i);
        }
        contentPager = pager;
        contentPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same root object is added each time and is also returned as the page key
                // that isViewFromObject compares against.
                container.addView(pages[position].root);
                return pages[position].root;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        contentPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe loads the newly shown period.
                setCurrentContent(position);
            }
        });
        // Runs the first load. If the pager's listener fires inside this call, the nested call
        // loads the page, and the outer load then returns on the page's star check.
        setCurrentContent(currentContent);
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Shows the period 0..5 and loads it for the chosen sign unless it is already there. */
    public void setCurrentContent(int index) {
        currentContent = index;
        contentPager.setCurrentItem(index);
        // The pager's height follows the page that is now current, so the pager must measure
        // again.
        contentPager.requestLayout();
        load(index);
    }

    /** Makes sign 0..11 the chosen one (kept in the "Star" preferences) and reloads the shown period. */
    public void setSelectStar(int index) {
        star = index;
        SpHelper.putString(getContext(), STAR_KEY, index + "");
        // The two are already equal when the call came from the header pager's own listener.
        if (starPager.getCurrentItem() != index) {
            starPager.setCurrentItem(index);
        }
        // Only the shown period reloads. The other pages still hold the old sign and reload when
        // next shown, because their star no longer matches.
        load(currentContent);
    }

    /**
     * The encoded name is both the request parameter and part of the cache key. If encoding
     * throws, the empty string is used instead.
     */
    private String starName() {
        try {
            // StarsApi puts the name into the url as it is.
            return URLEncoder.encode(getResources().getString(ChooseStarActivity.starNames[star]), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: sign 3, period 2. If pages[2].star is already 3, load returns at once. Otherwise
     * the page is marked with 3 and the key formatDate() + name + "_week" is looked up; a cached
     * answer is parsed as WeekStars and shown. An empty or unparsable cache entry falls through to
     * a background fetch.
     */
    private void load(final int period) {
        final Page page = pages[period];
        if (page.star == star) {
            return;
        }
        // Compared in the callback: if another sign was chosen meanwhile, page.star has changed
        // and this result is dropped.
        final int loadingStar = star;
        // Marked before the fetch, so calls made while the fetch runs return early instead of
        // starting a second request.
        page.star = star;
        final String name = starName();
        // The date prefix ties the cache to the day, so the previous day's entries no longer
        // match.
        String cached = SpHelper.getString(getContext(), StarsApi.formatDate() + name + SUFFIXES[period]);
        if (!TextUtils.isEmpty(cached)) {
            try {
                page.show(JSONObject.parseObject(cached, MODELS[period]));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        page.showTip("正在加载...");
        final Context context = getContext();
        // Both are read on this thread before the background task starts.
        final String requestKey = key;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = fetch(context, period, name, requestKey);
                // Views are touched only inside the posted runnable, never on the worker thread.
                BaseApplication.post(new Runnable() {
                    @Override
                    public void run() {
                        if (page.star != loadingStar) {
                            return;
                        }
                        // fetch returns a String on failure: "-2" gives the network message, and
                        // any other string gives the general failure message.
                        if (result instanceof String) {
                            // Not loaded: the next selection tries again.
                            page.star = -1;
                            page.showTip("-2".equals(result) ? "网络不可用，请检查网络设置" : "获取运势失败");
                        } else {
                            page.show(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps the period to its StarsApi call; any period outside 0..4 gets the year.
     */
    private static Object fetch(Context context, int period, String name, String key) {
        switch (period) {
            case 0:
                return StarsApi.getToday(context, name, key);
            case 1:
                return StarsApi.getTomorrow(context, name, key);
            case 2:
                return StarsApi.getWeek(context, name, key);
            case 3:
                return StarsApi.getNextWeek(context, name, key);
            case 4:
                return StarsApi.getMonth(context, name, key);
            default:
                return StarsApi.getYear(context, name, key);
        }
    }

    private void chooseStar() {
        // Without an Activity context the tap does nothing. Otherwise the pick returns to that
        // Activity's onActivityResult with request code 20000.
        if (getContext() instanceof Activity) {
            Intent intent = new Intent(getContext(), ChooseStarActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 20000);
        }
    }

    /** One card a sign; tapping it opens the sign chooser. */
    private class StarAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // starNames and starDates are read at the same positions, so all three arrays must
            // have equal length.
            return ChooseStarActivity.starIcons.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated unattached so the container's layout params apply, then added by hand as
            // instantiateItem requires.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.star_item, container, false);
            ((ImageView) v.findViewById(R.id.img)).setBackgroundResource(ChooseStarActivity.starIcons[position]);
            ((TextView) v.findViewById(R.id.text)).setText(ChooseStarActivity.starNames[position]);
            ((TextView) v.findViewById(R.id.date)).setText(ChooseStarActivity.starDates[position]);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseStar();
                }
            });
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /** The page of one period: a tip while loading or on failure, else the model's levels and texts. */
    private class Page {
        final View root;
        final TextView tip;
        final View content;
        final TextView title;
        final LinearLayout levels;
        final LinearLayout texts;
        /** The sign shown or being fetched on this page, -1 for none. */
        int star = -1;

        Page() {
            root = LayoutInflater.from(getContext()).inflate(R.layout.star_detail_page, null);
            tip = (TextView) root.findViewById(R.id.tip);
            content = root.findViewById(R.id.content);
            title = (TextView) root.findViewById(R.id.title);
            levels = (LinearLayout) root.findViewById(R.id.levels);
            texts = (LinearLayout) root.findViewById(R.id.texts);
        }

        void showTip(String text) {
            tip.setText(text);
            tip.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        void show(Object model) {
            // Cleared first, so showing another sign on the same page does not stack the new rows
            // under the old ones.
            levels.removeAllViews();
            texts.removeAllViews();
            // The layout is chosen by the model's runtime class. A model of any other class leaves
            // both lists empty but still replaces the tip.
            if (model instanceof TodayStars) {
                TodayStars m = (TodayStars) model;
                showDay(m.name, m.datetime, m.all, m.health, m.love, m.money, m.work, m.number, m.color, m.QFriend);
                addText("今日概述", m.summary);
            } else if (model instanceof TomorrowStars) {
                TomorrowStars m = (TomorrowStars) model;
                showDay(m.name, m.datetime, m.all, m.health, m.love, m.money, m.work, m.number, m.color, m.QFriend);
                addText("明日概述", m.summary);
            } else if (model instanceof WeekStars) {
                WeekStars m = (WeekStars) model;
                showWeek(m.name, m.date, m.weekth, m.health, m.love, m.money, m.job, m.work);
            } else if (model instanceof NextWeekStars) {
                NextWeekStars m = (NextWeekStars) model;
                showWeek(m.name, m.date, m.weekth, m.health, m.love, m.money, m.job, m.work);
            } else if (model instanceof MonthStars) {
                MonthStars m = (MonthStars) model;
                title.setText(m.name + "  " + m.date);
                addText("综合运势", m.all);
                addText("健康运势", m.health);
                addText("爱情运势", m.love);
                addText("财运运势", m.money);
                addText("工作运势", m.work);
                addText("幸运魔法", m.happyMagic);
            } else if (model instanceof YearStars) {
                YearStars m = (YearStars) model;
                title.setText(m.name + "  " + m.date);
                addText("年度密码", m.mima);
                addText("事业运", m.career);
                addText("工作运", m.work);
                addText("感情运", m.love);
                addText("健康运", m.health);
                addText("财运", m.finance);
                addText("幸运石", m.luckeyStone);
                addText("未来展望", m.future);
            }
            tip.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            // The content's height has changed, and the pager sizes itself from its current page.
            contentPager.requestLayout();
        }

        private void showDay(String name, String datetime, String all, String health, String love, String money,
                             String work, int number, String color, String friend) {
            title.setText(name + "  " + datetime);
            addLevel("综合指数", all);
            addLevel("健康指数", health);
            addLevel("爱情指数", love);
            addLevel("财运指数", money);
            addLevel("工作指数", work);
            addText("幸运数字", number + "");
            addText("幸运色", color);
            addText("速配星座", friend);
        }

        private void showWeek(String name, String date, int weekth, String health, String love, String money,
                              String job, String work) {
            // The title is the name, two spaces, the date, two spaces, then the week number
            // wrapped as 第n周.
            title.setText(name + "  " + date + "  第" + weekth + "周");
            addText("健康", health);
            addText("爱情", love);
            addText("财运", money);
            addText("求职", job);
            addText("工作", work);
        }

        /** A percentage such as "80%" drawn as 0..5 stars. */
        private void addLevel(String label, String percent) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.star_level_item, levels, false);
            ((TextView) row.findViewById(R.id.label)).setText(label);
            ((TextView) row.findViewById(R.id.value)).setText(percent);
            // Example: "80%" becomes 80, and 80 / 20 = 4 stars; "100%" gives 5. Text that does not
            // parse, or null, is caught and leaves 0.
            float value = 0;
            try {
                value = Float.parseFloat(percent.replace("%", "").trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((StarLevelView) row.findViewById(R.id.level)).setLevelWithAnimation(value / 20);
            levels.addView(row);
        }

        private void addText(String label, String text) {
            // An empty or null value adds no row, so a missing field never leaves a bare label.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTextColor(getResources().getColor(R.color.star_text));
            // An 8dp top gap separates consecutive text rows.
            tv.setPadding(0, DensityUtil.dp2px(8), 0, 0);
            tv.setText(label + "：" + text);
            texts.addView(tv);
        }
    }
}
