/*
 * Shows a paged list of answers fetched with AnswerService.loadReplies, using the question-list
 * layout with the ask button hidden. Paging works as in the question list. pageIndex, loading and
 * reachedEnd are shared between loadPage, reload and the load callback, at most one request is out
 * at a time, stale responses are dropped by page number, and a page shorter than pageSize ends
 * loading. Tapping an answer opens its detail screen with both the answer and its question.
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

/**
 * 未读回答列表
 */
public class UnReadAnswerListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private ImageView backButton;
    private ListView listView;
    private AnswerListAdapter adapter;
    /**
     * A response of exactly 10 items lets the next scroll to the end fetch another page.
     */
    private int pageSize = 10;
    /**
     * Next page to request. After the first response it is 1, which the callback uses to detect a
     * first page.
     */
    private int pageIndex = 0;
    private boolean reachedEnd = false;

    @Override
    public void onRefresh() {
        reload();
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
            // Sized at 268/680 of the screen width less 40 dp. With 1080 px and 40 dp = 120 px,
            // that is (1080 - 120) * 268 / 680 = 378 px.
            emptyView.getLayoutParams().height = (ScreenUtil.screenWidth - DensityUtil.dp2px(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocks a second request while one is out. reload clears it.
     */
    private boolean loading = false;

    public void loadPage() {
        if (!loading && !reachedEnd) {
            loading = true;
            // Only pages after the first show the footer indicator, since the first uses the
            // refresh spinner.
            if (pageIndex > 0) {
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }

            // Kept so the callback can ignore a response that a reload has since made stale, such
            // as page 1 returning after pageIndex went back to 0.
            final int page = pageIndex;
            AnswerService.loadReplies(pageSize, page, new AnswerService.ListCallback() {
                @Override
                public void onLoaded(List<BaseModel> data) {
                    if (page != pageIndex) {
                        return;
                    }
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    pageIndex++;
                    // The end is assumed, then cleared only for a full page. 10 of 10 items keeps
                    // paging, while 4 items stops it until a reload.
                    reachedEnd = true;

                    if (data != null && data.size() > 0) {
                        if (data.size() == pageSize) {
                            reachedEnd = false;
                        }
                        // A first page replaces whatever was listed before a reload.
                        if (pageIndex == 1) {
                            adapter.clear();
                        }
                        emptyView.setVisibility(View.GONE);
                        adapter.addItems(data);
                        adapter.notifyDataSetChanged();

                    } else {
                        // An empty first page replaces the old items.
                        if (pageIndex == 1) {
                            // Unlike the question list, a null result on the first page also
                            // clears the list here.
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // Does nothing when items remain, so a short or failed later page only
                        // ends paging.
                        showEmptyView();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from page 0, with the spinner on, when a screen started with request code 30002
        // returns RESULT_OK.
        if (requestCode == 30002 && resultCode == RESULT_OK) {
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
        listView.setAdapter(adapter = new AnswerListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        backButton.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        // The shared layout's ask button is hidden on this screen.
        findViewById(R.id.tvAsk).setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(true);
        loadPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, AnswerDetailActivity.class);
        // Items are cast to AnswerModel, so the adapter must hold only answers.
        AnswerModel answerModel = (AnswerModel) adapter.getModel(position);
        i.putExtra("answer", answerModel);
        // The answer's own question goes along under the "question" key.
        i.putExtra("question", answerModel.question);
        startActivity(i);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last item is in view, and for an empty list too. loadPage's guards
        // prevent duplicate requests.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadPage();
        }
    }
}
