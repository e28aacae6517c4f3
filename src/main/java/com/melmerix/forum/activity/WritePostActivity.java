/*
 * Lets a user compose a post for the board passed in the launching intent, with inline images and
 * an optional vote of two to five options. A saved draft is read back when the screen opens, and
 * leaving offers to save or clear it. Submitting checks the title, the content and the vote
 * options, filters sensitive words, and sends the title and the image-stripped content to a remote
 * text check on a worker thread. The result comes back on the UI thread as a confirm dialog, which
 * saves the post through CloudRepository. The fields imageList, votes and contentText carry data
 * between these steps.
 */
package com.melmerix.forum.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.sensitive.SensitiveWordFilter;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.forum.R;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.forum.model.VoteModel;
import com.melmerix.forum.net.HttpUtils;
import com.melmerix.forum.net.ImageSpanUtils;
import com.melmerix.bill.module.bill.adapter.BillAdapter;
import com.melmerix.util.ImageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WritePostActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private ImageView backImage;

	private EditText titleInput;
	private EditText contentInput;
	private CheckBox anonymousCheckBox;

	private RelativeLayout emojiButtonLayout;
	private RelativeLayout imageButtonLayout;
	private RelativeLayout voteButtonLayout;

	/**
	 * Container shown or hidden by the vote button; collectVotes treats a hidden container as "no
	 * vote".
	 */
	private RelativeLayout voteLayout;// vote layout
	/**
	 * Holds the option rows followed by one trailing "add option" TextView, so the option count is
	 * always getChildCount() minus one once the vote is set up.
	 */
	private LinearLayout innerVoteLayout;// vote layout
	private TextView askText;// 提问 btn
	private TextView addVoteText;// 添加选项 btn
	private ForumModel forum;// 该帖子所在的板块
	/**
	 * Rebuilt by collectVotes on every submit and handed directly to the saved PostModel.
	 */
	public ArrayList<VoteModel> votes = new ArrayList<VoteModel>();// 投票选项
	/**
	 * Shared by every option row's close icon and by the add-option text. Any view whose id is not
	 * R.id.close therefore adds a row.
	 */
	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.close) {
				// Three children means two options plus the add text, so removal is refused to
				// keep at least two options.
				if (innerVoteLayout.getChildCount() <= 3) {
					ToastUtil.show("至少需要两个选项哦~");
				} else {
					// Each row's tag is its own close icon (set in addVoteItem), so looking up the
					// clicked icon as a tag finds the row that owns it.
					innerVoteLayout.removeView(innerVoteLayout.findViewWithTag(v));
					// Removing a row drops the count below the limit, so the add text hidden at
					// the limit is shown again.
					addVoteText.setVisibility(View.VISIBLE);
				}
			} else {
				addVoteItem();
			}
		}
	};

	/**
	 * Holds the image markup strings inserted into the content; it may become null after
	 * restoreDraft, and later uses check for that.
	 */
	private List<String> imageList = new ArrayList<String>();
	/**
	 * Assigned on the UI thread before the worker starts and then read by the worker's request, so
	 * it holds the content with image markup removed.
	 */
	private String contentText = "";

	private void initViews() {

		backImage = (ImageView) findViewById(R.id.imgBack);

		emojiButtonLayout = (RelativeLayout) this.findViewById(R.id.layout1);
		// The emoji button is hidden right away, even though it still gets a background and a
		// listener below.
		emojiButtonLayout.setVisibility(View.GONE);
		imageButtonLayout = (RelativeLayout) this.findViewById(R.id.layout2);
		voteButtonLayout = (RelativeLayout) this.findViewById(R.id.layout3);

		emojiButtonLayout.setBackground(DrawableUtil.createStateDrawable(
				new ColorDrawable(0xFFffffff), new ColorDrawable(0xFFe0e0e0)));
		imageButtonLayout.setBackground(DrawableUtil.createStateDrawable(
				new ColorDrawable(0xFFffffff), new ColorDrawable(0xFFe0e0e0)));
		voteButtonLayout.setBackground(DrawableUtil.createStateDrawable(
				new ColorDrawable(0xFFffffff), new ColorDrawable(0xFFe0e0e0)));

		// vote layout
		voteLayout = (RelativeLayout) findViewById(R.id.voteLayout);
		innerVoteLayout = (LinearLayout) findViewById(R.id.innerLayoutVote);
		askText = (TextView) findViewById(R.id.tvAsk);
		askText.setTextColor(DrawableUtil.createTextColorList(0xffffffff,
				0xFFe0e0e0));

		anonymousCheckBox = (CheckBox) findViewById(R.id.cbAnonymous);

		titleInput = (EditText) findViewById(R.id.etName);
		contentInput = (EditText) findViewById(R.id.etContent);

		ImageView icon = (ImageView) findViewById(R.id.imgEmoji);
		Drawable iconDrawable = getResources().getDrawable(R.drawable.write_post_emoji);
		// mutate() gives this view its own drawable state, so the dark-grey tint does not carry
		// over to other users of the same resource.
		icon.setImageDrawable(BillAdapter.tintDrawable(iconDrawable.mutate(), ColorStateList.valueOf(Color.DKGRAY)));
		icon = (ImageView) findViewById(R.id.imgPic);
		iconDrawable = getResources().getDrawable(R.drawable.write_post_pic);
		icon.setImageDrawable(BillAdapter.tintDrawable(iconDrawable.mutate(), ColorStateList.valueOf(Color.DKGRAY)));
		icon = (ImageView) findViewById(R.id.imgVote);
		iconDrawable = getResources().getDrawable(R.drawable.write_post_vote);
		icon.setImageDrawable(BillAdapter.tintDrawable(iconDrawable.mutate(), ColorStateList.valueOf(Color.DKGRAY)));
	}

	private void restoreDraft() {
		titleInput.setLongClickable(false);
		titleInput.setTextIsSelectable(false);
		// Keys match those written by showLeaveDialog and cleared after a successful post.
		String title = MoneyFormatter.getString("WRITE_POST_LAST_TITLE");
		if (title != null) {
			titleInput.setText(title);
		}
		String content = MoneyFormatter.getString("WRITE_POST_LAST_CONTENT");
		if (content != null) {
			// The saved content still contains the img markup text, so ImageHelper is used to turn
			// it back into displayed images.
			ImageHelper.loadImagesIntoText(contentInput, content, true, null);
		}
		// Replaces the field outright, so a cleared draft (stored as null) leaves imageList null
		// until an image is added.
		imageList = MoneyFormatter.getPreference("WRITE_POST_LAST_IMAGE", List.class);
	}

	private void bindClickListeners() {
		emojiButtonLayout.setOnClickListener(this);
		imageButtonLayout.setOnClickListener(this);
		voteButtonLayout.setOnClickListener(this);
		askText.setOnClickListener(this);
		backImage.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_post);
		// A board is required; without one the screen closes before any view is looked up, so
		// nothing below may run.
		if (getIntent().getExtras() == null || getIntent().getExtras().getParcelable("forum") == null) {
			ToastUtil.show("未找到相应板块");
			finish();
			return;
		} else {
			forum = getIntent().getExtras().getParcelable("forum");
		}
		initViews();
		restoreDraft();
		bindClickListeners();
	}

	private void showLeaveDialog() {
		// With nothing typed, the screen closes at once and any stored draft is left untouched.
		if (TextUtils.isEmpty(titleInput.getText().toString()) && TextUtils.isEmpty(contentInput.getText().toString())) {
			finish();
			return;
		}
		final Dialog dialog = new Dialog(WritePostActivity.this, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		View popV = getLayoutInflater().inflate(R.layout.pop_leave_save_layout, null);
		dialog.setContentView(popV);

		TextView tv = (TextView) popV.findViewById(R.id.save);
		tv.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(0xFFffffff), new ColorDrawable(0xFFe0e0e0)));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editable.toString keeps the img markup text but not the spans, which is why
				// restoreDraft has to reload the images.
				MoneyFormatter.setPreference("WRITE_POST_LAST_TITLE", titleInput.getText().toString());
				MoneyFormatter.setPreference("WRITE_POST_LAST_CONTENT", contentInput.getText().toString());
				MoneyFormatter.setPreference("WRITE_POST_LAST_IMAGE", imageList);
				finish();
			}
		});
		tv = (TextView) popV.findViewById(R.id.dontsave);
		tv.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(0xFFffffff), new ColorDrawable(0xFFe0e0e0)));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discarding writes empty strings and a null image list, the same state a
				// successful post leaves behind.
				MoneyFormatter.setPreference("WRITE_POST_LAST_TITLE", "");
				MoneyFormatter.setPreference("WRITE_POST_LAST_CONTENT", "");
				MoneyFormatter.setPreference("WRITE_POST_LAST_IMAGE", (Object) null);
				finish();
			}
		});
		tv = (TextView) popV.findViewById(R.id.cancel);
		tv.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(0xFFffffff), new ColorDrawable(0xFFe0e0e0)));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = ScreenUtil.screenWidth;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		window.setWindowAnimations(R.style.PopupAnimation);
		// The dialog is shown 200 ms later and skipped if the activity is finishing by then.
		BaseApplication.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					dialog.show();
			}
		}, 200);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the leave dialog instead of super.onKeyDown, so leaving always passes
		// through the save/discard choice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showLeaveDialog();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	private void addVoteItem() {
		View addVtemV = getLayoutInflater().inflate(R.layout.write_post_vote_item, null);
		ImageView iv = (ImageView) addVtemV.findViewById(R.id.close);
		Drawable close = getResources().getDrawable(R.drawable.close_xx);
		close = BillAdapter.tintDrawable(close.mutate(), ColorStateList.valueOf(0xFFe0e0e0));
		iv.setImageDrawable(close);
		iv.setOnClickListener(optionClickListener);
		((EditText) addVtemV.findViewById(R.id.edit)).setHint("选项");
		// Inserting at childCount - 1 keeps the add text last. On the very first call the layout
		// is empty, the index is -1, and the row is appended.
		innerVoteLayout.addView(addVtemV, innerVoteLayout.getChildCount() - 1);
		addVtemV.setTag(iv);

		// The limit check runs after the insert. Six children means five options plus the add
		// text; for example, adding a fifth option hides the add text.
		if (innerVoteLayout.getChildCount() >= 6) {
			addVoteText.setVisibility(View.GONE);
			ToastUtil.show("选项数量已达上限");
		}
	}

	public boolean collectVotes() {
		// The list is cleared first, so a hidden vote container submits an empty list and the post
		// gets hasVote false.
		votes.clear();
		if (voteLayout.getVisibility() == View.GONE) {
			return true;
		}
		// The last child is skipped because it is the add text, not an option row.
		for (int i = 0; i < innerVoteLayout.getChildCount() - 1; i++) {
			VoteModel v = new VoteModel();
			v.content = ((EditText) innerVoteLayout.getChildAt(i).findViewById(R.id.edit)).getText().toString();
			// The first blank or whitespace-only option stops collection and makes the whole
			// submit fail.
			if (TextUtils.isEmpty(v.content.trim())) {
				return false;
			}
			votes.add(v);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// For these request codes, the picked image URI comes from the result intent and is
			// passed on to cropping.
			case 0:
			case 3:
				if (resultCode == Activity.RESULT_CANCELED)
					return;
				ImageHelper.cropImage(this, data.getData());
				break;
			case 1:
				if (resultCode == Activity.RESULT_CANCELED)
					return;
				// This branch crops the URI ImageHelper kept before the camera was started, since
				// the result intent is not read here.
				ImageHelper.cropImage(this, ImageHelper.cameraUri);
				break;
			// Result of the crop step: the bitmap is read from ImageHelper.cropUri and saved to a
			// file, and any failure aborts with a toast.
			case 2:
				if (resultCode == Activity.RESULT_OK) {// 成功获取图片
					// 将保存在本地的图片取出
					Bitmap photo = null;
					try {
						photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), ImageHelper.cropUri);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.show("错误：" + e.getMessage());
						return;
					}
					String path = ImageHelper.saveBitmap(photo);
					if (path == null) {
						ToastUtil.show("图片保存失败");
						return;
					}
					// 保存成功

					ImageSpan span = ImageSpanUtils.loadImageSpan(this, path);
					// The inserted text is the img markup itself, with an ImageSpan over its whole
					// length, so the editor shows the picture while toString() still yields the
					// markup.
					SpannableString spannableString = new SpannableString("<img src=\"file://" + path + "\"/>");
					spannableString.setSpan(span, 0, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 在光标所在处插入图片
					Editable edit = contentInput.getEditableText();
					int point = contentInput.getSelectionStart();
					// A cursor inside the text inserts there. A cursor at the very end (equal to
					// length) or -1 falls through to append.
					if (point >= 0 && point < edit.length()) {
						edit.insert(point, spannableString);
					} else {
						edit.append(spannableString);
					}
					// 在图片后添加换行符
					point = edit.getSpanEnd(span);
					edit.insert(point, "\n");
					if (imageList == null)
						imageList = new ArrayList<>();
					// The markup string is recorded so the submit step can strip it from the text
					// sent for checking.
					imageList.add(spannableString.toString());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backImage) {
			showLeaveDialog();
		} else if (v == voteButtonLayout) {
			// The button toggles the container; option rows already typed stay in place while it
			// is hidden.
			if (voteLayout.getVisibility() == View.GONE) {
				voteLayout.setVisibility(View.VISIBLE);
			} else {
				voteLayout.setVisibility(View.GONE);
			}

			// Rows are created only while the layout has fewer than two children, which in
			// practice is the first open; the add text is added after those rows and stays last.
			if (innerVoteLayout.getChildCount() < 2) {
				int missing = 2 - innerVoteLayout.getChildCount();
				for (int i = 0; i < missing; i++) {
					addVoteItem();
				}
				addVoteText = new TextView(this);
				addVoteText.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(0xFFF5F5F5), new ColorDrawable(0xFFe0e0e0)));
				addVoteText.setGravity(Gravity.CENTER);
				addVoteText.setText("+ 添加选项");
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(50.0F));
				innerVoteLayout.addView(addVoteText, p);
				addVoteText.setOnClickListener(optionClickListener);
			}
		} else if (v == imageButtonLayout) {
			ImageHelper.showPickImageDialog(this);
		} else if (v == askText) {
			if (TextUtils.isEmpty(titleInput.getText().toString())) {
				ToastUtil.show("写个标题吧");
				return;
			}
			// Length is measured after trimming, so for example nine letters plus spaces is
			// rejected. Image markup counts toward the length.
			if (TextUtils.isEmpty(contentInput.getText().toString()) || contentInput.getText().toString().trim().length() < 10) {
				ToastUtil.show("字数太少了，再写点内容吧");
				return;
			}
			if (!collectVotes()) {
				ToastUtil.show("投票选项还没有完善哦~");
				return;
			}

			// Captured at click time; the posting-interval check later compares this value, not
			// the time of confirmation.
			final long startTime = System.currentTimeMillis();

			contentText = SensitiveWordFilter.filter(contentInput.getText().toString());
			final String filteredContent = contentText;
			final String filteredTitle = SensitiveWordFilter.filter(titleInput.getText().toString());

			// Each recorded image markup string is removed from the filtered content, so only text
			// is sent for the check.
			if (imageList != null && imageList.size() > 0) {
				for (String s : imageList) {
					contentText = contentText.replace(s, "");
				}
			}

			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					HashMap<String, String> querys = new HashMap<String, String>();
					try {
						JSONObject requestJsonObject = new JSONObject();
						requestJsonObject.put("accessKey", "YOUR_ACCESS_KEY");

						requestJsonObject.put("type", "FORUM");

						JSONObject dataJsonObject = new JSONObject();
						// Title and stripped content are joined with no separator into one text
						// for checking.
						dataJsonObject.put("text", filteredTitle + contentText);
						dataJsonObject.put("tokenId", AVUser.getCurrentUser().getObjectId());

						requestJsonObject.put("data", dataJsonObject);

						// Status, header and query maps are empty; any exception here or in
						// parsing lands in the catch below.
						HttpResponse result = HttpUtils.post("https://api-sh.fengkongcloud.com", "/v2/saas/anti_fraud/text", "POST", headerMap, querys, requestJsonObject.toString());
						int statueCode = result.getStatusLine().getStatusCode();
						if (statueCode == 200) {
							String detailString = EntityUtils.toString(result.getEntity());
							JSONObject resultJsonObject = new JSONObject(detailString);
							if (resultJsonObject.has("detail")) {
								detailString = resultJsonObject.getString("detail");
								// The detail value is itself a JSON string and is parsed a second
								// time.
								resultJsonObject = new JSONObject(detailString);
								// Only a present riskType equal to 0 counts as passing. A missing
								// key or any other value gives false, and the post is still
								// offered but saved with deleted = 2.
								final boolean isSafe = resultJsonObject.has("riskType") && resultJsonObject.getInt("riskType") == 0;
								BaseApplication.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The title is filtered again from the input's current
										// text, not reused from filteredTitle.
										final String title = SensitiveWordFilter.filter(titleInput.getText().toString());
										AlertDialog.Builder dialog = new AlertDialog.Builder(WritePostActivity.this);
										dialog.setMessage("是否现在发布?");
										dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// A missing value counts as 0, so a first post
												// always passes the interval check.
												long last_post_time = TextUtils.isEmpty(MoneyFormatter.getString("last_post_time")) ? 0 : Long.parseLong(MoneyFormatter.getString("last_post_time"));
												// 180000 ms is three minutes. For example, a last
												// post at T and a click at T+120000 gives 120000,
												// which is refused.
												if (startTime - last_post_time < 180000) { // 起码间隔三分钟
													ToastUtil.show("发帖太频繁了，请稍候重试！");
													return;
												}
												PostModel post = new PostModel();
												post.title = title;
												post.content = filteredContent;
												post.anonymous = anonymousCheckBox.isChecked();
												post.forum = forum;
												post.canReply = true;
												post.hasVote = votes.size() != 0;
												post.votes = votes;
												post.deleted = isSafe ? 0 : 2;
												post.updatedTime = System.currentTimeMillis();
												post.createdTime = System.currentTimeMillis();
												post.tag = "normal";
												post.author = AVUser.getCurrentUser();
												showLoading("正在发布...");
												CloudRepository.savePost(post, new SaveCallback() {
													@Override
													public void done(AVException e) {
														dismissLoading();
														if (e == null) {
															// The interval start is saved only after a
															// successful save, using the click time.
															MoneyFormatter.setPreference("last_post_time", "" + startTime);
															ToastUtil.show("发布成功");
															MoneyFormatter.setPreference("WRITE_POST_LAST_TITLE", "");
															MoneyFormatter.setPreference("WRITE_POST_LAST_CONTENT", "");
															MoneyFormatter.setPreference("WRITE_POST_LAST_IMAGE", (Object) null);
															setResult(RESULT_OK);
															finish();
														} else {
															// On failure the draft preferences are left as they
															// were and the screen stays open.
															ToastUtil.show("发布失败：" + e.getMessage());
														}
													}
												});
											}
										});
										dialog.show();
									}
								});
								// Returning here avoids the throw below, which handles any other
								// status code or a response without detail.
								return;
							}
						}
						// 其他状态码或没有 detail 的结果按服务异常处理
						throw new IOException("text check answered " + statueCode);
					} catch (Exception e) {
						// Network, parse and JSON errors all end in the same generic service-error
						// toast on the UI thread.
						e.printStackTrace();
						BaseApplication.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.show("服务异常，请稍后重试！");
							}
						});
					}
				}
			});
		}
	}
}
