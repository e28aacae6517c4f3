/*
 * Shows one forum's posts in a pull-to-refresh list under a forum header, loading further pages as
 * the user scrolls and opening either a post or the post editor. onCreate reads the forum from the
 * intent, builds the views and calls loadPosts. refresh and onScroll also call loadPosts.
 * loadPosts shares the loading, endReached and lastReplyTime fields with its result callback,
 * which keeps one request in flight and pages by the last post's updatedTime. Results from the
 * detail and editor screens return through onActivityResult, which either patches one post in
 * place or reloads from the first page.
 */
package com.melmerix.forum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.melmerix.answer.LoginGuard;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.forum.R;
import com.melmerix.forum.adapter.PostAdapter;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.forum.net.FileUtils;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.melmerix.util.PhoneBinder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class PostListActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AccountSelectListener {
    private ImageView backView;
    private TextView askView;
    private TextView titleView;
    private PostAdapter adapter;
    private View emptyView;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Read from the "forum" extra in onCreate; setupHeader and initViews dereference it, so it
     * must be set before they run.
     */
    private ForumModel forumModel;

    private int pageSize = 10;
    /**
     * Paging cursor. 0 means the first page; otherwise it holds the updatedTime of the last post
     * in the adapter, which the next request sends.
     */
    private long lastReplyTime = 0;
    /**
     * Set when a request succeeds with no posts; it blocks loadPosts until refresh clears it.
     */
    private boolean endReached = false;
    /**
     * True while a request is out, so loadPosts returns early on the many scroll callbacks that
     * fire meanwhile.
     */
    private boolean loading = false;

    //setContentView之后调用
    private void setupHeader(ListView listView){
        // The header is added before setAdapter, which older ListView releases require. It takes
        // position 0, which is why onItemClick subtracts one. The adapter is created here, so it
        // stays null until initViews has run.
        View headerView = LayoutInflater.from(PostListActivity.this).inflate(R.layout.view_postlist_header,null,false);
        ImageView forumIcon = (ImageView) headerView.findViewById(R.id.imgForumIcon);
        TextView forumName = (TextView) headerView.findViewById(R.id.tvForumName);
        TextView forumDes  = (TextView) headerView.findViewById(R.id.tvForumDes);
        ImageLoader.getInstance().displayImage(forumModel.iconUrl, forumIcon, ImageDisplayOptions.defaultAvatarOptions());
        forumName.setText(forumModel.name);
        forumDes.setText(forumModel.description);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter = new PostAdapter());
    }



    private void initViews() {
        backView = (ImageView)findViewById(R.id.imgBack);
        askView = (TextView)findViewById(R.id.tvAsk);
        titleView = (TextView)findViewById(R.id.tvTitle);
        titleView.setText(forumModel.name);
        emptyView = findViewById(R.id.empty_bg);
        listView = (ListView)
                findViewById(R.id.list);
        setupHeader(listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        refreshLayout.setOnRefreshListener(this);
        // Shows the spinner for the first page, which onCreate requests right after these views
        // are set up.
        refreshLayout.setRefreshing(true);
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        askView.setOnClickListener(this);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    private void startWritePost() {
        // The flow goes on only when showForbiddenDialog returns false. An empty phone number
        // opens the bind dialog. Otherwise the editor opens with request code 20000, and its
        // RESULT_OK leads to refresh in onActivityResult.
        if (!AccountHelper.showForbiddenDialog(PostListActivity.this)) {
            if (TextUtils.isEmpty(AccountHelper.getPhoneNumber())) {
                PhoneBinder.getInstance().showBindDialog(PostListActivity.this);
            }else {
                Intent in = new Intent(PostListActivity.this, WritePostActivity.class);
                in.putExtra("forum", forumModel);
                startActivityForResult(in, 20000);
            }
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onAccountSelected(String tag, int which) {
        // This activity is passed to LoginGuard.requireLogin as the listener, and choice 0
        // continues into the same write flow as a direct tap.
        if (which == 0) {
            startWritePost();
        }
    }

    public void refresh() {
        // Zeroing the cursor makes the next result clear the adapter, and it makes any callback
        // still holding a non-zero cursor fail its stale check.
        lastReplyTime = 0;
        endReached = false;
        // A later page still loading is dropped when it comes back, so the reload goes out now.
        loading = false;
        refreshLayout.setRefreshing(true);
        loadPosts();
    }

    public void showEmpty() {
        if (adapter.getCount() == 0) {
            // Integer math keeps a 268:680 height-to-width ratio over the screen width minus 40dp.
            // If 40dp is 120px on a 1080px-wide screen, (1080 - 120) * 268 / 680 = 378px. Only an
            // empty adapter shows this view, so an empty later page leaves the list as it is.
            emptyView.getLayoutParams().height = (ScreenUtil.screenWidth - DensityUtil.dp2px(40.0F)) * 268 / 680;
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void loadPosts() {
        if (loading || endReached) {
            return;
        }
        loading = true;
        // Later pages show the footer loading view; the first page relies on the refresh spinner
        // instead.
        if (lastReplyTime > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }
        // Captured so the callback can tell whether refresh has moved lastReplyTime since this
        // request went out.
        final long cursor = lastReplyTime;
        CloudRepository.loadForumPosts(pageSize, cursor, forumModel, new CloudRepository.ResultCallback<PostModel>() {
            @Override
            public void onResult(List<PostModel> objs, AVException e) {
                // A stale result is dropped untouched, which leaves loading and the spinners to
                // the newer request.
                if (cursor != lastReplyTime) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // A failed page is not the end: the next scroll to the bottom loads it again.
                endReached = e == null;
                if (e != null) {
                    ToastUtil.show("加载失败：" + e.getMessage());
                }
                // Returned posts clear endReached again, so the list ends only on a successful
                // empty or null page. For example, a page of 10 keeps paging; a later empty page
                // sets endReached and stops loads until refresh.
                if (objs != null && objs.size() > 0) {
                    endReached = false;
                    if (objs.size() == pageSize) {
                    }
                    // A first-page result replaces the list; later pages append to it.
                    if (lastReplyTime == 0) {
                        adapter.clear();
                    }
                    emptyView.setVisibility(View.GONE);
                    adapter.addPosts(objs);
                    // The bottom post's updatedTime becomes the cursor sent by the next loadPosts.
                    lastReplyTime = adapter.getPost(adapter.getCount() - 1).updatedTime;
                    adapter.notifyDataSetChanged();
                }else {
                    showEmpty();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 20001 is the detail screen from onItemClick. On RESULT_OK with data, the
        // returned post replaces the entry with the same objectId at that entry's position. Result
        // code 10000 reloads from the first page. Request 20000 is the post editor, and its
        // RESULT_OK also reloads.
        if (requestCode == 20001 && resultCode == RESULT_OK) {
            if (data != null) {
                PostModel post = data.getExtras().getParcelable("post");
                for (int i = 0; i < adapter.getPosts().size(); i++) {
                    if (post.objectId.equals(adapter.getPosts().get(i).objectId)) {
                        adapter.getPosts().remove(i);
                        adapter.getPosts().add(i, post);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }else if (requestCode == 20001 && resultCode == 10000) {
            refresh();
        }else if(requestCode == 20000 && resultCode == RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        }else if (v == askView) {
            if (!LoginGuard.requireLogin(PostListActivity.this, this)) {
                startWritePost();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        try {
            // Without a "forum" extra the screen closes, because the title, header and queries all
            // need it. The return leaves onCreate before any view or request is set up.
            if (getIntent().getExtras() == null || getIntent().getExtras().getParcelable("forum") == null) {
                ToastUtil.show("未找到相应板块");
                finish();
                return;
            }
            forumModel = getIntent().getExtras().getParcelable("forum");
            // Order matters here. The views need setContentView and forumModel, the listeners need
            // the view fields, and loadPosts needs the adapter and refresh layout from initViews.
            initViews();
            setListeners();
            loadPosts();

            // Each of the seven fixed forum names maps to one analytics event. The names differ,
            // so at most one event fires even though the checks are not chained with else.
            if (forumModel.name.equals("爱情来了")) {
                MobclickAgent.onEvent(this, "forum_love");
            } if (forumModel.name.equals("追星一族")) {
                MobclickAgent.onEvent(this, "forum_star");
            } if (forumModel.name.equals("生活万花筒")) {
                MobclickAgent.onEvent(this, "forum_life");
            } if (forumModel.name.equals("美肤穿搭馆")) {
                MobclickAgent.onEvent(this, "forum_beauty");
            } if (forumModel.name.equals("健康养生")) {
                MobclickAgent.onEvent(this, "forum_health");
            } if (forumModel.name.equals("电影发烧友")) {
                MobclickAgent.onEvent(this, "forum_film");
            } if (forumModel.name.equals("一起旅行")) {
                MobclickAgent.onEvent(this, "forum_travel");
            }

        } catch (NullPointerException e) {
            finish();
        }

        if (AVUser.getCurrentUser() != null) {
            // Re-fetches the signed-in user in the background; the callback ignores the result.
            AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {

                }
            });
        }

        long cacheSize = FileUtils.getFolderSize(new File(ImageHelper.picDir));
        String clean_cache_flag = MoneyFormatter.getString("clean_cache_flag");
        // 1024 * 1024 * 100 is 104,857,600 bytes. Declining stores "false", so the flag is no
        // longer empty and the prompt stops. Confirming stores nothing, so the prompt can return
        // once the folder passes the limit again.
        if (cacheSize > 1024 * 1024 * 100 && TextUtils.isEmpty(clean_cache_flag)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您有" + FileUtils.formatFileSize(cacheSize) + "缓存文件可以清理，是否现在清理？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MoneyFormatter.setPreference("clean_cache_flag", "false");
                    ToastUtil.show("您可以在设置中手动进行删除");
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PostListActivity.this.showLoading("正在删除缓存...");
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFile(ImageHelper.picDir, false);
                            PostListActivity.this.dismissLoading();
                        }
                    });
                }
            });
            builder.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so post indexes are shifted by one. The tapped title is
        // greyed, and the detail screen opens with request code 20001.
        if (position != 0) {
            Intent in = new Intent(PostListActivity.this, PostDetailActivity.class);
            in.putExtra("post", adapter.getPost(position - 1));
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
            startActivityForResult(in, 20001);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row is visible, which also holds when only the header is shown. The
        // guards in loadPosts absorb the repeated calls this fires at the bottom.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadPosts();
        }
    }
}
