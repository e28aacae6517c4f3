/*
 * Lists comments addressed to the current user, loaded in pages of ten as the list is scrolled to
 * its bottom, and opens a tapped comment in CommentDetailActivity. Each page request is keyed by
 * the timestamp of the last loaded comment, with loading and reachedEnd preventing overlapping or
 * pointless requests. Every response also records the current time as the last moment these
 * comments were viewed.
 */
package com.melmerix.forum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.forum.adapter.CommentAdapter;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.model.CommentModel;

import java.util.List;

public class CommentToMeActivity extends BaseSwipeBackActivity implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener{
	private ImageView backButton;
	private ListView listView;
	private CommentAdapter adapter;
	private void initViews(){
		backButton=(ImageView)findViewById(R.id.imgBack);
		listView=(ListView)findViewById(R.id.listView);
	}
	private void setListeners(){
		backButton.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}
	private void initList(){
		listView.setAdapter(adapter=new CommentAdapter());
		loadMessages();
	}
	
	private boolean loading=false;//判断是否正在加载
	private boolean reachedEnd=false;//是否已经加载到最后
	private long lastTime=0;//已加载的最后一条评论的时间，用于分页
	private int pageSize=10;//每页加载个数
	@Override
	public void onClick(View v) {
		if(v==backButton){
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_to_me);
		initViews();
		setListeners();
		initList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(this,CommentDetailActivity.class);
		// There is no header view here, so the list position is the adapter index directly.
		intent.putExtra("model",adapter.getComment(position));
		// The comment is passed as the "model" extra under request code 20002.
		startActivityForResult(intent, 20002);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem+visibleItemCount>=totalItemCount){
			loadMessages();
		}
	}
	public void loadMessages(){
		if(!loading&&!reachedEnd){
			loading=true;
			if(lastTime>0)
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
			CloudRepository.loadReceivedComments(pageSize, lastTime,AVUser.getCurrentUser(), new CloudRepository.ResultCallback<CommentModel>() {
				@Override
				public void onResult(List<CommentModel> data, AVException exception) {
					//记录查看评论的时间
					MoneyFormatter.setPreference("LAST_FORUM_UNREAD",""+System.currentTimeMillis());
					// The viewed time is saved on every response, including failed ones.
					loading=false;
					findViewById(R.id.loading).setVisibility(View.GONE);
					reachedEnd=exception==null;//出错时不算加载完，滑到底部时再加载
					if(exception!=null)
						ToastUtil.show("加载失败："+exception.getMessage());
					if(data!=null&&data.size()>0){
						// A full page of 10 means more may follow; a shorter page leaves
						// reachedEnd true and stops paging.
						if(data.size()==pageSize)
							reachedEnd=false;
						if(lastTime==0)
						adapter.clear();
						adapter.addComments(data);
						// The cursor moves to the timestamp of the last row in the adapter, which
						// is used as the next page's starting point.
						lastTime=adapter.getComment(adapter.getCount()-1).timestamp;
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
}
