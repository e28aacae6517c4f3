/*
 * Builds a view with fixed entry rows above a ListView of forums. On construction it shows any
 * cached forums, starts background loads of the forum list and the unread comment count, trims
 * local read and vote records, and checks whether two extra entry rows should appear. Forums
 * loaded from the network replace the cached list and are saved back to the cache. The book and
 * comment entries pass through LoginGuard. When login is still needed, lastAction records which
 * screen was asked for, and onAccountSelected opens it after a successful result.
 */
package com.melmerix.bill.module.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.codec.Base64Encoder;
import com.melmerix.util.AccountHelper;
import com.melmerix.answer.LoginGuard;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.callback.LoginCallback;
import com.melmerix.base.db.DbHelper;
import com.melmerix.base.swipeactivity.BaseSwipeBackActivity;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.bill.AppContext;
import com.melmerix.bill.R;
import com.melmerix.bill.cloud.CloudSession;
import com.melmerix.bill.module.book.BookActivity;
import com.melmerix.bill.module.shop.ShoppingActivity;
import com.melmerix.bill.module.stars.StarDetailActivity;
import com.melmerix.bill.util.HttpClientPool;
import com.melmerix.forum.activity.CommentToMeActivity;
import com.melmerix.forum.activity.CreateForumActivity;
import com.melmerix.forum.activity.PostListActivity;
import com.melmerix.forum.cache.ParcelCache;
import com.melmerix.forum.data.CloudRepository;
import com.melmerix.forum.db.ReadRecord;
import com.melmerix.forum.db.VoteRecord;
import com.melmerix.forum.model.ForumModel;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryMainView extends RelativeLayout implements
		View.OnClickListener, AdapterView.OnItemClickListener, LoginCallback {
	/**
	 * Added as list position 0, which is why onItemClick subtracts one.
	 */
	private View headerView = null;
	private ImageView divider;
	private ImageView leftButton, addButton;
	private TextView unreadBadge;
	private ListView listView;
	/**
	 * Written on a worker thread in getForumFromNet, and read by refreshForums on the posted
	 * runnable.
	 */
	private List<ForumModel> forums;
	private ForumAdapter adapter;
	private View footerView;
	/**
	 * Holds "book", "comment" or empty, and tells onAccountSelected which screen to open after
	 * login.
	 */
	private String lastAction = "";
	private TextView titleView;

	/**
	 * The order matters here. The layout must be inflated before getViews looks up children.
	 * getViews must run before setupClickListeners, which uses addButton and leftButton, and
	 * before loadCachedForums, whose refresh uses adapter. The context must be an Activity,
	 * because of the casts.
	 */
	public DiscoveryMainView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.module_forum, this);
		BaseSwipeBackActivity.setStatusBarTransparent((Activity)getContext(), this);
		getViews();
		setupClickListeners();
		// Cache failures are only printed, so the network loads below still start.
		try {
			loadCachedForums();
		} catch (Exception exe) {
			exe.printStackTrace();
		}
		getForumFromNet();
		getUnReadFromNet();
		clearOldRecords();
		checkChannelInfo();

	}

	/** 未满17岁返回1，其余返回18 */
	private static int ageFromBirthday(String birthDay) {
		// Non-empty input is also saved as the "birthday" preference. The year is the text before
		// the first '-', e.g. "2010-05-01" gives 2010, and only years are compared, ignoring month
		// and day.
		int ageValue = 18;
		if (!TextUtils.isEmpty(birthDay)) {
			MoneyFormatter.setPreference("birthday", birthDay);
			int year = Integer.parseInt(birthDay.substring(0,
					birthDay.indexOf("-")));
			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			if (currentYear - year < 17) {
				ageValue = 1;
			}
		}
		return ageValue;
	}

	/**
	 * When the "check_info" preference is empty, this fetches a JSON array on a worker thread. The
	 * first entry whose version equals ScreenUtil.versionName and whose channel contains
	 * ScreenUtil.channel is stored, and layout2 and layout4 are shown. Once the entry is stored,
	 * later calls show both rows at once without any request.
	 */
	private void checkChannelInfo() {
		if (TextUtils.isEmpty(MoneyFormatter.getString("check_info"))) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					String url = "https://www.appsite.example/android/"
							+ AppContext.getInstance().getPackageName()
							+ "/check.txt";
					HttpGet get = new HttpGet(url);
					HttpClient client = HttpClientPool.getClient();
					try {
						HttpResponse res = client.execute(get);
						String entity = EntityUtils.toString(res.getEntity(),
								"utf-8");

						JSONArray arr = new JSONArray(entity);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							String version = obj.getString("version");
							String channel = obj.getString("channel");
							if (ScreenUtil.versionName.equals(version)
									&& channel.contains(ScreenUtil.channel)) {
								MoneyFormatter
										.setPreference("check_info", obj.toString());
								// The worker thread must not touch views, so the visibility change
								// is handed to the UI thread.
								AppContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(com.melmerix.forum.R.id.layout2)
												.setVisibility(View.VISIBLE);
										findViewById(com.melmerix.forum.R.id.layout4)
												.setVisibility(View.VISIBLE);
									}
								});
								break;
							}
						}
					} catch (Exception exe) {
						// On a network or JSON error the preference stays empty, so the next
						// construction fetches again.
						exe.printStackTrace();
					}
					// Placed after the catch, so the client is shut down and released whether or
					// not the request succeeded.
					client.getConnectionManager().shutdown();
					HttpClientPool.release();
				}
			});
		} else {
			findViewById(com.melmerix.forum.R.id.layout2).setVisibility(View.VISIBLE);
			findViewById(com.melmerix.forum.R.id.layout4).setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadCachedForums() {
		// A null cache result leaves the list empty until getForumFromNet returns.
		forums = (List<ForumModel>) ParcelCache.load(ParcelCache.forumCacheKey);
		if (forums != null) {
			refreshForums();
		}
	}

	private void setupClickListeners() {
		// All five entry rows get the same pressed-state background and use this view as their
		// listener; onClick tells them apart by id.
		RelativeLayout layout = (RelativeLayout) findViewById(com.melmerix.forum.R.id.layout1);
		layout.setBackgroundDrawable(DrawableUtil.createStateDrawable(
				new ColorDrawable(0), new ColorDrawable(0xffe0e0e0)));
		layout.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(com.melmerix.forum.R.id.layout2);
		layout.setBackgroundDrawable(DrawableUtil.createStateDrawable(
				new ColorDrawable(0), new ColorDrawable(0xffe0e0e0)));
		layout.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(com.melmerix.forum.R.id.layout3);
		layout.setBackgroundDrawable(DrawableUtil.createStateDrawable(
				new ColorDrawable(0), new ColorDrawable(0xffe0e0e0)));
		layout.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(com.melmerix.forum.R.id.layout4);
		layout.setBackgroundDrawable(DrawableUtil.createStateDrawable(
				new ColorDrawable(0), new ColorDrawable(0xffe0e0e0)));
		layout.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(R.id.layoutGongzhonghao);
		layout.setBackgroundDrawable(DrawableUtil.createStateDrawable(
				new ColorDrawable(0), new ColorDrawable(0xffe0e0e0)));
		layout.setOnClickListener(this);
		addButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	/**
	 * Reads the account birthday when logged in, or else the saved "birthday" preference. An empty
	 * value yields 18. ageFromBirthday saves the account birthday too, so later calls while logged
	 * out reuse it.
	 */
	public static int getForumAge() {
		int ageValue = 18;
		if (AccountHelper.isLoggedIn()) {
			String birthDay = AccountHelper.getBirthday();
			ageValue = ageFromBirthday(birthDay);
		} else {
			String birthday = MoneyFormatter.getString("birthday");
			ageValue = ageFromBirthday(birthday);
		}
		return ageValue;
	}

	private void getViews() {
		leftButton = (ImageView) findViewById(com.melmerix.forum.R.id.tvLeft);
		titleView = (TextView) findViewById(com.melmerix.forum.R.id.tvTitle);
		titleView.setText("发现");
		divider = (ImageView) findViewById(com.melmerix.forum.R.id.bian);
		divider.setVisibility(View.GONE);
		addButton = (ImageView) findViewById(com.melmerix.forum.R.id.imgRight);
		unreadBadge = (TextView) findViewById(com.melmerix.forum.R.id.unread);
		listView = (ListView) findViewById(com.melmerix.forum.R.id.listview);
		headerView = LayoutInflater.from(getContext()).inflate(
				R.layout.module_discovery_top, null);
		// Header and footer are added before setAdapter, which older platform versions require.
		listView.addHeaderView(headerView);
		footerView = new View(getContext());
		listView.addFooterView(footerView);
		footerView.setBackgroundColor(0xffffffff);
		// Consumes every touch, so taps on the blank footer do nothing.
		footerView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		adapter = new ForumAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setSelector(DrawableUtil.createStateDrawable(0xffffffff,
				0xffe0e0e0));
		listView.setBackgroundColor(0xffffffff);
	}

	/**
	 * Must run on the UI thread; getForumFromNet reaches it through BaseApplication.post.
	 */
	public void refreshForums() {
		adapter.setForums(forums);
		adapter.notifyDataSetChanged();
	}

	public void onTabSelected(int index) {
	}

	@Override
	public void onAccountSelected(String account, int resultCode) {
		// Only resultCode 0 acts. The badge is hidden, then the screen named by lastAction opens.
		if (resultCode == 0) {
			unreadBadge.setVisibility(View.GONE);
			if ("comment".equals(lastAction)) {
				Activity activity = (Activity) getContext();
				activity.startActivity(new Intent(activity,
						CommentToMeActivity.class));
			} else if ("book".equals(lastAction)) {
				Intent bookIntent = new Intent(getContext(), BookActivity.class);
				String userInfo = "";
				String loginStatus = MoneyFormatter.getString("LOGIN_STATUS");
				// The stored login JSON is chosen by "LOGIN_STATUS": "qq" picks qq_json_result,
				// and any other value picks weixin_json_result.
				if ("qq".equals(loginStatus)) {
					userInfo = MoneyFormatter.getString("qq_json_result");
				} else {
					userInfo = MoneyFormatter.getString("weixin_json_result");
				}
				if (!TextUtils.isEmpty(userInfo)) {
					try {
						// The query holds appKey, redirect, a timestamp in seconds and the open
						// id. The sign is computed over that query with appSecret appended, but
						// appSecret itself is not sent. userinfo is the login JSON, Base64-encoded
						// and then URL-encoded.
						String basestr = "appKey=YOUR_APP_KEY&redirect=";
						String url = "http://nsrl.gungunbook.com";
						String time = System.currentTimeMillis() / 1000 + "";
						basestr += url + "&timestamp=" + time + "&uid="
								+ CloudSession.getOpenId();
						String appSecret = "YOUR_APP_SECRET";
						String sign = MoneyFormatter.signParams(basestr
								+ "&appSecret=" + appSecret);

						url = "https://user.gungunbook.com/index.php/Channel2/NsrlConnect?"
								+ basestr + "&sign=" + sign
								+ "&userinfo="
								+ URLEncoder.encode(Base64Encoder.encode(userInfo.getBytes("utf-8")), "UTF-8");
						bookIntent.putExtra("url", url);
					} catch (Exception e) {
						e.printStackTrace();
						// If building the signed address fails, the plain redirect address is
						// opened instead.
						bookIntent.putExtra("url", "http://nsrl.gungunbook.com");
					}
				} else {
					bookIntent.putExtra("url", "http://nsrl.gungunbook.com");
				}
				getContext().startActivity(bookIntent);
			}
		}
	}

	public void clearOldRecords() {
		try {
			// Each table is checked on its own, and past 10000 rows every row in it is deleted,
			// not only the oldest.
			long count = DbHelper.getQueryBuilder(ReadRecord.class).countOf();
			if (count > 10000) {
				DbHelper.getDeleteBuilder(ReadRecord.class).delete();
			}

			long count2 = DbHelper.getQueryBuilder(VoteRecord.class).countOf();
			if (count2 > 10000) {
				DbHelper.getDeleteBuilder(VoteRecord.class).delete();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void getForumFromNet() {
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				// A null result keeps whatever is already shown. Otherwise the list is cached and
				// then shown through a posted refresh.
				forums = CloudRepository.loadForums(0);
				if (forums != null) {
					ParcelCache.save(ParcelCache.forumCacheKey, forums);
					BaseApplication.post(new Runnable() {

						@Override
						public void run() {
							refreshForums();
						}
					});
				}
			}
		});
	}

	public void getUnReadFromNet() {
		String lastReadStr = MoneyFormatter.getString("LAST_FORUM_UNREAD");
		// An empty stored value passes 0 as the last-read time.
		long lastRead = 0;
		if (!TextUtils.isEmpty(lastReadStr)) {
			lastRead = Long.parseLong(lastReadStr);
		}
		CountCallback callback = new CountCallback() {

			@Override
			public void done(int count, AVException e) {
				// On error the badge is left as it was.
				if (e == null) {
					if (count > 0) {
						unreadBadge.setVisibility(View.VISIBLE);
						unreadBadge.setText(count + "");
					} else {
						unreadBadge.setVisibility(View.GONE);
					}
				}
			}
		};
		CloudRepository.countUnreadComments(lastRead, AVUser.getCurrentUser(),
				callback);
	}

	@Override
	public void onClick(View v) {
		// The entry rows are RelativeLayouts told apart by id; the two title-bar buttons are
		// matched by reference.
		if (v instanceof RelativeLayout) {
			switch (v.getId()) {
			case R.id.layout1:
				Intent shopIntent = new Intent(getContext(), ShoppingActivity.class);
				getContext().startActivity(shopIntent);
				break;
			case R.id.layout2:
				// Set before requireLogin. If it returns false the screen opens here, otherwise
				// onAccountSelected reads lastAction to open it.
				lastAction = "book";
				if (!LoginGuard.requireLogin((Activity) getContext(), this)) {
					Intent bookIntent = new Intent(getContext(),
							BookActivity.class);
					String userInfo = "";
					String loginStatus = MoneyFormatter
							.getString("LOGIN_STATUS");
					if ("qq".equals(loginStatus)) {
						userInfo = MoneyFormatter.getString("qq_json_result");
					} else {
						userInfo = MoneyFormatter
								.getString("weixin_json_result");
					}
					// Builds the same signed URL as onAccountSelected, so both copies must change
					// together.
					if (!TextUtils.isEmpty(userInfo)) {
						try {
							String basestr = "appKey=YOUR_APP_KEY&redirect=";
							String url = "http://nsrl.gungunbook.com";
							String time = System.currentTimeMillis() / 1000
									+ "";
							basestr += url + "&timestamp=" + time + "&uid="
									+ CloudSession.getOpenId();
							String appSecret = "YOUR_APP_SECRET";
							String sign = MoneyFormatter.signParams(basestr
									+ "&appSecret=" + appSecret);
							url = "https://user.gungunbook.com/index.php/Channel2/NsrlConnect?"
									+ basestr
									+ "&sign="
									+ sign
									+ "&userinfo="
									+ URLEncoder.encode(Base64Encoder.encode(userInfo
											.getBytes("utf-8")), "UTF-8");
							bookIntent.putExtra("url", url);
						} catch (Exception e) {
							e.printStackTrace();
							bookIntent.putExtra("url",
									"http://nsrl.gungunbook.com");
						}
					} else {
						bookIntent.putExtra("url", "http://nsrl.gungunbook.com");
					}
					getContext().startActivity(bookIntent);
				}
				break;
			case R.id.layout3:
				Intent starIntent = new Intent(getContext(),
						 StarDetailActivity.class);
				// Opens the star detail screen with item type "0".
				starIntent.putExtra("more_item_type", "0");
				getContext().startActivity(starIntent);
				break;
			case R.id.layoutGongzhonghao:
				Intent qrCodeIntent = new Intent(getContext(),
						QRcodeActivity.class);
				getContext().startActivity(qrCodeIntent);
				break;
			case R.id.layout4:
				Intent welfareIntent = new Intent(getContext(), WebH5Activity.class);
				welfareIntent.putExtra("title", "福利社");
				welfareIntent.putExtra("url", "http://www.appsite-net.example/fuli.html");
				getContext().startActivity(welfareIntent);
				break;
			}
		} else {
			if (v == addButton) {
				Activity activity = (Activity) getContext();
				activity.startActivity(new Intent(activity,
						CreateForumActivity.class));
			} else if (v == leftButton) {
				// Follows the same login pattern as the book entry: the comment screen opens here
				// at once, or later from onAccountSelected.
				lastAction = "comment";
				if (!LoginGuard.requireLogin((Activity) getContext(), this)) {
					unreadBadge.setVisibility(View.GONE);
					Activity activity = (Activity) getContext();
					activity.startActivity(new Intent(activity,
							CommentToMeActivity.class));
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, so forum index is position - 1.
		if (position != 0) {
			ForumModel model = adapter.getForum(position - 1);
			Activity activity = (Activity) getContext();
			Intent intent = new Intent(activity,PostListActivity.class);
			intent.putExtra("forum", model);
			activity.startActivity(intent);
		}
	}
}
