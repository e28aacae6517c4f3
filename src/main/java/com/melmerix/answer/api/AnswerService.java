/*
 * Talks to the cloud backend for questions and answers: paged list loading, saving, view and like
 * counters, image upload, and phone verification calls over plain HTTP. The list loaders run
 * blocking queries on a ThreadUtils worker, convert each AVObject field by field into
 * QuestionModel or AnswerModel, and deliver the result to ListCallback on the UI thread through
 * BaseApplication.runOnUiThread. The main query of each list loader keeps only records with delete
 * == false, which is the flag the adapters set to delete. View and like counters are guarded by
 * LocalPrefs flags written after the save. Verification requests go through requestWithRetry,
 * which makes up to three attempts.
 */
package com.melmerix.answer.api;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.util.ImageHelper;
import com.melmerix.answer.cache.AnswerCache;
import com.melmerix.answer.cache.LocalPrefs;
import com.melmerix.answer.model.AnswerModel;
import com.melmerix.answer.model.BaseModel;
import com.melmerix.answer.model.QuestionModel;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.callback.ResponseCallback;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerService {

	/**
	 * Receives one page of models on the UI thread; null stands for an empty page or a failed
	 * query, except that loadQuestions passes an empty list when there are no rows.
	 */
	public interface ListCallback {
		void onLoaded(List<BaseModel> items);
	}

	public static void loadReplies(final int pageSize, final int page, final ListCallback callback) {
		ThreadUtils.execute(new Runnable() {
			public void run() {
				// Pages start at 0: with pageSize 20 and page 2, skip is 40 and rows 41 to 60 are
				// returned.
				int skip = pageSize * page;
				int limit = pageSize;

				// The inner query selects the current user's questions, and whereMatchesQuery
				// keeps only answers whose replyTo is one of them, newest first.
				AVQuery<AVObject> questions = new AVQuery<AVObject>(QuestionModel.class.getSimpleName());
				questions.whereEqualTo("user", AVUser.getCurrentUser());
				
				AVQuery<AVObject> query = new AVQuery<AVObject>(AnswerModel.class.getSimpleName());
				query.whereMatchesQuery("replyTo", questions);
				query.whereEqualTo("delete", false);
				query.orderByDescending("createdAt");
				query.limit(limit);
				query.skip(skip);
				// include fetches the user and replyTo records in the same query, so getAVUser and
				// getAVObject below return full objects rather than bare pointers.
				query.include("user");
				query.include("replyTo");
				try {
					List<AVObject> items = query.find();
					// An empty page gives null, not an empty list.
					if (items != null && items.size() > 0) {
						final List<BaseModel> list = new ArrayList<BaseModel>();
						for (int i = 0; i < items.size(); i++) {
							AVObject object = items.get(i);
							AnswerModel model = new AnswerModel();
							model.version = object.getInt("version");
							model.objectId = object.getObjectId();
							model.user = object.getAVUser("user");
							model.content = object.getString("content");
							model.anonymous = object.getBoolean("anonymous");
							model.checked = object.getBoolean("checked");
							model.delete = object.getBoolean("delete");
							model.createTime = object.getLong("createTime");
							model.updateTime = object.getLong("updateTime");
							model.viewerCount = object.getInt("viewerCount");
							model.like = object.getInt("like");
							
							AVObject replyTo = object.getAVObject("replyTo");
							QuestionModel qModel = new QuestionModel();
							qModel.version = replyTo.getInt("version");
							qModel.objectId = replyTo.getObjectId();
							qModel.user = replyTo.getAVUser("user");
							qModel.content = replyTo.getString("content");
							qModel.anonymous = replyTo.getBoolean("anonymous");
							qModel.checked = replyTo.getBoolean("checked");
							qModel.delete = replyTo.getBoolean("delete");
							qModel.createTime = replyTo.getLong("createTime");
							qModel.updateTime = replyTo.getLong("updateTime");
							qModel.viewerCount = replyTo.getInt("viewerCount");
							// One extra blocking count query per row, run on this worker thread,
							// counting the non-deleted answers that point to this question.
							qModel.replyCount = new AVQuery<AVObject>(AnswerModel.class.getSimpleName()).whereEqualTo("replyTo", replyTo).whereEqualTo("delete", false).count();
							model.question = qModel;
							list.add(model);
						}
						BaseApplication.runOnUiThread(new Runnable() {
							public void run() {
								callback.onLoaded(list);
							}
						});
					} else {
						BaseApplication.runOnUiThread(new Runnable() {
							public void run() {
								callback.onLoaded(null);
							}
						});
					}
				} catch (AVException e) {
					// A failed query shows a toast and still ends with one onLoaded(null) on the
					// UI thread.
					ToastUtil.show("查询失败：" + e.getMessage());

					BaseApplication.runOnUiThread(new Runnable() {
						public void run() {
							callback.onLoaded(null);
						}
					});
				}
			}
		});
	}

	public static void loadQuestions(final int pageSize, final int page, final boolean mineOnly, final ListCallback callback) {
		ThreadUtils.execute(new Runnable() {
			public void run() {
				// Same paging as loadReplies; mineOnly narrows the results to the current user's
				// questions, otherwise all non-deleted questions are listed newest first.
				int skip = pageSize * page;
				int limit = pageSize;

				AVQuery<AVObject> query = new AVQuery<AVObject>(QuestionModel.class.getSimpleName());
				query.orderByDescending("createdAt");
				query.limit(limit);
				query.skip(skip);
				query.whereEqualTo("delete", false);
				query.include("user");

				if (mineOnly) {
					query.whereEqualTo("user", AVUser.getCurrentUser());
				}

				try {
					List<AVObject> items = query.find();
					// Only null counts as no data here, so an empty page reaches the callback as
					// an empty list.
					if (items != null) {
						final ArrayList<BaseModel> list = new ArrayList<BaseModel>();

						for (int i = 0; i < items.size(); i++) {
							AVObject object = items.get(i);
							QuestionModel model = new QuestionModel();
							model.version = object.getInt("version");
							model.objectId = object.getObjectId();
							model.user = object.getAVUser("user");
							model.content = object.getString("content");
							model.anonymous = object.getBoolean("anonymous");
							model.checked = object.getBoolean("checked");
							model.delete = object.getBoolean("delete");
							model.createTime = object.getLong("createTime");
							model.updateTime = object.getLong("updateTime");
							model.viewerCount = object.getInt("viewerCount");
							// replyCount costs one count query per question on this thread; with
							// pageSize 20, a full page makes 21 server calls.
							AVQuery<AVObject> relationQuery = new AVQuery<AVObject>(AnswerModel.class.getSimpleName());
							relationQuery.whereEqualTo("replyTo", object);
							model.replyCount = relationQuery.whereEqualTo("delete", false).count();
							list.add(model);
						}
						BaseApplication.runOnUiThread(new Runnable() {
							public void run() {
								callback.onLoaded(list);
							}
						});
					} else {
						BaseApplication.runOnUiThread(new Runnable() {
							public void run() {
								callback.onLoaded(null);
							}
						});
					}
				} catch (AVException e) {
					ToastUtil.show("查询失败：" + e.getMessage());

					BaseApplication.runOnUiThread(new Runnable() {
						public void run() {
							callback.onLoaded(null);
						}
					});
				}
			}
		});
	}

	public static void saveAnswer(final AnswerModel answer, final int type, final String replyToId, final SaveCallback callback) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// 上传本地图片
				answer.content = uploadLocalImages(answer.content);
				
				AVObject param = new AVObject(AnswerModel.class.getSimpleName());
				param.put("version", answer.version);
				param.put("user", answer.user);
				param.put("content", answer.content);
				param.put("anonymous", answer.anonymous);
				param.put("checked", answer.checked);
				param.put("delete", answer.delete);
				param.put("createTime", answer.createTime);// 创建时间
				param.put("updateTime", answer.updateTime);// 更新时间
				param.put("type", type);
				// type 0 points replyTo at a question and any other value points it at an answer;
				// the same type is also stored on the record.
				if (type == 0) {
					param.put("replyTo", AVObject.createWithoutData(QuestionModel.class.getSimpleName(), replyToId));
				} else {
					param.put("replyTo", AVObject.createWithoutData(AnswerModel.class.getSimpleName(), replyToId));
				}
				param.put("type", type);
				// The outcome reaches callback from saveInBackground; this method returns before
				// the upload or the save finishes.
				param.saveInBackground(callback);
			}
		});
	}

	public static void saveQuestion(QuestionModel question, SaveCallback callback) {
		// Unlike saveAnswer, this runs on the caller's thread, uploads no local images, and also
		// stores viewerCount.
		AVObject param = new AVObject(QuestionModel.class.getSimpleName());
		param.put("version", question.version);
		param.put("user", question.user);
		param.put("content", question.content);
		param.put("anonymous", question.anonymous);
		param.put("checked", question.checked);
		param.put("delete", question.delete);
		param.put("createTime", question.createTime);// 创建时间
		param.put("updateTime", question.updateTime);// 更新时间
		param.put("viewerCount", question.viewerCount);
		param.saveInBackground(callback);
	}

	public static void recordQuestionView(final String questionId) {
		// One LocalPrefs entry per question id marks that this device has already counted a view;
		// an empty value means it has not.
		String viewed = LocalPrefs.get("question_viewer_" + questionId);

		if (TextUtils.isEmpty(viewed)) {
			AVObject object = AVObject.createWithoutData(QuestionModel.class.getSimpleName(), questionId);
			// increment sends a relative change rather than a fixed value, and
			// setFetchWhenSave(true) asks the save to return the updated fields.
			object.increment("viewerCount");
			object.setFetchWhenSave(true);
			object.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					// The flag is written whether or not e is null, so a failed increment is not
					// retried from this device.
					LocalPrefs.put("question_viewer_" + questionId, "true");
				}
			});
		}
	}

	/**
	 * 回复列表接口
	 * @param questionId
	 * @param pageSize
	 * @param page
	 * @param callback
	 */
	public static void loadAnswers(final String questionId, final int pageSize, final int page, final boolean mineOnly, final ListCallback callback) {
		ThreadUtils.execute(new Runnable() {
			public void run() {
				int skip = pageSize * page;
				int limit = pageSize;

				AVQuery<AVObject> query = new AVQuery<AVObject>(AnswerModel.class.getSimpleName());
				// mineOnly lists the current user's answers across all questions and ignores
				// questionId; otherwise it lists the answers to questionId. replyTo is included in
				// both cases but only turned into a QuestionModel when mineOnly is set.
				if (mineOnly) {
					query.whereEqualTo("user", AVUser.getCurrentUser());
					query.include("replyTo");
				} else {
					query.whereEqualTo("replyTo", AVObject.createWithoutData(QuestionModel.class.getSimpleName(), questionId));
					query.include("replyTo");
				}

				query.whereEqualTo("delete", false);
				query.orderByDescending("createdAt");
				query.limit(limit);
				query.skip(skip);
				query.include("user");

				try {
					List<AVObject> items = query.find();
					// An empty page gives null, as in loadReplies.
					if (items != null && items.size() > 0) {
						final List<BaseModel> list = new ArrayList<BaseModel>();

						for (int i = 0; i < items.size(); i++) {
							AVObject object = items.get(i);

							AnswerModel model = new AnswerModel();
							model.version = object.getInt("version");
							model.objectId = object.getObjectId();
							model.user = object.getAVUser("user");
							model.content = object.getString("content");
							model.anonymous = object.getBoolean("anonymous");
							model.checked = object.getBoolean("checked");
							model.delete = object.getBoolean("delete");
							model.createTime = object.getLong("createTime");
							model.updateTime = object.getLong("updateTime");
							model.viewerCount = object.getInt("viewerCount");
							model.like = object.getInt("like");
							if (mineOnly) {
								AVObject replyTo = object.getAVObject("replyTo");
								// An answer without a replyTo is still listed, with question left
								// unset.
								if (replyTo != null) {
									QuestionModel qModel = new QuestionModel();
									qModel.version = replyTo.getInt("version");
									qModel.objectId = replyTo.getObjectId();
									qModel.user = replyTo.getAVUser("user");
									qModel.content = replyTo.getString("content");
									qModel.anonymous = replyTo.getBoolean("anonymous");
									qModel.checked = replyTo.getBoolean("checked");
									qModel.delete = replyTo.getBoolean("delete");
									qModel.createTime = replyTo.getLong("createTime");
									qModel.updateTime = replyTo.getLong("updateTime");
									qModel.viewerCount = replyTo.getInt("viewerCount");
									qModel.replyCount = new AVQuery<AVObject>(AnswerModel.class.getSimpleName()).whereEqualTo("replyTo", replyTo).whereEqualTo("delete", false).count();
									model.question = qModel;
								}
								
							}
							list.add(model);
						}
						BaseApplication.runOnUiThread(new Runnable() {
							public void run() {
								callback.onLoaded(list);
							}
						});
					} else {
						BaseApplication.runOnUiThread(new Runnable() {
							public void run() {
								callback.onLoaded(null);
							}
						});
					}
				} catch (AVException e) {
					ToastUtil.show("查询失败：" + e.getMessage());

					BaseApplication.runOnUiThread(new Runnable() {
						public void run() {
							callback.onLoaded(null);
						}
					});
				}
			}
		});
	}

	public static void sendVerifyCode(final String mobile, final ResponseCallback callback) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Sends mobile as JSON through requestWithRetry and passes the raw response, or an
				// empty string after failed attempts, to the callback on this worker thread; a
				// null callback is skipped.
				String sign = "";
				try {
					JSONObject obj = new JSONObject();
					obj.put("mobile", mobile);

					sign = requestWithRetry("sendVerifyCodeForGirlApp.action?message=", obj.toString(), 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.onResponse(sign);
				}
			}
		});
	}

	// Asks the server whether code is the one it texted to mobile; callback gets "success" on the main thread when it is.
	public static void checkVerifyCode(final String mobile, final String code, final ResponseCallback callback) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				String sign = "";
				try {
					JSONObject obj = new JSONObject();
					obj.put("mobile", mobile);
					obj.put("code", code);

					// An empty or non-JSON response makes the JSONObject constructor throw; the
					// catch leaves sign empty, and a missing match field reads as false.
					if (new JSONObject(requestWithRetry("checkVerifyCodeForGirlApp.action?message=", obj.toString(), 0)).optBoolean("match")) {
						sign = "success";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// sign is copied to a final local so the Runnable posted to the UI thread can
				// capture it.
				final String result = sign;
				BaseApplication.runOnUiThread(new Runnable() {
					public void run() {
						callback.onResponse(result);
					}
				});
			}
		});
	}

	private static String requestWithRetry(String action, String data, int count) {
		String response = "";
		// count is the number of attempts already used, and callers pass 0. The JSON is encoded by
		// AnswerCache and appended to action in the query string of a GET.
		String url = "http://api.service.example/" + action + AnswerCache.getInstance().encode(data);
		try {
			HttpGet getRequest = new HttpGet(url);
			getRequest.setHeader("User-Agent", ScreenUtil.userAgent);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Connect and read timeouts are 6 seconds each; the client's own retry handler allows
			// 0 retries, so repeats come only from this method.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
			httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

			HttpResponse httpResponse = httpClient.execute(getRequest);
			// A status other than 200 leaves response empty and is not retried.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				response = EntityUtils.toString(httpEntity, "utf-8");
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			// A thrown error retries: from 0, the first two failures raise count to 1 and 2 and
			// retry, and the third returns an empty string, so there are at most three attempts.
			count = count + 1;
			if (count == 3) {
				return "";
			}
			return requestWithRetry(action, data, count);
		}
		// A "sign invalid!" body is also retried while the pre-incremented count stays below 3:
		// from 0 it retries with 1, then with 2, and a third such reply is returned as is.
		if (response.equals("sign invalid!") && ++count < 3) {
			response = requestWithRetry(action, data, count);
		}
		return response;
	}

	public static void recordAnswerView(final String answerId) {
		// The same per-device view guard as recordQuestionView, keyed by answer id.
		String viewed = LocalPrefs.get("answer_viewer_" + answerId);

		if (TextUtils.isEmpty(viewed)) {
			AVObject object = AVObject.createWithoutData(AnswerModel.class.getSimpleName(), answerId);
			object.increment("viewerCount");
			object.setFetchWhenSave(true);
			object.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					LocalPrefs.put("answer_viewer_" + answerId, "true");
				}
			});
		}
	}

	public static void likeAnswer(final String answerId) {
		String liked = LocalPrefs.get("answer_like_" + answerId);
		// Unlike the view counters, the flag is stored only when the save succeeds, so a failed
		// like can be sent again; until done runs, the flag is still unset.
		if (TextUtils.isEmpty(liked)) {
			AVObject object = AVObject.createWithoutData(AnswerModel.class.getSimpleName(), answerId);
			object.increment("like");
			object.setFetchWhenSave(true);
			object.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					if(e == null) {
						LocalPrefs.put("answer_like_" + answerId, "true");
					} else {
						ToastUtil.show("点赞失败：" + e.getMessage());
					}
				}
			});
		}
	}

	public static String uploadLocalImages(String content) {
		int from = 0;
		while (content.indexOf("<img src=\"file://", from) != -1) {
			int startIndex = content.indexOf("<img src=\"file://", from);
			int endIndex = content.indexOf("\"/>", startIndex);
			// indexOf gives -1 when no closing quote-slash-bracket follows, which is below
			// startIndex; the scan then moves one character past this marker.
			if (endIndex < startIndex) {
				from = startIndex + 1;
				continue;
			}
			String localPath = content.substring(startIndex + "<img src=\"file://".length(), endIndex);

			try {
				// The stored file is named with the decimal hashCode of the local path, and save()
				// blocks until the upload finishes.
				AVFile file = AVFile.withAbsoluteLocalPath("" + localPath.hashCode(), localPath);
				file.save();
				String url = file.getUrl();
				content = content.replace("file://" + localPath, url);
				
				// The scan resumes just after the first closing quote-slash-bracket at or after
				// the previous start point; +3 skips its three characters.
				from = content.indexOf("\"/>", from) + 3;

				// 重命名文件
				new File(localPath).renameTo(new File(ImageHelper.picDir + url.hashCode()));
			} catch (Exception e) {
				e.printStackTrace();
				from = endIndex;
			}
		}
		return content;
	}

}
