/*
 * Lists questions from AnswerService.loadQuestions page by page, with pull-to-refresh, more
 * loading at the bottom and an ask button leading to AskActivity. reload, loadPage and its
 * callback share the paging state as in the answer lists, and each request's page number drops
 * replies from before a reload. Asking goes through LoginGuard first, and a RESULT_OK under
 * request code 30001 from AskActivity reloads the list. Tapping a question opens
 * AnswerListActivity for it.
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

import java.util.List;

public class MyQuestionListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AccountSelectListener {

    // 问题列表
    private QuestionListAdapter adapter;

    // 每页大小
    private int pageSize = 10;

    // 当前加载页码
    private int pageIndex = 0;

    // 是否已经加载完毕全部数据
    private boolean reachedEnd = false;

    // 是否正在加载
    private boolean isLoading = false;

    // 返回按钮
    private ImageView backButton;

    // 列表视图
    private ListView listView;

    /**
     * The ask entry from the layout, handled by askClickListener rather than by onClick.
     */
    private TextView askButton;

    // 空数据表示
    private View emptyView;

    // 刷新控件
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onRefresh() {
        // 重新加载数据，下拉刷新
        reload();
    }


    @Override
    public void onAccountSelected(String account, int code) {
        // 提问
        if (code == 0) {
            Intent intent = new Intent(this, AskActivity.class);
            startActivityForResult(intent, 30001);
        }
    }

    // 重新加载
    public void reload() {
        pageIndex = 0;
        reachedEnd = false;
        // A later page still loading is dropped when it comes back, so the reload goes out now.
        isLoading = false;
        loadPage();
    }

    /**
     * Shared by the ask button and, once it has been shown, the empty view; when requireLogin
     * returns true nothing opens from here.
     */
    private ClickListener askClickListener = new ClickListener() {
        @Override
        public void onViewClick(View v) {
            if (v == askButton || v == emptyView) {
                if (LoginGuard.requireLogin(MyQuestionListActivity.this, MyQuestionListActivity.this)) {
                    return;
                }
                Intent intent = new Intent(v.getContext(), AskActivity.class);
                startActivityForResult(intent, 30001);
            }
        }
    };

    // 显示空白
    public void showEmptyView() {
        if (adapter.getCount() == 0) {
            emptyView.getLayoutParams().height = (ScreenUtil.screenWidth - DensityUtil.dp2px(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
            // The ask handler is attached only when the empty view is shown, so only an empty list
            // turns it into an ask entry.
            emptyView.setOnClickListener(askClickListener);
        }
    }

    /**
     * 加载当前页，同时，支持多次重复调用
     */
    public void loadPage() {
        // At most one request runs at a time, and none after the last page, so the frequent calls
        // from onScroll are harmless.
        if (isLoading || reachedEnd) {
            return;
        }

        isLoading = true;
        // pageindex不等于0，则显示进度条
        if (pageIndex > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Captured so the callback can spot a reply that reload has made stale by resetting
        // pageIndex to 0.
        final int page = pageIndex;
        AnswerService.loadQuestions(pageSize, page, true, new AnswerService.ListCallback() {
            @Override
            public void onLoaded(List<BaseModel> list) {
                if (page != pageIndex) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);

                pageIndex = pageIndex + 1;

                // Only a full page keeps paging. With pageSize 10, a reply of 10 questions allows
                // another request, while 3 questions, an empty list or null end paging until
                // reload.
                reachedEnd = true;
                if (list != null && list.size() > 0) {
                    if (list.size() == pageSize) {
                        reachedEnd = false;
                    }
                    // pageIndex was just incremented, so 1 means page 0's reply, which replaces
                    // the list.
                    if (pageIndex == 1) {
                        // 第一页，则先清空
                        adapter.clear();
                    }
                    emptyView.setVisibility(View.GONE);
                    adapter.addItems(list);
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty first page (not a failed one, which is null) replaces the old items.
                    if (pageIndex == 1 && list != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                    showEmptyView();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AskActivity sets RESULT_OK 500 ms after a successful save, so a posted question leads to
        // a reload from page 0 with the indicator shown.
        if (requestCode == 30001 && resultCode == RESULT_OK) {
            swipeRefreshLayout.setRefreshing(true);
            reload();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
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

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(true);

        // 开始加载
        loadPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With no header, the position indexes the adapter directly.
        final Intent intent = new Intent(this, AnswerListActivity.class);
        intent.putExtra("question", adapter.getModel(position));
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires whenever the last row is visible; loadPage's guards decide whether a request
        // actually goes out.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // 滚动到底时，加载下一页
            loadPage();
        }
    }
}
