/*
 * Shows one forum comment as a list header, with its replies paged in below, and lets the user
 * reply to it or delete it. onCreate reads the comment from the launching intent before any view
 * is built, because initViews, bindHeader and updateTitle all read it. Replies load in pages of
 * ten through loadComments, keyed by the timestamp of the last loaded reply and triggered again
 * when the list is scrolled to its bottom. Sending a reply needs a logged-in user with a bound
 * phone number; on success the reply is appended to the adapter locally. Deleting a comment
 * returns its id to the caller as the activity result.
 */
package com.melmerix.forum.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.listener.AsyncCallback;
import com.melmerix.base.util.Task;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.answer.LoginGuard;
import com.melmerix.forum.R;
import com.melmerix.forum.adapter.CommentAdapter;
import com.melmerix.forum.adapter.PostAdapter;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.view.EmojiEditText;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.CurrentUserChecker;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.melmerix.util.PhoneBinder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener,AccountSelectListener, AsyncCallback {
	private TextView titleView;
	private ImageView backButton;
	private ListView listView;
	private View headerView;
	private CommentAdapter adapter;
	private EmojiEditText inputEditText;
	private TextView contentText;
	private TextView commentCountView;
	private CommentModel comment;
	private TextView sendButton;
	/**
	 * An anonymous author gets the default icon and a blank name; otherwise the avatar loads
	 * asynchronously through ImageLoader and the nickname is read from the user.
	 */
	public static void showUser(ImageView iconView,TextView nameView,boolean isAnonymous,AVUser user){
		if(isAnonymous){
			iconView.setImageResource(R.drawable.default_user_icon);
			nameView.setText("");
		}else{
			ImageLoader.getInstance().displayImage(AccountHelper.getAvatarUrl(user), iconView, ImageDisplayOptions.defaultAvatarOptions());
			nameView.setText(AccountHelper.getNickname(user));
		}
	}
	private void initViews(){
		titleView=(TextView)findViewById(R.id.tvTitle);
		backButton=(ImageView)findViewById(R.id.imgBack);
		listView=(ListView)findViewById(R.id.listView);
		inputEditText=(EmojiEditText)findViewById(R.id.edittext);
		inputEditText.setIsComment(true);//这里就是用来判断是否是帖子评论的
		sendButton=(TextView)inputEditText.findViewById(R.id.send);
		// The header reuses the row layout of the adapter. Its author is hidden only when that
		// author is also the post's author and the post is anonymous. A null author is shown as
		// non-anonymous.
		headerView=getLayoutInflater().inflate(R.layout.comment_detail_adapter,null);
		
		headerView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		//列表头部显示当前这条评论，即评论详情的第一行
		showUser((ImageView)headerView.findViewById(R.id.icon), (TextView)headerView.findViewById(R.id.name),comment.author!=null&&comment.author.getObjectId().equals(comment.post.author.getObjectId())&&comment.post.anonymous,comment.author);
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter=new CommentAdapter());
		bindHeader();
		
		((TextView)headerView.findViewById(R.id.date)).setText(PostAdapter.formatTime(comment.timestamp));
		contentText=(TextView)headerView.findViewById(R.id.text);
		contentText.setVisibility(View.VISIBLE);
		// With no replies the network request is skipped entirely, so the list stays empty.
		if(comment.replyCount==0){
			contentText.setText("");
		}else{
			contentText.setText("");
			loadComments();
		}
		commentCountView=(TextView)headerView.findViewById(R.id.commentCount);
		// Only the comment's own author gets the click listener, so the delete dialog in onClick
		// can open only for them.
		if(CurrentUserChecker.isCurrentUser(comment.author)){
			commentCountView.setText("");
			commentCountView.setOnClickListener(this);
		}else{
			commentCountView.setText("");
		}
	}
	/**
	 * Renders the comment's rich content with its images. It runs once from initViews and again
	 * from onDataChanged once the images are ready.
	 */
	private void bindHeader(){
		//获取到富文本，并进行展示
		TextView view=(TextView)headerView.findViewById(R.id.comment);
		ImageHelper.loadImagesIntoText(view, comment.content, true, this);
	}
	private void setListeners(){
		backButton.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		sendButton.setOnClickListener(this);
	}
	private void updateTitle(){
		titleView.setText(comment.replyCount+"");
	}
	@Override
	public void onDataError(Task task, Exception ex) {
		
	}
	/**
	 * Called when image loading finishes. It returns early if any image URL still contains "http",
	 * and re-renders the header on the UI thread only when every URL is local. A null URL list
	 * causes no re-render.
	 */
	@Override
	public void onDataChanged(Task task, Object data) {
		//评论中的图片地址都不再是网络地址时，重新展示评论内容
		List<String> imageUrls=ModelConverter.parseImageUrls(comment.content);
		if(imageUrls!=null){
			for(int i=0;i<imageUrls.size();i++){
				if(imageUrls.get(i).contains("http")){
					return;
				}
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					bindHeader();
				}
			});
		}		
	}
	
	@Override
	public void onAccountSelected(String clue, int resultCode) {
		// Result code 0 from account selection re-sends the pending reply by simulating a
		// send-button click.
		if(resultCode==0){
			sendButton.callOnClick();
		}
	}
	public void deleteComment(){
		// Deletes softly: it builds a reference to the existing record by id and sets its "delete"
		// field to 1, instead of removing the record.
		AVObject obj=AVObject.createWithoutData(CommentModel.class.getSimpleName(), comment.commentId);
		obj.put("delete", 1);
		obj.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(AVException e) {
				if(e==null){
					ToastUtil.show("");
					Intent data=new Intent();//将删除的这条评论id返回到上一页面
					data.putExtra("objectId", comment.commentId);
					// RESULT_OK with the id lets the previous screen drop this comment from its
					// own list.
					setResult(RESULT_OK,data);
					finish();
				}else{
					ToastUtil.show(""+e.getMessage());
				}
			}
		});
	}
	/**
	 * Pagination state shared by loadComments and onScroll. loading blocks overlapping requests,
	 * reachedEnd stops further requests, and lastTime is the timestamp cursor, with 0 meaning the
	 * first page.
	 */
	private boolean loading=false;
	private boolean reachedEnd=false;
	private long lastTime=0;
	private int pageSize=10;
	public void loadComments(){
		if(!loading&&!reachedEnd){
			loading=true;
			// The footer spinner appears only for later pages, not for the initial load.
			if(lastTime>0)
				findViewById(R.id.loading).setVisibility(View.VISIBLE);
			CloudRepository.loadCommentReplies(pageSize, lastTime,comment, new CloudRepository.ResultCallback<CommentModel>() {
				@Override
				public void onResult(List<CommentModel> data, AVException e) {
					loading=false;
					findViewById(R.id.loading).setVisibility(View.GONE);
					// Success marks the end unless a full page came back. A page of 10 keeps
					// paging open, while 4 ends it. An error leaves reachedEnd false, so the next
					// scroll to the bottom retries.
					reachedEnd=e==null;
					if(data!=null&&data.size()>0){
						if(data.size()==pageSize)
							reachedEnd=false;
						// A cursor of 0 means this is the first page, so any existing rows are
						// replaced rather than appended to.
						if(lastTime==0)
							adapter.clear();
						adapter.addComments(data);
						// The next request starts after the last row now in the adapter.
						lastTime=adapter.getComment(adapter.getCount()-1).timestamp;
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	@Override
	public void onClick(View v) {
		if(v==backButton){
			finish();
		}else if(v==commentCountView){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("是否删除评论?");
			builder.setNegativeButton("", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteComment();
				}
			});
			builder.show();
		}else if(v==sendButton){
			//需要登录后才能发送
			if(!LoginGuard.requireLogin(this,this)){
				// Reached only when requireLogin returns false. This activity is passed as its
				// listener, so a later successful account selection re-enters via
				// onAccountSelected. A user without a phone number is sent to the binding dialog
				// instead.
				if(TextUtils.isEmpty(AccountHelper.getPhoneNumber())){
					PhoneBinder.getInstance().showBindDialog(this);
					return;
				}
				final CommentModel reply;
				if(inputEditText.getTag()!=null){//有回复对象时回复该评论，否则回复当前评论
					reply=(CommentModel)inputEditText.getTag();					
				}else{
					reply=comment;					
				}
				CommentModel newComment=new CommentModel();
				newComment.anonymous=false;
				// The reply text is prefixed with the nickname of the person being answered,
				// followed by a colon.
				newComment.content=""+AccountHelper.getNickname(reply.author)+":"+inputEditText.getText().toString().trim();
				newComment.author=AVUser.getCurrentUser();
				// The post's author stays anonymous in replies when the post itself is anonymous.
				if(newComment.author.getObjectId().equals(comment.post.author.getObjectId())&&comment.post.anonymous){
					newComment.anonymous=true;
				}
				newComment.replyTo=reply.author;
				newComment.timestamp=System.currentTimeMillis();
				newComment.replyModel="CommentModel";
				// replyId always points at the header comment, even when replyTo is a nested
				// reply's author, so every reply stays grouped under this comment.
				newComment.replyId=comment.commentId;
				newComment.post=comment.post;
				CloudRepository.saveComment(newComment, new SaveCallback() {
					
					@Override
					public void done(AVException e) {
						if(e==null){
							ToastUtil.show("");
							// The new reply is appended at the end without reloading, so the
							// lastTime cursor is not changed.
							adapter.addComment(newComment);
							adapter.notifyDataSetChanged();
							contentText.setText("");
							// Closes the editor as if Back was pressed, then clears the typed
							// text.
							inputEditText.handleBackKey(KeyEvent.KEYCODE_BACK, null);
							inputEditText.setText("");
						}else{
							ToastUtil.show(""+e.getMessage());
						}
					}
				});
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede initViews, which dereferences comment and comment.post.
		comment=getIntent().getExtras().getParcelable("model");
		setContentView(R.layout.activity_comment_detail);
		initViews();
		setListeners();
		updateTitle();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		CommentModel reply;
		// Row 0 is the header view, so the adapter indexes are shifted by one.
		if(position==0){//如果点击的是第一行，表明针对这条评论进行回复
			reply=comment;
		}else{//点击的不是第一行，说明是对评论的评论
			reply=adapter.getComment(position-1);
		}
		String name=AccountHelper.getNickname(reply.author);
		inputEditText.setTag(reply);
		inputEditText.showEditor();
		inputEditText.getEditText().setHint(""+name);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires whenever the last row is visible; the loading and reachedEnd flags keep repeated
		// calls from issuing duplicate requests.
		if(firstVisibleItem+visibleItemCount>=totalItemCount){
			loadComments();
		}
	}
}
