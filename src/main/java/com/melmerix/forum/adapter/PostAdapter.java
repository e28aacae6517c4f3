/*
 * Binds a list of posts into rows with the author or anonymous label, a title greyed when a read
 * record exists, a vote marker, a reply label, the post's age and up to three thumbnails. getView
 * does all binding, querying the read-record table for each row and loading images through
 * ImageLoader; formatTime is also used by CommentAdapter for comment ages.
 */
package com.melmerix.forum.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmerix.util.AccountHelper;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.db.DbHelper;
import com.melmerix.forum.R;
import com.melmerix.forum.data.ModelConverter;
import com.melmerix.forum.db.ReadRecord;
import com.melmerix.forum.model.PostModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostAdapter extends BaseAdapter {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Buckets age by elapsed milliseconds: under 10 minutes gives the just-now text, under an hour
	 * whole minutes, under a day whole hours, under a week whole days, else the yyyy/MM/dd date.
	 * For 90 minutes, diff is 5,400,000, past the hour bound, so it returns 1 with the hours
	 * suffix. A future time gives a negative diff and the just-now text. The week bound,
	 * 604,800,000, fits in an int.
	 */
	public static String formatTime(long time) {
		long diff = System.currentTimeMillis() - time;

		if (diff < 60 * 60 * 1000) {
			long m = diff / (60 * 1000);
			if (m < 10) {
				return "刚刚";
			} else {
				return m + "分钟前";
			}
		} else if (diff < 60 * 60 * 1000 * 24) {
			return (diff / (60 * 60 * 1000)) + "小时前";
		} else if (diff < 60 * 60 * 1000 * 24 * 7) {
			return (diff / (60 * 60 * 1000 * 24)) + "天前";
		} else {
			return dateFormat.format(new Date(time));
		}

	}

	/**
	 * Thumbnail options: memory and disk caching, ARGB_4444 bitmaps, and no view reset before
	 * loading.
	 */
	public static DisplayImageOptions defaultImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_4444).build();
	}

	private ArrayList<PostModel> posts = new ArrayList<PostModel>();

	public PostModel getPost(int index) {
		return posts.get(index);
	}

	public void clear() {
		posts.clear();
	}

	public void addPosts(List posts) {
		if (posts != null) {
			this.posts.addAll(posts);
		}
	}


	/*
	 * @description 判断帖子是否已经被阅读
	 * @param  uuid  帖子标识
	 * @return     true 阅读  false 未阅读
	 *
     */
	public boolean isRead(String  uuid)
	{
		// True when at least one ReadRecord row has this uuid; a SQLException is printed and the
		// post counts as unread.
		try {
			if (DbHelper.getQueryBuilder(ReadRecord.class).where().eq("uuid",uuid).countOf()>0)
			{
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the adapter's own list, so changes made through it change what the adapter shows.
	 */
	public ArrayList<PostModel> getPosts() {
		return this.posts;
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return getPost(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_adapter, null);
		}
		convertView.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFE0E0E0)));
		PostModel post = getPost(position);
		TextView userName = (TextView) convertView.findViewById(R.id.username);
		//阅读过的帖子标题变灰色
		final TextView title = (TextView) convertView.findViewById(R.id.title);
		// Read state costs one database count per bind, using the post's objectId as the uuid.
		if (isRead(post.objectId))
		{
			title.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
		}else
		{
			title.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_black));
		}

		if (post.hasVote)
		{
			convertView.findViewById(R.id.imgleft).setVisibility(View.VISIBLE);

		}else
		{
			convertView.findViewById(R.id.imgleft).setVisibility(View.GONE);
		}

		TextView commentCount = (TextView) convertView.findViewById(R.id.reply);
		TextView date = (TextView) convertView.findViewById(R.id.date);

		userName.setText(AccountHelper.getNickname(post.author));
		if (post.anonymous) {
			userName.setText("匿名");
		}
		title.setText(post.title);
		final View itemView = convertView;
		// The title's line count is known only after layout, so the check is posted to run later;
		// the more marker shows only at exactly 3 lines.
		BaseApplication.post(new Runnable() {
			@Override
			public void run() {

				if (title.getLineCount() == 3) {
					itemView.findViewById(R.id.more).setVisibility(View.VISIBLE);

				} else
					itemView.findViewById(R.id.more).setVisibility(View.GONE);

			}
		});
		commentCount.setText(post.status + "回复");
		date.setText(formatTime(post.createdTime));

		List<String> list = ModelConverter.parseImageUrls(post.content);

		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);
		ImageView img2 = (ImageView) convertView.findViewById(R.id.img2);
		ImageView img3 = (ImageView) convertView.findViewById(R.id.img3);
		// All three thumbnails are made visible and emptied first because recycled rows may still
		// carry the previous post's images.
		img1.setVisibility(View.VISIBLE);
		img2.setVisibility(View.VISIBLE);
		img3.setVisibility(View.VISIBLE);
		img1.setImageDrawable(null);
		img2.setImageDrawable(null);
		img3.setImageDrawable(null);
		LinearLayout imgLayout = (LinearLayout) convertView.findViewById(R.id.imgLayout);

		// No images hides both areas; one or two with a title under 15 characters show the first
		// in img1, leaving img3 invisible to keep its space; one or two with a longer title use
		// img; three or more fill img1 to img3.
		if (list.size()==0) {
			imgLayout.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
		} else if(list.size()<3){
			if (post.title.length()<15) {
				imgLayout.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(list.get(0), img1, defaultImageOptions());
				img2.setVisibility(View.GONE);
				img3.setVisibility(View.INVISIBLE);
			}else{
				imgLayout.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(list.get(0), img, defaultImageOptions());

			}
		}else{
			imgLayout.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(list.get(0), img1, defaultImageOptions());
			ImageLoader.getInstance().displayImage(list.get(1), img2, defaultImageOptions());
			ImageLoader.getInstance().displayImage(list.get(2), img3, defaultImageOptions());
		}

		return convertView;
	}
}
