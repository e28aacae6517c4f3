/*
 * Lists answers from AnswerService.loadAnswers page by page, with pull-to-refresh and more loading
 * when the bottom is reached. Paging works as in AnswerListActivity: reload, loadPage and its
 * callback share pageIndex, reachedEnd and isLoading, and each request's captured page number lets
 * replies from before a reload be dropped. The list has no header, and tapping a row opens
 * AnswerDetailActivity with that answer and the question stored on it.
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

import com.melmerix.answer.adapter.AnswerListAdapter;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.answer.model.AnswerModel;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;

import java.util.List;

public class MyAnswerListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    // 回答列表
    private AnswerListAdapter adapter;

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

    // 空数据表示
    private View emptyView;

    // 刷新控件
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onRefresh() {
        // 重新加载数据，下拉刷新
        reload();
    }

    // 重新加载
    public void reload() {
        pageIndex = 0;
        reachedEnd = false;
        // A later page still loading is dropped when it comes back, so the reload goes out now.
        isLoading = false;
        loadPage();
    }

    // 显示空白
    public void showEmptyView() {
        if (adapter.getCount() == 0) {
            // The height keeps a 680:268 ratio to the screen width minus 40dp. On a 720px screen
            // where 40dp is 80px, (720 - 80) * 268 / 680 = 252 after integer division.
            emptyView.getLayoutParams().height = (ScreenUtil.screenWidth - DensityUtil.dp2px(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载当前页，同时，支持多次重复调用
     */
    public void loadPage() {
        // Repeated calls from onScroll are absorbed here: at most one request runs at a time, and
        // none runs once the last page has arrived.
        if (isLoading || reachedEnd) {
            return;
        }

        isLoading = true;
        // pageindex不等于0，则显示进度条
        if (pageIndex > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        final int page = pageIndex;
        // Unlike AnswerListActivity, no question id is passed and the fourth argument is true.
        AnswerService.loadAnswers(null, pageSize, page, true, new AnswerService.ListCallback() {
            @Override
            public void onLoaded(List<BaseModel> list) {
                // A reply whose page differs from the current pageIndex was requested before a
                // reload and is ignored, leaving the newer request's state untouched.
                if (page != pageIndex) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);

                pageIndex = pageIndex + 1;

                // Only a full page keeps paging. With pageSize 10, 10 items allow another request,
                // while 4 items, an empty list or null end paging until reload.
                reachedEnd = true;
                if (list != null && list.size() > 0) {
                    if (list.size() == pageSize) {
                        reachedEnd = false;
                    }
                    // pageIndex was just incremented, so 1 means page 0's reply, which replaces
                    // the whole list.
                    if (pageIndex == 1) {
                        // 第一页，则先清空
                        adapter.clear();
                    }
                    emptyView.setVisibility(View.GONE);
                    adapter.addItems(list);
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty first page replaces the old items.
                    if (pageIndex == 1) {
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
        // RESULT_OK under request code 30002 reloads from page 0 with the refresh indicator
        // switched on.
        if (requestCode == 30002 && resultCode == RESULT_OK) {
            swipeRefreshLayout.setRefreshing(true);
            reload();
        }
    }

    @Override
    public void onClick(View v) {
        // The empty view is also routed here but matches no branch, so tapping it does nothing.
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

        listView.setAdapter(adapter = new AnswerListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        backButton.setOnClickListener(this);
        emptyView.setOnClickListener(this);

        // The shared layout's ask button is hidden on this screen.
        findViewById(R.id.tvAsk).setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(true);

        // 开始加载
        loadPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent intent = new Intent(this, AnswerDetailActivity.class);
        // With no header, the position indexes the adapter directly. Every item must be an
        // AnswerModel with its question set, because the cast and ansModel.question supply the
        // detail screen's two required extras.
        AnswerModel ansModel = (AnswerModel) adapter.getModel(position);
        intent.putExtra("answer", ansModel);
        intent.putExtra("question", ansModel.question);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires whenever the last row is visible; loadPage's guards decide whether a request goes
        // out.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // 滚动到底时，加载下一页
            loadPage();
        }
    }
}
