/*
 * Renders answer models as rows inflated from question_adapter, filling in avatar, nickname, rich
 * text, counters, date and an optional inline image. The adapter passes itself to
 * ImageHelper.loadImagesIntoText as the AsyncCallback, so when that helper reports changed data,
 * onDataChanged posts notifyDataSetChanged to the UI thread and the rows redraw. Rows written by
 * the signed-in user get a delete button tagged with their model. Its click flags the record as
 * deleted on the server and, on success, drops it from items and refreshes. addItems and clear
 * only change items, so the caller has to trigger the refresh.
 */
package com.melmerix.answer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.util.AccountHelper;
import com.melmerix.util.ImageDisplayOptions;
import com.melmerix.util.ImageHelper;
import com.melmerix.answer.model.AnswerModel;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.listener.AsyncCallback;
import com.melmerix.base.util.Task;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.forum.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnswerListAdapter extends BaseAdapter implements OnClickListener, AsyncCallback {
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Rows in display order, shared by getView, getCount and the delete callback, which removes
	 * entries after a successful save.
	 */
	private ArrayList<BaseModel> items = new ArrayList<BaseModel>();
	
	public BaseModel getModel(int index) {
		return items.get(index);
	}
	
	public void clear() {
		items.clear();
	}
	
	@Override
	public void onDataError(Task task, Exception e) {
	}
	/**
	 * Reached through the image loading started in getView; posting through
	 * BaseApplication.runOnUiThread keeps notifyDataSetChanged on the UI thread whichever thread
	 * delivers the result.
	 */
	@Override
	public void onDataChanged(Task task, Object result) {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void addItems(List list) {
		items.addAll(list);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getModel(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View v;
		// A recycled row keeps the last row's state, so every child below, including the
		// visibility of more, img and delete, is set again on each call.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.question_adapter, null);
		} else {
			v = convertView;
		}
		final BaseModel model = getModel(position);
		ImageView userIcon = (ImageView) v.findViewById(R.id.user_icon);
		TextView username = (TextView) v.findViewById(R.id.username);
		final TextView content = (TextView) v.findViewById(R.id.content);
		TextView like = (TextView) v.findViewById(R.id.like);
		TextView reply = (TextView) v.findViewById(R.id.reply);
		TextView date = (TextView) v.findViewById(R.id.date);
		
		// 头像
		ImageLoader.getInstance().displayImage(AccountHelper.getAvatarUrl(model.user), userIcon,ImageDisplayOptions.defaultAvatarOptions());
		// 用户名
		username.setText(AccountHelper.getNickname(model.user));
		// 正文
		final String imagePath = ImageHelper.loadImagesIntoText(content, model.content, false, this);
		// getLineCount is 0 until the TextView has a layout, so the check is queued on the UI
		// thread; the more marker shows only when the text has exactly six lines.
		BaseApplication.runOnUiThread(new Runnable() {
			public void run() {
				if (content.getLineCount() == 6) {
					v.findViewById(R.id.more).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.more).setVisibility(View.GONE);
				}
			}
		});
		// The view named like shows viewerCount with a "people viewed" suffix, and reply shows the
		// like count with a "people liked" suffix.
		like.setText(model.viewerCount + "人看过");
		reply.setText(model.like + "人点赞");
		date.setText(DATE_FORMAT.format(new Date(model.updateTime)));
		ImageView img = (ImageView) v.findViewById(R.id.img);
		if(imagePath == null) {
			img.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage("file://" + imagePath, img);
		}
			
		TextView deleteButton = (TextView) v.findViewById(R.id.delete);
		// Delete is offered only when someone is signed in and the row's author has the same
		// objectId; setTag hands this row's model to onClick, because one listener serves all
		// rows.
		if(AVUser.getCurrentUser() != null && model.user != null && AVUser.getCurrentUser().getObjectId().equals(model.user.getObjectId())) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(this);
			deleteButton.setTag(model);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
							final BaseModel model = (BaseModel) v.getTag();
					// Soft delete: only the delete flag is saved, on a pointer built from the
					// model's objectId in the class named after AnswerModel, and the AnswerService
					// list queries keep only delete == false.
					AVObject param = AVObject.createWithoutData(AnswerModel.class.getSimpleName(), model.objectId);
					param.put("delete", true);
					param.saveInBackground(new SaveCallback() {
						@Override
						public void done(AVException e) {
							// The row is removed locally only after the save succeeds; on failure
							// a toast shows the SDK message and the row stays.
							if(e == null) {
								items.remove(model);
								notifyDataSetChanged();
							} else {
								ToastUtil.show("删除失败：" + e.getMessage());
							}
						}
					});
	
	}
}
