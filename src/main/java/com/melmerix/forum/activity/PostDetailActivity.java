/*
 * Shows one forum post passed in the launching intent under "post": a header with its forum,
 * author, title and rich content, an optional poll, and a paged comment list below the header.
 * onCreate binds the views and renders the content, then initViews and loadComments start
 * background cloud queries for the bookmark state and the first page of comments, and scrolling to
 * the end pulls further pages. Tapping an inline image opens a full-screen pager built from the
 * same spans, and closing it re-renders the content, which rebuilds the pager. Bookmarking,
 * reporting, voting and soft deletion each write cloud objects in the background and update the UI
 * from their callbacks. The comment writing and comment detail screens report back through
 * onActivityResult with request codes 20003 and 20002.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.answer.LoginGuard;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.AccountSelectListener;
import com.melmerix.base.listener.AsyncCallback;
import com.melmerix.base.listener.PageChangeListener;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.Task;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.forum.adapter.CommentAdapter;
import com.melmerix.forum.adapter.PostAdapter;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.db.ReadRecord;
import com.melmerix.forum.db.VoteRecord;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.forum.model.ReportModel;
import com.melmerix.forum.model.VoteModel;
import com.melmerix.forum.net.ImageSpanUtils;
import com.melmerix.forum.span.ClickImageSpan;
import com.melmerix.forum.span.LinkTouchMethod;
import com.melmerix.forum.view.EmojiEditText;
import com.melmerix.forum.view.MyScrollLayout;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.CurrentUserChecker;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.melmerix.util.PhoneBinder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click, list-item, account-selection and AsyncCallback listener, so a
 * single onClick tells buttons apart by comparing the clicked view against the stored fields.
 */
