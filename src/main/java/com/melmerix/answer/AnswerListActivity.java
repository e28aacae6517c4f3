/*
 * Lists the answers to one question under a header that shows the question, its view and reply
 * counts, its asker, and buttons to invite others and to write an answer. onCreate reads the
 * "question" parcelable, records a view, builds the header and starts paging through loadPage.
 * Pull-to-refresh, scrolling to the bottom and a RESULT_OK from WriteAnswerActivity also drive
 * loading. pageIndex, reachedEnd and isLoading are shared by reload, loadPage and its callback,
 * and each request's captured page number lets late replies from before a reload be thrown away.
 * Tapping an answer opens AnswerDetailActivity with that answer and this question.
 */
package com.melmerix.answer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.answer.adapter.AnswerListAdapter;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.melmerix.util.SharePopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AnswerListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AccountSelectListener {

    public BaseModel question;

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

    private View headerView;

    // 刷新控件
    private SwipeRefreshLayout swipeRefreshLayout;

    private RelativeLayout inviteLayout;
    private RelativeLayout answerLayout;

    /**
     * Inflated with a null parent because onCreate hands the view to ListView.addHeaderView rather
     * than attaching it here. It reads question, so it must run after question is read from the
     * extras.
     */
    private void initHeader() {
        headerView = getLayoutInflater().inflate(R.layout.answer_list_header, null);

        TextView titleView = (TextView) headerView.findViewById(R.id.content);
        TextView countView = (TextView) headerView.findViewById(R.id.viewcount);
        TextView answerView = (TextView) headerView.findViewById(R.id.reply);
        TextView invite = (TextView) headerView.findViewById(R.id.invite);
        TextView answerHer = (TextView) headerView.findViewById(R.id.answerher);

        inviteLayout = (RelativeLayout) headerView.findViewById(R.id.inviteLayout);
        answerLayout = (RelativeLayout) headerView.findViewById(R.id.answerLayout);

        Drawable inviteIcon = getResources().getDrawable(R.drawable.discuss_yaoqing);
        inviteIcon.setBounds(0, 0, DensityUtil.dp2px(25.0F), DensityUtil.dp2px(25.0F));// 设置边界
        invite.setCompoundDrawablePadding(DensityUtil.dp2px(5.0F));
        invite.setCompoundDrawables(inviteIcon, null, null, null);// 设置左图标

        Drawable answerIcon = getResources().getDrawable(R.drawable.discuss_huida);
        answerIcon.setBounds(0, 0, DensityUtil.dp2px(25.0F), DensityUtil.dp2px(25.0F));// 设置边界
        answerHer.setCompoundDrawablePadding(DensityUtil.dp2px(5.0F));
        answerHer.setCompoundDrawables(answerIcon, null, null, null);// 设置左图标

        inviteLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
        answerLayout.setBackgroundDrawable(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
        inviteLayout.setOnClickListener(this);
        answerLayout.setOnClickListener(this);

        // 显示问题
        ImageHelper.loadImagesIntoText(titleView, question.content, true, null);
        countView.setText(question.viewerCount + "人看过");
        answerView.setText(question.replyCount + "人回复");

        // 显示头像
        ImageView photo = (ImageView) headerView.findViewById(R.id.user_icon);
        TextView nameView = (TextView) headerView.findViewById(R.id.username);
        ImageLoader.getInstance().displayImage(AccountHelper.getAvatarUrl(question.user), photo, ImageDisplayOptions.defaultAvatarOptions());
        nameView.setText(AccountHelper.getNickname(question.user));
    }


    @Override
    public void onRefresh() {
        // 重新加载数据，下拉刷新
        reload();
    }


    @Override
    public void onAccountSelected(String account, int code) {
        // 回答问题
        if (code == 0) {
            Intent intent = new Intent(this, WriteAnswerActivity.class);
            intent.putExtra("question", question);
            startActivityForResult(intent, 30002);
        }
    }

    // 重新加载
    public void reload() {
        pageIndex = 0;
        // Clearing reachedEnd lets a list that had hit its last page load again; the reply for
        // page 0 then clears the adapter before adding items.
        reachedEnd = false;
        // A later page still loading is dropped when it comes back, so the reload goes out now.
        isLoading = false;
        loadPage();
    }

    // 显示空白
    public void showEmptyView() {
        // The empty view appears only when the adapter holds nothing, so an empty or failed later
        // page leaves the loaded answers in place.
        if (adapter.getCount() == 0) {
            // The height keeps a 680:268 ratio to the screen width minus 40dp. Multiplying before
            // dividing keeps integer precision: on a 1080px-wide screen where 40dp is 120px, (1080
            // - 120) * 268 / 680 = 378.
            emptyView.getLayoutParams().height = (ScreenUtil.screenWidth - DensityUtil.dp2px(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载当前页，同时，支持多次重复调用
     */
    public void loadPage() {
        // The guards make repeated calls harmless: onScroll calls this on every scroll event at
        // the bottom, yet at most one request runs at a time, and none runs after the last page.
        if (isLoading || reachedEnd) {
            return;
        }

        isLoading = true;
        // pageindex不等于0，则显示进度条
        if (pageIndex > 0) {
            // The footer spinner is for later pages; page 0 relies on the SwipeRefreshLayout
            // indicator, which onCreate, onActivityResult and pull-to-refresh switch on.
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Captured so the callback can tell whether it still answers the current request, because
        // reload can set pageIndex back to 0 while this reply is pending.
        final int page = pageIndex;
        AnswerService.loadAnswers(question.objectId, pageSize, page, false, new AnswerService.ListCallback() {
            @Override
            public void onLoaded(List<BaseModel> list) {
                // For example, page 2 is in flight when the user pulls to refresh and page 0 goes
                // out. When page 2 returns, 2 != 0, so it changes nothing, and isLoading and the
                // spinners are left to the page 0 reply.
                if (page != pageIndex) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);

                // Incremented before the checks below, so pageIndex == 1 there means this reply
                // was for page 0.
                pageIndex = pageIndex + 1;

                // A page counts as the last unless it came back full. With pageSize 10, a reply of
                // 10 items keeps loading, while 7 items or an empty or null list stops further
                // requests until reload.
                reachedEnd = true;
                if (list != null && list.size() > 0) {
                    if (list.size() == pageSize) {
                        reachedEnd = false;
                    }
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
        // A successful return from WriteAnswerActivity reloads from page 0 with the refresh
        // indicator shown.
        if (requestCode == 30002 && resultCode == RESULT_OK) {
            swipeRefreshLayout.setRefreshing(true);
            reload();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
        // 邀请好友一起回答
        else if (v == inviteLayout) {
            String title = "邀请你回答问题：" + question.content + "\r\n快来回答她吧";
            String url = "http://dwz.cn/6pD46B";
            String desc = "我正在使用女生日历";
            SharePopup.showShareDialog(listView, new int[]{1, 2, 3, 4}, url, title, desc, "http://shp.qpic.cn/ma_icon/0/icon_52505663_1502703659/96");
        }
        else if (v == answerLayout || v == emptyView) {
            // When requireLogin returns true the click stops here, and the login path continues
            // through onAccountSelected. The empty view shares this branch, so tapping it also
            // starts writing an answer.
            if (LoginGuard.requireLogin(this, this)) {
                return;
            }
            Intent intent = new Intent(this, WriteAnswerActivity.class);
            intent.putExtra("question", question);
            startActivityForResult(intent, 30002);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = getIntent().getExtras().getParcelable("question");

        AnswerService.recordQuestionView(question.objectId);

        // Must come before addHeaderView below, and before setContentView it can only use the
        // inflater, not views of the activity layout.
        initHeader();

        setContentView(R.layout.activity_question_list);

        emptyView = findViewById(R.id.empty_bg);
        backButton = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);

        // Before Android 4.4 a ListView accepted header views only before setAdapter, so the
        // header is added first.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter = new AnswerListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        backButton.setOnClickListener(this);
        emptyView.setOnClickListener(this);

        // The shared list layout's ask button is hidden; on this screen answering is reached
        // through the header instead.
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
        // The header takes list position 0, so positions are shifted by one: tapping position 3
        // opens adapter item 2.
        if (position == 0) {
            // 点击头部不处理
        } else {
            final Intent intent = new Intent(this, AnswerDetailActivity.class);
            intent.putExtra("answer", adapter.getModel(position - 1));
            intent.putExtra("question", question);
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The header counts in totalItemCount, so the sum can reach the total even with few rows;
        // loadPage's guards decide whether a request actually goes out.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // 滚动到底时，加载下一页
            loadPage();
        }
    }
}
