/*
 * Shows a paged list of questions with pull-to-refresh, loads the next page when the list is
 * scrolled to its end, and lets a logged-in user open the ask screen. Paging state lives in
 * pageIndex, loading and reachedEnd, which loadPage, reload and the load callback share. loadPage
 * sends at most one request at a time, the callback drops any response whose page no longer
 * matches pageIndex, and a short page marks the end. A successful ask, reported through request
 * code 30001, reloads the list from the first page.
 */
package com.melmerix.answer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.answer.adapter.QuestionListAdapter;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.listener.ClickListener;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 问题列表
 */
public class QuestionListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AccountSelectListener {
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private ImageView backButton;
    private ListView listView;
    private TextView askButton;
    private QuestionListAdapter adapter;
    /**
     * A page of exactly this size means more may follow. Fewer items stop further loading.
     */
    private int pageSize = 10;
    /**
     * Index of the next page to request. It also counts the pages applied so far, so it is 1 after
     * the first page arrives.
     */
    private int pageIndex = 0;
    private boolean reachedEnd = false;

    /**
     * Used by both the ask button and the empty view. When requireLogin returns true, a login
     * dialog is shown instead, and AskActivity is opened later from onAccountSelected.
     */
    private ClickListener askClickListener = new ClickListener() {
        @Override
        public void onViewClick(View v) {
            if (v == askButton || v == emptyView) {
                if (!LoginGuard.requireLogin(QuestionListActivity.this, QuestionListActivity.this)) {
                    Intent i = new Intent(v.getContext(), AskActivity.class);
                    // Uses the same request code as onAccountSelected, so onActivityResult handles
                    // both paths.
                    startActivityForResult(i, 30001);
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        reload();
    }

    @Override
    public void onAccountSelected(String account, int code) {
        // Only code 0 goes on to AskActivity. Any other code stops here.
        if (code == 0) {
            Intent i = new Intent(this, AskActivity.class);
            startActivityForResult(i, 30001);
        }
    }

    public void reload() {
        pageIndex = 0;
        reachedEnd = false;
        // A later page still loading is dropped when it comes back, so the reload goes out now.
        loading = false;
        loadPage();
    }

    public void showEmptyView() {
        if (adapter.getCount() == 0) {
            // Height keeps a 680:268 ratio of the screen width minus 40 dp. For example, with a
            // 1080-pixel screen and 40 dp = 120 px, (1080 - 120) * 268 / 680 = 378 pixels.
            emptyView.getLayoutParams().height = (ScreenUtil.screenWidth - DensityUtil.dp2px(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
            // Tapping the empty view starts the same login-gated ask flow as the ask button.
            emptyView.setOnClickListener(askClickListener);
        }
    }

    /**
     * True while a request is out. Only a matching callback or reload sets it back to false.
     */
    private boolean loading = false;

    public void loadPage() {
        if (!loading && !reachedEnd) {
            loading = true;
            // The first page uses the pull-to-refresh spinner, so the footer indicator shows only
            // for later pages.
            if (pageIndex > 0) {
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }
            // The requested page is captured so the callback can tell whether a reload has reset
            // pageIndex in the meantime.
            final int page = pageIndex;
            AnswerService.loadQuestions(pageSize, page, false, new AnswerService.ListCallback() {

                @Override
                public void onLoaded(List<BaseModel> data) {
                    // For example, a page-2 response that arrives after reload set pageIndex to 0
                    // is ignored and leaves all state alone.
                    if (page != pageIndex) {
                        return;
                    }
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    pageIndex++;
                    // The end is assumed, then undone below only for a full page. With pageSize
                    // 10, a page of 10 items keeps loading on and a page of 7 stops it.
                    reachedEnd = true;

                    if (data != null && data.size() > 0) {
                        if (data.size() == pageSize) {
                            reachedEnd = false;
                        }
                        // After the increment, 1 means this was the first page, so items from
                        // before a reload are replaced instead of added to.
                        if (pageIndex == 1) {
                            adapter.clear();
                        }
                        emptyView.setVisibility(View.GONE);
                        adapter.addItems(data);
                        adapter.notifyDataSetChanged();

                    } else {
                        // An empty first page (not a failed one, which is null) replaces the old items.
                        if (pageIndex == 1 && data != null) {
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // Acts only if the adapter is still empty. A null result after earlier
                        // pages keeps the items and only ends paging.
                        showEmptyView();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the ask screen refreshes the list from page 0 with the spinner on.
        if (requestCode == 30001 && resultCode == RESULT_OK) {
            refreshLayout.setRefreshing(true);
            reload();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);
        emptyView = findViewById(R.id.empty_bg);
        backButton = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter = new QuestionListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        backButton.setOnClickListener(this);
        askButton = (TextView) findViewById(R.id.tvAsk);
        askButton.setOnClickListener(askClickListener);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        refreshLayout.setOnRefreshListener(this);
        // The first page loads at once with the spinner showing, and the load callback turns it
        // off.
        refreshLayout.setRefreshing(true);
        loadPage();
        // Records an analytics event each time the screen is created.
        MobclickAgent.onEvent(this, "forum_question");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, AnswerListActivity.class);
        // The question model at the tapped position is passed as the "question" extra.
        i.putExtra("question", adapter.getModel(position));
        startActivity(i);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last item is visible, and also for an empty list (0 + 0 >= 0). Repeated
        // calls do no harm, since loadPage checks loading and reachedEnd.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadPage();
        }
    }
}