public class PostDetailActivity extends
		BaseSwipeBackActivity implements OnClickListener, OnItemClickListener,
		AccountSelectListener, AsyncCallback {

	/**
	 * Parcelable post from the intent; it is changed in place (content prefix rewrite, vote
	 * counts, status) and handed back to callers in result intents.
	 */
	private PostModel post;
	private ImageView backButton;
	private ImageView replyButton;
	/**
	 * Composite input bar. Its edit text is hidden in onCreate, so tapping its R.id.text child
	 * opens WriteCommentActivity instead of typing inline.
	 */
	private EmojiEditText commentInput;
	private TextView sendButton;
	/**
	 * Fixed reference line on screen. When the header avatar scrolls above it, the top bar fades
	 * in.
	 */
	private ImageView divider;

	private ListView commentList;
	private View contentHeader;
	private CommentAdapter commentAdapter;

	/**
	 * Marker set as topLayout's tag while a fade-out runs, so repeated onScroll calls don't start
	 * a second fade-out. It is cleared when the animation ends.
	 */
	private Object hideTag = new Object();

	private TextView orderText;
	private ImageView orderImage;
	/**
	 * Sort order passed to CloudRepository.loadComments: 0 is default, 1 is newest and 2 is hot,
	 * as set by showOrderMenu.
	 */
	private int orderType = 0;

	private ImageView userIcon;
	private TextView usernameText;

	private TextView titleText;
	private TextView contentText;

	private RelativeLayout topLayout;
	
	/**
	 * List offset in pixels, captured while only the header is visible. The reply button uses it
	 * to return to that exact position.
	 */
	private int scrollOffset;

	private LinearLayout voteLayout;
	private TextView deleteButton;

	private TextView reportButton;

	/**
	 * Option rows added by the not-yet-voted branch of renderVotes. voteClickListener walks this
	 * list to recolour the rows.
	 */
	private ArrayList<View> voteViews = new ArrayList<View>();

	/**
	 * Index into post.votes of the tapped option; -1 means none, and the vote button does nothing
	 * until a row has been picked.
	 */
	private int selectedVote = -1;

	/**
	 * Shared by the option rows and the vote button. The Button check separates them, because the
	 * rows are inflated layouts and are not Buttons.
	 */
	private View.OnClickListener voteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				if (selectedVote != -1) {
					final VoteModel vote = post.votes.get(selectedVote);
					// The server increment runs first; the local count and the VoteRecord change
					// only in the success callback, so a failed request leaves the poll unchanged.
					CloudRepository.incrementVote(vote, new SaveCallback() {
						@Override
						public void done(AVException e) {
							// After a successful increment, the local count is bumped and a
							// VoteRecord is stored under post.objectId, so the next render shows
							// results. The updated post is returned to the caller as the result.
							if (e == null) {
								vote.count++;
								VoteRecord voteRecord = new VoteRecord();
								voteRecord.uuid = post.objectId;
								voteRecord.index = selectedVote;
								DbHelper.create(voteRecord);
								renderVotes();
								Intent intent = new Intent();
								intent.putExtra("post", post);
								setResult(Activity.RESULT_OK, intent);
							}
						}
					});
				}
			} else {
				// The row tag holds its option index, set in renderVotes. For example, tapping the
				// third row sets selectedVote to 2, colours row 2 as chosen and resets every other
				// row to grey.
				selectedVote = (Integer) v.getTag();
				for (int i = 0; i < voteViews.size(); i++) {
					TextView text = (TextView) voteViews.get(i).findViewById(
							R.id.content);
					View view = voteViews.get(i).findViewById(R.id.choose);
					if (i == selectedVote) {
						text.setTextColor(getResources().getColor(
								R.color.title_bg_color));
						view.setBackgroundResource(R.drawable.vote_choose);
					} else {
						text.setTextColor(Color.DKGRAY);
						view.setBackgroundResource(R.drawable.vote_unchoose);
					}
				}
			}
		}
	};

	private ImageView saveButton;

	/**
	 * objectId of the current user's ForumSaveModel bookmark for this post. A null or empty value
	 * means the post is not saved; updateSaveIcon and the save button both read it.
	 */
	private String saveObjectId;

	/**
	 * The pager, its layout, the dialog and the indicator are rebuilt by showImageViewer on every
	 * renderContent call, with one page per ClickImageSpan.
	 */
	private MyScrollLayout imageScrollLayout;

	private RelativeLayout imageDialogLayout;

	private Dialog imageDialog;

	private TextView pageIndicator;

	/**
	 * Wraps the span's drawable in a full-size, centred view for one pager page.
	 */
	private ImageView createImageView(ImageSpan span) {
		ImageView view = new ImageView(this);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		view.setScaleType(ScaleType.FIT_CENTER);
		view.setImageDrawable(span.getDrawable());
		return view;
	}

	/**
	 * Returns the absolute path, or null when writing fails. fileName is appended directly, so
	 * diarySavePath must end with a separator.
	 */
	private String saveBitmap(BitmapDrawable drawable, String fileName) {
		String savePath = null;
		File file = new File(ImageSpanUtils.diarySavePath);
		if (!file.exists()) {
			// The mkdirs result is not checked. If the folder cannot be created, the IOException
			// from createNewFile or the stream leads to the null return.
			file.mkdirs();
		}
		Bitmap bitmap = drawable.getBitmap();
		File imageFile = new File(ImageSpanUtils.diarySavePath + fileName);
		try {
			imageFile.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(imageFile)) {
				// Compresses as JPEG at quality 50. Try-with-resources closes the stream even if
				// compress or flush throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
			}
			// The media scanner broadcast lets gallery apps see the new file. It is sent only
			// after the write has succeeded.
			Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			localIntent.setData(Uri.fromFile(imageFile));
			this.sendBroadcast(localIntent);
			savePath = imageFile.getAbsolutePath();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return savePath;
	}
	
	/**
	 * Builds the full-screen image dialog but does not show it: a black pager with one page per
	 * ClickImageSpan in span, plus save, back and page-indicator overlays. onImageClick in
	 * renderContent shows it. Dismissing it calls renderContent, which builds a fresh dialog
	 * again.
	 */
	private void showImageViewer(SpannableString span) {
		imageDialog = new Dialog(this, R.style.FullHeightDialog);
		imageDialog.setCanceledOnTouchOutside(true);
		imageDialogLayout = new RelativeLayout(this);
		imageScrollLayout = new MyScrollLayout(this);
		imageDialogLayout.addView(imageScrollLayout);
		imageScrollLayout.setBackgroundColor(Color.BLACK);

		// 保存按钮
		TextView saveImageTxt = new TextView(this);
		saveImageTxt.setText("保存");
		saveImageTxt.setTextColor(Color.WHITE);
		saveImageTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		int padding = DensityUtil.dp2px(10);
		saveImageTxt.setPadding(padding, padding / 3, padding, padding / 3);
		saveImageTxt.setBackgroundResource(R.drawable.bg_gray_corner_solid);
		LayoutParams saveImageTxtLayout = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		saveImageTxtLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		saveImageTxtLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		saveImageTxtLayout.setMargins(0, 0, padding * 2, padding * 2);
		imageDialogLayout.addView(saveImageTxt, saveImageTxtLayout);

		saveImageTxt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pager pages were created in span order from the displayed text, so the
				// current screen index picks the image at the same position in the TextView's
				// spans.
				SpannableString ss = (SpannableString) contentText.getText();
				ClickImageSpan[] spans = ss.getSpans(0, ss.length(),
						ClickImageSpan.class);
				ClickImageSpan clickImageSpan = spans[imageScrollLayout
						.getCurrentScreen()];
				// A millisecond timestamp names the file, so each save gets its own file name.
				String fileName = System.currentTimeMillis() + ".png";
				String path = saveBitmap(
						(BitmapDrawable) clickImageSpan.getDrawable(), fileName);
				// saveBitmap returns null after an IOException, which selects the failure toast.
				// Otherwise the absolute path is shown.
				ToastUtil.show(path == null ? "图片保存失败" : "图片已经保存至：" + path);
			}
		});

		// 返回按钮
		ImageView ivBack = new ImageView(this);
		ivBack.setImageResource(R.drawable.back);
		RelativeLayout.LayoutParams ivBackLayoutParams = new LayoutParams(
				DensityUtil.dp2px(30), DensityUtil.dp2px(30));
		ivBackLayoutParams.setMargins(2 * padding, 2 * padding, 0, 0);
		imageDialogLayout.addView(ivBack, ivBackLayoutParams);

		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});

		pageIndicator = new TextView(this);
		pageIndicator.setTextColor(Color.WHITE);
		pageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		int bp = DensityUtil.dp2px(10);
		pageIndicator.setPadding(bp, bp / 3, bp, bp / 3);
		pageIndicator.setBackgroundResource(R.drawable.bg_gray_corner_solid);
		LayoutParams pageIndicatorLayout = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pageIndicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		pageIndicatorLayout.setMargins(2 * bp, 0, 0, 2 * bp);
		imageDialogLayout.addView(pageIndicator, pageIndicatorLayout);

		imageScrollLayout.setPageListener(new PageChangeListener() {
			@Override
			public void onPageChange(int index) {
				// Shows a position that starts at 1: page index 0 of 3 reads "1/3".
				pageIndicator.setText(index + 1 + "/"
						+ imageScrollLayout.getChildCount());
			}
		});

		// Closing the viewer re-renders the content, and through showImageViewer that also
		// replaces this dialog with a new one.
		imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				renderContent();
			}
		});

		ClickImageSpan[] clickImageSpans = span.getSpans(0, span.length(),
				ClickImageSpan.class);
		// Each page is a RelativeLayout holding the image view. Tapping anywhere on it closes the
		// viewer, the same as the back icon.
		for (int i = 0; i < clickImageSpans.length; i++) {
			final ClickImageSpan clickImageSpan = clickImageSpans[i];
			final ImageView iv = createImageView(clickImageSpan);
			RelativeLayout rl = new RelativeLayout(this);
			rl.addView(iv);
			imageScrollLayout.addView(rl);
			rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					imageDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Shows the source forum bar in the header and makes it open PostListActivity for that forum.
	 * When the post or its forum is null, the bar is hidden.
	 */
	private void bindForumHeader(View contentHeader) {
		if (post != null && post.forum != null) {
			((TextView) contentHeader.findViewById(R.id.from)).setText(post.forum.name);
			((RelativeLayout) contentHeader.findViewById(R.id.top))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(PostDetailActivity.this,
									PostListActivity.class);
							intent.putExtra("forum", post.forum);
							startActivity(intent);
						}
					});
		} else {
			contentHeader.findViewById(R.id.top).setVisibility(View.GONE);
		}
	}

	/**
	 * Turns post.content into a spannable with inline images, where tapping an image opens the
	 * viewer at that index, and then rebuilds the viewer from the same spans. It runs from
	 * onCreate, after the viewer is dismissed, and from onDataChanged once the images are local.
	 */
	private void renderContent() {
		// Rewrites local: prefixes to file: in the stored content itself, so later renders and
		// result intents carry the rewritten text.
		post.content = post.content.replaceAll("local:", "file:");
		// The activity is passed as the last argument. It implements AsyncCallback, whose
		// onDataChanged can trigger another render.
		SpannableString span = ImageSpanUtils.buildImageSpans(contentText,
				post.content, new ClickImageSpan.OnImageClickListener() {
					@Override
					public void onImageClick(int index) {
						// By the time an image can be tapped, showImageViewer has already run for
						// these spans, so the pager and the indicator exist.
						imageScrollLayout.setScreen(index);
						pageIndicator.setText(imageScrollLayout
								.getCurrentScreen() + 1
								+ "/"
								+ imageScrollLayout.getChildCount());
						imageDialog.show();
						// The window attributes are changed after show so the dialog fills the
						// screen, and then the prepared layout is attached.
						WindowManager.LayoutParams params = imageDialog
								.getWindow().getAttributes();
						params.gravity = Gravity.BOTTOM;
						params.width = WindowManager.LayoutParams.FILL_PARENT;
						params.height = WindowManager.LayoutParams.FILL_PARENT;
						imageDialog.onWindowAttributesChanged(params);
						imageDialog.setContentView(imageDialogLayout);
					}
				}, this);
		contentText.setText(span);
		contentText.setMovementMethod(LinkTouchMethod.getInstance());
		// Rebuilt on each render so the pager pages match the spans now shown.
		showImageViewer(span);
	}

	/**
	 * Wires everything that depends on post: delete visibility for the author, bookmark state,
	 * poll, author info, scroll behaviour and counters. It must run after onCreate has found all
	 * the views, because it uses them directly.
	 */
	private void initViews() {
		deleteButton.setOnClickListener(this);
		if (CurrentUserChecker.isCurrentUser(post.author)) {
			deleteButton.setVisibility(View.VISIBLE);
		}
		// Asynchronous; the save icon updates when the query returns.
		loadSavedState();
		// The poll appears only when the post is flagged hasVote and has at least one option.
		if (post.hasVote && post.votes != null && post.votes.size() > 0) {
			renderVotes();
		} else {
			voteLayout.setVisibility(View.GONE);
		}

		bindUserInfo();

		commentList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Reaching the end of the list asks for the next page. loadComments returns early
				// while a request runs or after the last page, so repeated scroll events during
				// one load start only one request.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadComments();
				}
				// The offset is recorded only while the header at position 0 is the only visible
				// item.
				if (firstVisibleItem + visibleItemCount <= 1) {
					scrollOffset = getScrollOffset();
				}
				int[] userIconLocation = new int[2];
				int[] dividerLocation = new int[2];
				userIcon.getLocationOnScreen(userIconLocation);
				divider.getLocationOnScreen(dividerLocation);
				// Compares screen y positions. Once the header avatar is above the divider, the
				// top bar with the author fades in. When it is back below, the bar fades out.
				if (userIconLocation[1] < dividerLocation[1]) {
					if (topLayout.getVisibility() == View.GONE) {
						topLayout.setVisibility(View.VISIBLE);
						AlphaAnimation an = new AlphaAnimation(0, 1);
						an.setDuration(200);
						topLayout.startAnimation(an);
					}
				} else if (topLayout.getVisibility() == View.VISIBLE) {
					// A non-null tag means a fade-out is already running.
					if (topLayout.getTag() == null) {
						AlphaAnimation an = new AlphaAnimation(1, 0);
						an.setDuration(200);
						topLayout.startAnimation(an);
						topLayout.setTag(hideTag);
						an.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								topLayout.setVisibility(View.GONE);
								topLayout.setTag(null);
							}
						});
					}
				}
			}
		});

		TextView createdTimeText = ((TextView) contentHeader.findViewById(R.id.date));
		TextView viewCountText = ((TextView) contentHeader.findViewById(R.id.commentCount));
		createdTimeText.setText(PostAdapter.formatTime(post.createdTime));
		// post.status is shown as the comment count here and in the reply badge. onActivityResult
		// adds one to it when a comment is posted.
		viewCountText.setText(post.status + "");

		TextView replyCount = (TextView) commentInput
				.findViewById(R.id.replyCount);
		// A count of zero hides the reply badge.
		if (post.status == 0) {
			replyCount.setVisibility(View.GONE);
		} else {
			replyCount.setVisibility(View.VISIBLE);
			replyCount.setText(post.status + "");
		}
	}

	/**
	 * Small dialog anchored at the top right. Choosing an order resets cursorDate and noMore and
	 * reloads, so the next page replaces the list instead of being appended.
	 */
	private void showOrderMenu() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);

		View view = this.getLayoutInflater().inflate(R.layout.post_detail_order,
				null);
		dialog.setContentView(view);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.x = DensityUtil.dp2px(5);
		params.y = DensityUtil.dp2px(40);
		params.width = DensityUtil.dp2px(100);
		params.height = DensityUtil.dp2px(150);
		dialog.onWindowAttributesChanged(params);

		final TextView hotView = (TextView) view.findViewById(R.id.hot);
		final TextView newestView = (TextView) view.findViewById(R.id.neworder);
		final TextView defaultView = (TextView) view
				.findViewById(R.id.defaultOrder);

		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == hotView) {
					// Hot maps to 2, newest to 1, and the default item to 0.
					orderType = 2;
				} else if (v == newestView) {
					orderType = 1;
				} else {
					orderType = 0;
				}
				dialog.dismiss();
				cursorDate = null;
				noMore = false;
				loadComments();
			}
		};

		hotView.setOnClickListener(l);
		newestView.setOnClickListener(l);
		defaultView.setOnClickListener(l);

		dialog.show();
	}

	/**
	 * Looks up the current user's ForumSaveModel rows for this post. The first row's id becomes
	 * saveObjectId and any further rows are deleted in the background, leaving one bookmark. The
	 * icon is refreshed on every completion, errors included.
	 */
	private void loadSavedState() {
		AVQuery<AVObject> query = new AVQuery<AVObject>("ForumSaveModel");
		query.whereEqualTo("modelName", PostModel.class.getSimpleName());
		query.whereEqualTo("saveId", post.objectId);
		query.whereEqualTo("user", AVUser.getCurrentUser());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null && avObjects.size() > 0) {
					saveObjectId = avObjects.get(0).getObjectId();
					for (int i = 1; i < avObjects.size(); i++) {
						avObjects.get(i).deleteInBackground();
					}
				}
				updateSaveIcon();
			}
		});
	}

	private void updateSaveIcon() {
		// TextUtils.isEmpty treats null and an empty id alike as not saved.
		if (TextUtils.isEmpty(saveObjectId)) {
			saveButton.setImageResource(R.drawable.forum_post_not_save);
		} else {
			saveButton.setImageResource(R.drawable.forum_post_save);
		}
	}

	/**
	 * Rebuilds the poll area from scratch. If a local VoteRecord exists for this post, it shows
	 * the total, a bar and a percentage for each option, and a tick on the recorded choice.
	 * Otherwise it shows selectable rows and a vote button.
	 */
	private void renderVotes() {
		voteLayout.removeAllViews();
		voteLayout.setVisibility(View.VISIBLE);
		VoteRecord voteRecord = findVoteRecord(post.objectId);
		if (voteRecord != null) {
			// The sum of all option counts is the base for the percentages. For example, counts 3
			// and 1 give 4 voters, so the bars read 75 and 25.
			int voteCount = 0;
			for (int i = 0; i < post.votes.size(); i++) {
				voteCount += post.votes.get(i).count;
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(DensityUtil.dp2px(20), 0, 0, 0);
			TextView voteCountText = new TextView(this);
			voteCountText.setPadding(0, DensityUtil.dp2px(10), 0,
					DensityUtil.dp2px(10));
			voteCountText.setTextColor(Color.DKGRAY);
			voteCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			voteCountText.setText("共" + voteCount + "人参与投票");
			voteLayout.addView(voteCountText, params);

			for (int i = 0; i < post.votes.size(); i++) {
				View voteLayoutView = this.getLayoutInflater().inflate(
						R.layout.voted_item, null);
				LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, DensityUtil.dp2px(50));
				voteLayout.addView(voteLayoutView, contentParams);
				TextView text = (TextView) voteLayoutView
						.findViewById(R.id.content);
				text.setText(post.votes.get(i).content);
				ProgressBar bar = (ProgressBar) voteLayoutView
						.findViewById(R.id.progressBar);
				// Integer arithmetic truncates: a count of 1 out of 3 gives 100*1/3 = 33.
				bar.setProgress(100 * post.votes.get(i).count / voteCount);
				View v = voteLayoutView.findViewById(R.id.gou);
				// The tick stays visible only on the option index stored in the VoteRecord.
				if (voteRecord.index != i) {
					v.setVisibility(View.INVISIBLE);
				}
				TextView textView = (TextView) voteLayoutView
						.findViewById(R.id.percent);
				textView.setText(post.votes.get(i).count * 100 / voteCount
						+ "%");
			}
		} else {
			voteLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < post.votes.size(); i++) {
				View voteLayoutView = this.getLayoutInflater().inflate(
						R.layout.vote_item, null);
				LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, DensityUtil.dp2px(50));
				voteLayout.addView(voteLayoutView, contentParams);
				TextView text = (TextView) voteLayoutView
						.findViewById(R.id.content);
				text.setText(post.votes.get(i).content);
				voteLayoutView.setBackgroundDrawable(DrawableUtil
						.createStateDrawable(
								new ColorDrawable(Color.TRANSPARENT),
								new ColorDrawable(getResources().getColor(
										R.color.light_title_bg_color))));
				voteLayoutView.setOnClickListener(voteClickListener);
				// The tag holds the option index, which voteClickListener reads into selectedVote.
				voteLayoutView.setTag(i);
				voteViews.add(voteLayoutView);
			}
			Button button = new Button(this);
			button.setTextColor(Color.WHITE);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			button.setText("投票");
			button.setBackgroundDrawable(DrawableUtil.createStateDrawable(this,
					R.drawable.bg_pink_corner, R.drawable.bg_light_pink_corner));
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, DensityUtil.dp2px(50));
			contentParams.setMargins(DensityUtil.dp2px(20), DensityUtil.dp2px(10),
					DensityUtil.dp2px(20), DensityUtil.dp2px(10));
			voteLayout.addView(button, contentParams);
			// Same listener as the rows. Its Button branch submits selectedVote.
			button.setOnClickListener(voteClickListener);
		}
	}

	@Override
	public void onDataChanged(Task task, Object object) {
		List<String> images = ModelConverter.parseImageUrls(post.content);
		if (images != null) {
			// Re-render only once no image still points to a remote URL
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i).contains("http")) {
					return;
				}
			}
			// The re-render is posted through the application with a 100 ms delay instead of
			// running inside this callback.
			BaseApplication.postDelayed(new Runnable() {
				public void run() {
					renderContent();
				}
			}, 100L);
		}
	}

	@Override
	public void onDataError(Task task, Exception e) {
	}

	/**
	 * Records which action triggered the login check ("save", "comment" or "report"), so
	 * onAccountSelected knows whether to go on to comment writing.
	 */
	private String lastAction = "";

	@Override
	public void onAccountSelected(String username, int result) {
		if (result == 0 && !"report".equals(lastAction)) {
			if (!AccountHelper.showForbiddenDialog(this)) {
				Intent intent = new Intent();
				intent.setClass(this, WriteCommentActivity.class);
				intent.putExtra("post", post);
				startActivityForResult(intent, 20003);
			}
		}
	}

	/**
	 * Returns the first record for the post id, or null when there is none or the query throws.
	 */
	public VoteRecord findVoteRecord(String postId) {
		try {
			// Uses DbHelper's query builder for VoteRecord rows whose uuid equals postId.
			List<VoteRecord> list = DbHelper
					.getQueryBuilder(VoteRecord.class).where()
					.eq("uuid", postId).query();

			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Estimates the pixels scrolled as the first visible position times the first child's height,
	 * plus how far that child sits above the top. For example, position 2, height 100 and top -30
	 * give 230. Returns 0 when the list has no children.
	 */
	public int getScrollOffset() {
		int offset = 0;
		View v = commentList.getChildAt(0);
		if (v != null) {
			int firstVisiblePosition = commentList.getFirstVisiblePosition();
			int top = -v.getTop();
			offset = firstVisiblePosition * v.getHeight() + top;
		}
		return offset;
	}

	/**
	 * Fills the author's avatar and name in both the content header (userIcon, usernameText) and
	 * the top bar (R.id.topicon, R.id.tvTitle).
	 */
	public void bindUserInfo() {
		ImageView avatarIcon = (ImageView) findViewById(R.id.topicon);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// When post.anonymous is set, the author is hidden in both the header and the top bar.
		if (post.anonymous) {
			userIcon.setImageResource(R.drawable.default_user_icon);
			usernameText.setText("匿名");
			avatarIcon.setImageResource(R.drawable.default_user_icon);
			tvTitle.setText("匿名");
		} else {
			// Avatars load asynchronously through Universal Image Loader with the default avatar
			// options.
			ImageLoader.getInstance().displayImage(
					AccountHelper.getAvatarUrl(post.author), userIcon,
					ImageDisplayOptions.defaultAvatarOptions());
			usernameText.setText(AccountHelper.getNickname(post.author));

			ImageLoader.getInstance().displayImage(
					AccountHelper.getAvatarUrl(post.author), avatarIcon,
					ImageDisplayOptions.defaultAvatarOptions());
			tvTitle.setText(AccountHelper.getNickname(post.author));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == deleteButton) {
			// Deletion asks for confirmation, and only the positive button calls deletePost.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否删除?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePost();
				}
			});
			builder.show();
		} else if (v == saveButton) {
			lastAction = "save";
			// A true result means the user was sent to log in. Save passes no listener, while
			// comment and report pass this activity so onAccountSelected can continue.
			if (LoginGuard.requireLogin(this, null)) {
				return;
			}

			if (AccountHelper.showForbiddenDialog(this)) {
				return;
			}

			// Toggle. With no bookmark id, a ForumSaveModel row is created; with one, that row is
			// deleted. Either way the icon is refreshed in the callback, and a failure shows the
			// error message.
			if (saveObjectId == null) {
				final AVObject saveObject = new AVObject("ForumSaveModel");
				saveObject.put("modelName", PostModel.class.getSimpleName());
				saveObject.put("saveId", post.objectId);
				saveObject.put("user", AVUser.getCurrentUser());
				saveObject.saveInBackground(new SaveCallback() {
					@Override
					public void done(AVException avException) {
						if (avException == null) {
							// The objectId is read after the save succeeds, once the server has
							// assigned it.
							saveObjectId = saveObject.getObjectId();
						} else {
							ToastUtil.show("收藏失败：" + avException.getMessage());
						}
						updateSaveIcon();
					}
				});
			} else {
				AVObject saveObject = AVObject.createWithoutData(
						"ForumSaveModel", saveObjectId);
				saveObject.deleteInBackground(new DeleteCallback() {
					@Override
					public void done(AVException avException) {
						if (avException == null) {
							saveObjectId = null;
						} else {
							ToastUtil.show("取消收藏失败："
									+ avException.getMessage());
						}
						updateSaveIcon();
					}
				});
			}
		} else if (v == replyButton) {
			// A synthetic ACTION_CANCEL ends any touch or scroll in progress before the jump.
			commentList
					.dispatchTouchEvent(MotionEvent.obtain(SystemClock
							.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_CANCEL, 0, 0, 0));
			// Switches between header and comments. When scrolled past the header, it returns to
			// position 0 at the recorded scrollOffset. Otherwise it jumps to position 1, the first
			// comment.
			if (commentList.getFirstVisiblePosition() > 0) {
				commentList.setSelectionFromTop(0, -scrollOffset);
			} else {
				commentList.setSelection(1);
			}
		} else if (v == sendButton) {

		} else if (v == commentInput.findViewById(R.id.text)) {
			lastAction = "comment";
			if (LoginGuard.requireLogin(this, this)) {
				return;
			}

			if (AccountHelper.showForbiddenDialog(this)) {
				return;
			}
			// Commenting also needs a bound phone number. Without one, the bind dialog is shown
			// instead.
			if (TextUtils.isEmpty(AccountHelper.getPhoneNumber())) {
				PhoneBinder.getInstance().showBindDialog(this);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, WriteCommentActivity.class);
				intent.putExtra("post", post);
				startActivityForResult(intent, 20003);
			}
		} else if (v == orderText || v == orderImage) {
			showOrderMenu();
		} else if (v == reportButton) {
			// Recorded before the login check so onAccountSelected can tell a report apart from a
			// comment.
			lastAction = "report";
			if (LoginGuard.requireLogin(this, this)) {
				return;
			}

			// Looks for an existing report on this post by the current user before creating one.
			AVQuery<AVObject> query = new AVQuery<AVObject>(
					ReportModel.class.getSimpleName());
			query.whereEqualTo("reportId", post.objectId);
			query.whereEqualTo("reportor", AVUser.getCurrentUser());
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> reports, AVException error) {
					// If the lookup fails or returns no list, the report is created directly.
					if (error != null || reports == null) {
						final AVObject object = new AVObject("ReportModel");
						object.put("reportId", post.objectId);
						object.put(
								"postModel",
								AVObject.createWithoutData(
										PostModel.class.getSimpleName(),
										post.objectId));
						// user stores the post author as the reported account; reportor holds the
						// current user.
						object.put("user", post.author);
						object.put("reportor", AVUser.getCurrentUser());
						object.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e == null) {
									ToastUtil.show("举报成功，感谢您的参与!");
									// After the report saves, the post row is fetched, and its
									// reportCount is raised by one and saved in the background;
									// for example, 2 becomes 3.
									AVQuery<AVObject> query = new AVQuery<AVObject>(
											PostModel.class.getSimpleName());
									query.whereEqualTo("objectId", post.objectId);
									query.findInBackground(new FindCallback<AVObject>() {
										@Override
										public void done(List<AVObject> list,
												AVException error) {
											if (error == null
													&& list.size() > 0) {
												AVObject obj = list.get(0);
												obj.put(
														"reportCount",
														obj.getInt("reportCount") + 1);
												obj.saveInBackground();
											}
										}
									});
								}
							}
						});
					} else {
						// An existing report blocks another one. An empty list goes on to the same
						// creation and counter steps as above.
						if (reports.size() > 0) {
							ToastUtil.show("不能重复举报");
						} else {
							final AVObject object = new AVObject("ReportModel");
							object.put("reportId", post.objectId);
							object.put(
									"postModel",
									AVObject.createWithoutData(
											PostModel.class.getSimpleName(),
											post.objectId));
							object.put("user", post.author);
							object.put("reportor", AVUser.getCurrentUser());
							object.saveInBackground(new SaveCallback() {
								@Override
								public void done(AVException e) {
									if (e == null) {
										ToastUtil.show("举报成功，感谢您的参与!");
										AVQuery<AVObject> query = new AVQuery<AVObject>(
												PostModel.class
														.getSimpleName());
										query.whereEqualTo("objectId",
												post.objectId);
										query.findInBackground(new FindCallback<AVObject>() {
											@Override
											public void done(
													List<AVObject> list,
													AVException error) {
												if (error == null
														&& list.size() > 0) {
													AVObject obj = list.get(0);
													obj.put(
															"reportCount",
															obj.getInt("reportCount") + 1);
													obj.saveInBackground();
												}
											}
										});
									}
								}
							});
						}
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the launching intent to carry a Parcelable "post" extra.
		post = getIntent().getExtras().getParcelable("post");
		setContentView(R.layout.activity_post_detail);

		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(this);

		orderText = (TextView) findViewById(R.id.order);
		orderImage = (ImageView) findViewById(R.id.orderImg);
		orderText.setOnClickListener(this);
		orderImage.setOnClickListener(this);

		commentList = (ListView) findViewById(R.id.scrollView);
		contentHeader = this.getLayoutInflater().inflate(
				R.layout.post_detail_content_header, null);
		// The content header is list position 0, so comment i sits at position i+1. onItemClick
		// and the reply button depend on this offset.
		commentList.addHeaderView(contentHeader);

		bindForumHeader(contentHeader);

		commentList.setAdapter(commentAdapter = new CommentAdapter());
		commentList.setOnItemClickListener(this);

		userIcon = (ImageView) contentHeader.findViewById(R.id.user_icon);
		usernameText = (TextView) contentHeader.findViewById(R.id.username);
		topLayout = (RelativeLayout) findViewById(R.id.top_layout);
		divider = (ImageView) findViewById(R.id.bian);

		voteLayout = (LinearLayout) contentHeader.findViewById(R.id.voteLayout);

		titleText = (TextView) contentHeader.findViewById(R.id.title_question);
		contentText = (TextView) contentHeader.findViewById(R.id.content);

		reportButton = (TextView) contentHeader.findViewById(R.id.tvReport);
		reportButton.setOnClickListener(this);

		// The title is rendered through ImageHelper so images in it show inline.
		ImageHelper.loadImagesIntoText(titleText, post.title, true, null);
		renderContent();

		saveButton = (ImageView) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		saveButton.setVisibility(View.INVISIBLE);
		replyButton = (ImageView) findViewById(R.id.reply);
		replyButton.setOnClickListener(this);
		
		commentInput = (EmojiEditText) findViewById(R.id.edittext);
		commentInput.findViewById(R.id.text).setOnClickListener(this);
		// Inline editing is hidden, so the input bar acts as a button that opens
		// WriteCommentActivity.
		commentInput.getEditText().setVisibility(View.GONE);
		sendButton = (TextView) commentInput.findViewById(R.id.send);
		sendButton.setOnClickListener(this);
		
		deleteButton = (TextView) contentHeader.findViewById(R.id.delete);

		initViews();
		loadComments();

		// Records locally that this post was read, keyed by post.objectId.
		ReadRecord record = new ReadRecord();
		record.uuid = post.objectId;

		DbHelper.create(record);

		// Logs an analytics event for opening a post.
		MobclickAgent.onEvent(this, "post_detail");
		// Refreshes the current user from the server in the background. The callback ignores the
		// result.
		if (AVUser.getCurrentUser() != null) {
			AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
				@Override
				public void done(AVObject o, AVException e) {
				}
			});
		}
	}

	/**
	 * Soft delete: sets delete to 1 on the post row instead of removing it. On success the
	 * activity finishes with result code 10000 for the caller. On failure it shows the error and
	 * stays open.
	 */
	public void deletePost() {
		AVObject postObject = AVObject.createWithoutData(PostModel.class
				.getSimpleName(), post.objectId);
		postObject.put("delete", 1);
		postObject.saveInBackground(new SaveCallback() {
			public void done(AVException e) {
				if (e == null) {
					ToastUtil.show("删除成功");
					setResult(10000);
					finish();
				} else {
					ToastUtil.show("删除失败：" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Paging state for loadComments. loading prevents overlapping requests and noMore stops
	 * further ones. cursorDate is the createdDate of the last loaded comment, and null means the
	 * next result replaces the list.
	 */
	private boolean loading = false;
	private boolean noMore = false;
	private Date cursorDate = null;
	private int pageSize = 10;

	/**
	 * Requests pageSize comments, using the adapter's current count as the offset, together with
	 * the current order and cursor. The footer spinner is shown only for follow-up pages, when
	 * cursorDate is set.
	 */
	public void loadComments() {
		if (loading || noMore) {
			return;
		}
		loading = true;
		if (cursorDate != null) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		CloudRepository.loadComments(pageSize, commentAdapter.getCount(),
				orderType, cursorDate, post,
				new CloudRepository.ResultCallback<CommentModel>() {
					@Override
					public void onResult(
							List<CommentModel> comments, AVException e) {
						loading = false;
						findViewById(R.id.loading).setVisibility(View.GONE);
						// A successful empty page sets noMore. After an error it stays false, so a
						// later scroll retries. Any non-empty page clears it again.
						noMore = e == null;
						if (comments != null && comments.size() > 0) {
							noMore = false;
							if (cursorDate == null) {
								commentAdapter.clear();
							}
							commentAdapter.addComments(comments);
							// The cursor moves to the date of the last comment now in the adapter,
							// ready for the next page.
							cursorDate = commentAdapter.getComment(
									commentAdapter.getCount() - 1).createdDate;
							commentAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 20002 comes back from CommentDetailActivity with the deleted comment's objectId, and
		// that comment is removed from the list.
		if (requestCode == 20002 && resultCode == RESULT_OK) {
			String deletedCommentId = data.getExtras().getString("objectId");
			commentAdapter.removeComment(deletedCommentId);
			commentAdapter.notifyDataSetChanged();
		} else if (requestCode == 20003 && resultCode == RESULT_OK
				&& data != null) {
			CommentModel comment = data.getParcelableExtra("comment");
			commentAdapter.addComment(comment);
			commentList.setSelection(1);
			commentAdapter.notifyDataSetChanged();
			post.status += 1;
			TextView replyCount = (TextView) commentInput.findViewById(R.id.replyCount);
			replyCount.setVisibility(View.VISIBLE);
			replyCount.setText(post.status + "");
			((TextView) contentHeader.findViewById(R.id.commentCount)).setText(post.status
					+ "");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the content header, so comments start at 1 and map to adapter index
		// position - 1.
		if (position >= 1) {
			CommentModel comment = commentAdapter.getComment(position - 1);
			Intent intent = new Intent(this, CommentDetailActivity.class);
			intent.putExtra("model", comment);
			startActivityForResult(intent, 20002);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Passes every key-up to the emoji input first, then always to the default handling, whose
		// result is returned.
		commentInput.handleBackKey(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
}
