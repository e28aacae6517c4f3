/*
 * Moves forum data between the app's model classes and AVOSCloud rows. Writes copy model fields
 * into an AVObject column by column. Reads build an AVQuery with filters and turn each row back
 * into a model through ModelConverter, so the column names here and there must match. Comment and
 * forum queries hand their results to the callback from the SDK callback. Post queries fetch votes
 * on a ThreadUtils thread and deliver the list on the UI thread. saveComment also bumps the reply
 * counters and timestamps that the post and reply queries filter and sort on.
 */
package com.melmerix.forum.data;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.melmerix.answer.api.AnswerService;
import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.ThreadUtils;
import com.melmerix.base.util.ToastUtil;
import com.melmerix.bill.module.discovery.DiscoveryMainView;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.forum.model.VoteModel;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudRepository {
    /**
     * save() blocks, so this must run off the main thread. On failure a toast is shown and null is
     * returned. The cloud file name is the hash code of the local path, so the same path always
     * yields the same name.
     */
    public static String uploadFile(String file) {
        String avFileUrl = null;
        try {
            AVFile imageFile = AVFile.withAbsoluteLocalPath(file.hashCode() + "", file);
            imageFile.save();
            avFileUrl = imageFile.getUrl();
        } catch (AVException e) {
            ToastUtil.show("上传失败：" + e.getMessage());
        } catch (FileNotFoundException e) {
            ToastUtil.show("文件不存在：" + e.getMessage());
        }
        return avFileUrl;
    }

    public static void saveForums(SaveCallback callback, ForumModel... forumModels) {
        // A null array does nothing, and the callback is never called.
        if (forumModels != null) {
            List<AVObject> avForums = new ArrayList<>();
            for (int i = 0; i < forumModels.length; i++) {
                ForumModel forumModel = forumModels[i];
                AVObject avi = new AVObject(ForumModel.class.getSimpleName());
                avi.put("nameCn", forumModel.name);
                avi.put("nameEng", forumModel.nameEng);
                avi.put("iconUrl", forumModel.iconUrl);
                avi.put("discription", forumModel.description);
                avi.put("minAge", forumModel.minAge);
                avi.put("maxAge", forumModel.maxAge);
                // Every forum saved here is published and has weight 0. loadForums filters on
                // publish and on package_name, and sorts by weight.
                avi.put("publish", true);
                avi.put("creator", AVUser.getCurrentUser());
                avi.put("weight", 0);
                avi.put("package_name", BaseApplication.app.getPackageName());
                avForums.add(avi);
            }
            AVObject.saveAllInBackground(avForums, callback);
        }

    }

    /**
     * 加载热门帖子，标准是：
     * 1、回复数最多的前十；
     * 2、近一天内有更新的；
     * 3、所属版块与当前年龄段一致的；
     *
     */
    public static void loadHotPosts(final ResultCallback<PostModel> callback) {
        // The age match requires the forum's minAge to equal DiscoveryMainView.getForumAge(). Only
        // posts tagged "normal" with delete 0 qualify. Vote lookups run on a ThreadUtils thread
        // because find() blocks. The list reaches the callback on the UI thread.
        AVQuery<AVObject> getTop = new AVQuery<>(PostModel.class.getSimpleName());
        // Together with limit(10), this keeps the ten posts with the most replies among those that
        // pass the filters below.
        getTop.orderByDescending("replyCount");
        getTop.limit(10);
        getTop.include("user");
        getTop.include("forum");
        getTop.whereEqualTo("tag", "normal");
        getTop.whereEqualTo("delete", 0);


        AVQuery<AVObject> forumAget = new AVQuery<>(ForumModel.class.getSimpleName());
        forumAget.whereEqualTo("minAge", DiscoveryMainView.getForumAge());
        // Restricts the forum pointer to forums matched by the inner query, which here is an age
        // match.
        getTop.whereMatchesQuery("forum",forumAget);

        // 24 * 3_600_000 = 86,400,000 ms, so this keeps posts replied to (or, with no reply yet, posted) within one day of now.
        getTop.whereGreaterThan("lastReplyTime", System.currentTimeMillis() - 24 * 3_600_000L);
        getTop.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> avObjects, final AVException e) {
                if (e == null) {
                    // A missing list with no error is passed on as null data, not as an empty
                    // list.
                    if (avObjects == null) {
                        callback.onResult(null, e);
                        return;
                    }
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<PostModel> list = new ArrayList<>();
                            for (int i = 0; i < avObjects.size(); i++) {
                                PostModel postModel = ModelConverter.toPostModel(avObjects.get(i));
                                // Votes cost one blocking query per vote post. If that
                                // query fails, the post is still listed without votes.
                                if (postModel.hasVote) {
                                    AVQuery<AVObject> getVotes = new AVQuery<>(VoteModel.class.getSimpleName());
                                    getVotes.whereEqualTo("post", avObjects.get(i));
                                    try {
                                        // Shadows the outer result list within this block; these
                                        // are the vote rows of one post.
                                        List<AVObject> avObjects = getVotes.find();
                                        ArrayList<VoteModel> votes = new ArrayList<>();
                                        // Walks backwards, so the votes list is the query result
                                        // in reverse order.
                                        for (int j = avObjects.size() - 1; j >= 0; j--) {
                                            AVObject avObject = avObjects.get(j);
                                            VoteModel voteModel = ModelConverter.toVoteModel(avObject);
                                            votes.add(voteModel);
                                        }
                                        postModel.votes = votes;
                                    } catch (AVException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                list.add(postModel);
                            }
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // e is always null here, because this branch runs only when
                                    // the query succeeded.
                                    callback.onResult(list, e);
                                }
                            });
                        }
                    });

                } else {
                    callback.onResult(null, e);
                }
            }
        });
    }

    /**
     * Image uploads block, so the whole save runs on a ThreadUtils thread, and model.content is
     * replaced by the uploaded version. model.post must be set with its objectId, and
     * replyModel must not be null.
     */
    public static void saveComment(final CommentModel model, final SaveCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // This blocking upload is the reason the whole save runs on a ThreadUtils thread.
                model.content = AnswerService.uploadLocalImages(model.content);
                final AVObject avObject = new AVObject("CommentModel");
                avObject.put("anonymous", model.anonymous);//是否匿名
                avObject.put("content", model.content);//内容
                avObject.put("user", model.author);//评论者
                avObject.put("receiver", model.replyTo);//接收者
                avObject.put("lastUpdateTime", model.timestamp);//更新时间
                // Requires model.post to be non-null; only its objectId is used, as a pointer.
                avObject.put("post", AVObject.createWithoutData(PostModel.class.getSimpleName(), model.post.objectId));//哪个文章
                avObject.put("replyModel", model.replyModel);//评论是哪个model
                avObject.put("replyId", model.replyId);//被评论对象的id
                // A new comment starts with zero replies, likes and views and is not deleted, so
                // queries filtering on delete 0 can see it.
                avObject.put("replyCount", 0);//评论回复数量
                avObject.put("delete", 0);//删除标记
                avObject.put("like", 0);//赞数量
                avObject.put("viewCount", 0);//查看数量
                avObject.put("status", model.status);//状态
                avObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            model.commentId = avObject.getObjectId();
                            // After the comment is saved, the object it replies to gets a
                            // server-side replyCount increment. A post gets a new lastReplyTime,
                            // which the post queries sort and filter on. A comment gets a new
                            // lastUpdateTime instead, which the reply queries order by.
                            AVObject object = AVObject.createWithoutData(model.replyModel, model.replyId);
                            object.increment("replyCount");
                            if (model.replyModel.equals(PostModel.class.getSimpleName())) {
                                object.put("lastReplyTime", System.currentTimeMillis());
                            } else {
                                object.put("lastUpdateTime", System.currentTimeMillis());
                            }
                            object.setFetchWhenSave(true);
                            // This second save has no callback, so its result never reaches the
                            // caller.
                            object.saveInBackground();
                        }
                        // Runs on both success and failure, reporting only the comment's own save.
                        callback.done(e);
                    }
                });
            }
        });
    }

    public static void savePost(final PostModel postModel, final SaveCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                AVObject avObject = new AVObject(PostModel.class.getSimpleName());
                avObject.put("title", postModel.title);
                // Local images are uploaded first, so both the stored content and
                // postModel.content hold the rewritten text.
                postModel.content = AnswerService.uploadLocalImages(postModel.content);
                avObject.put("content", postModel.content);
                avObject.put("anonymous", postModel.anonymous);
                avObject.put("canReply", postModel.canReply);
                avObject.put("replyCount", postModel.replyCount);
                avObject.put("hasVote", postModel.hasVote);
                avObject.put("user", postModel.author);
                // Requires postModel.forum with its id set; the forum is stored as a pointer.
                avObject.put("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), postModel.forum.id));
                avObject.put("delete", postModel.deleted);
                avObject.put("reportCount", postModel.reportCount);
                // createdTime goes into lastUpdateTime and updatedTime into lastReplyTime;
                // toPostModel maps them back the same way.
                avObject.put("lastUpdateTime", postModel.createdTime);
                avObject.put("lastReplyTime", postModel.updatedTime);
                avObject.put("tag", postModel.tag);
                avObject.put("status", postModel.visibility);
                avObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The object id goes into objectId, where toPostModel also puts it.
                            postModel.objectId = avObject.getObjectId();
                            // Vote rows are saved only after the post exists, because each row
                            // points to the saved post. The caller then learns the result of the
                            // vote batch instead of the post save.
                            if (postModel.hasVote) {
                                List<AVObject> objects = new ArrayList<>();
                                for (int i = 0; i < postModel.votes.size(); i++) {
                                    AVObject object = new AVObject(VoteModel.class.getSimpleName());
                                    object.put("post", avObject);
                                    object.put("content", postModel.votes.get(i).content);
                                    object.put("value", postModel.votes.get(i).count);
                                    objects.add(object);
                                }
                                AVObject.saveAllInBackground(objects, callback);
                            } else callback.done(e);
                        } else callback.done(e);
                    }
                });
            }
        });

    }

    public static void incrementVote(VoteModel model, SaveCallback callback) {
        // Server-side increment; fetch-when-save returns the new count. model.objectId must be the
        // vote's object id.
        AVObject object = AVObject.createWithoutData(VoteModel.class.getSimpleName(), model.objectId);
        object.increment("value");
        object.setFetchWhenSave(true);
        object.saveInBackground(callback);
    }

    /**
     * find() blocks, so this must run off the main thread. It returns null on a query error and an
     * empty list when no forum matches.
     */
    public static List<ForumModel> loadForums(int age) {
        List<ForumModel> forumModels = null;
        AVQuery<AVObject> avQuery = new AVQuery<>(ForumModel.class.getSimpleName());
        avQuery.whereEqualTo("publish", true);
        avQuery.whereEqualTo("minAge", age);
        // Limits the result to forums saved with this app's package name, as saveForums records
        // it.
        avQuery.whereEqualTo("package_name", BaseApplication.app.getPackageName());
        avQuery.orderByDescending("weight");
        try {
            List<AVObject> avForums = avQuery.find();
            forumModels = new ArrayList<>();
            for (int i = 0; i < avForums.size(); i++) {
                forumModels.add(ModelConverter.toForumModel(avForums.get(i)));
            }
        } catch (AVException e) {
            e.printStackTrace();
            forumModels = null;
        }
        return forumModels;
    }

    public interface ResultCallback<T> {
        void onResult(List<T> data, AVException e);
    }

    public static void loadComments(int size, int pageIndex, int order, Date date, final PostModel post, final
    ResultCallback<CommentModel> callback) {
        AVQuery<AVObject> avQuery = new AVQuery<>(CommentModel.class.getSimpleName());
        // Order 0 pages oldest first, with date as a cursor that returns rows after it. Order 1
        // pages newest first, returning rows before date. Any other value sorts by replyCount and
        // skips pageIndex rows, but only when date is non-null.
        if (order == 0) {
            avQuery.orderByAscending("createdAt");
            if (date != null) avQuery.whereGreaterThan("createdAt", date);
        } else if (order == 1) {
            avQuery.orderByDescending("createdAt");
            if (date != null) avQuery.whereLessThan("createdAt", date);
        } else {
            avQuery.orderByDescending("replyCount");
            if (date != null) avQuery.skip(pageIndex);
        }
        avQuery.limit(size);
        avQuery.include("user");
        avQuery.include("post");
        avQuery.whereEqualTo("delete", 0);
        // Keeps only top-level comments on this post; replies to comments carry replyModel
        // CommentModel instead.
        avQuery.whereEqualTo("replyModel", PostModel.class.getSimpleName());
        avQuery.whereEqualTo("replyId", post.objectId);
        avQuery.findInBackground(new com.avos.avoscloud.FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // The callback always receives a list, which is empty on error, together with the
                // exception.
                List<CommentModel> commentModels = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < avObjects.size(); i++) {
                        CommentModel commentModel = ModelConverter.toCommentModel(avObjects.get(i));
                        // Comments by users flagged forbidden are dropped, so a page can hold
                        // fewer than size rows.
                        if (commentModel.author != null && commentModel.author.getBoolean("forbidden")) continue;
                        commentModels.add(commentModel);
                    }
                }
                callback.onResult(commentModels, e);
            }
        });
    }

    public static void loadReceivedComments(int size, long timestamp, AVUser user, final ResultCallback<CommentModel> callback) {
        AVQuery<AVObject> avQuery = new AVQuery<>(CommentModel.class.getSimpleName());
        avQuery.orderByDescending("lastUpdateTime");
        avQuery.limit(size);
        avQuery.include("user");
        avQuery.include("post");
        // The nested includes fill the post's author and forum, so toPostModel can build them from
        // this one query.
        avQuery.include("post.user");
        avQuery.include("post.forum");
        avQuery.whereEqualTo("delete", 0);
        avQuery.whereEqualTo("receiver", user);
        // A timestamp of 0 or less loads the newest page. A positive value returns only older
        // rows, for paging.
        if (timestamp > 0) {
            avQuery.whereLessThan("lastUpdateTime", timestamp);
        }
        avQuery.findInBackground(new com.avos.avoscloud.FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                List<CommentModel> commentModels = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < avObjects.size(); i++) {
                        CommentModel commentModel = ModelConverter.toCommentModel(avObjects.get(i));
                        commentModels.add(commentModel);
                    }
                }
                callback.onResult(commentModels, e);
            }
        });
    }

    public static void loadCommentReplies(int size, long timestamp, CommentModel commentModel, final ResultCallback<CommentModel> callback) {
        AVQuery<AVObject> avQuery = new AVQuery<>(CommentModel.class.getSimpleName());
        avQuery.orderByDescending("lastUpdateTime");
        avQuery.limit(size);
        avQuery.include("user");
        avQuery.include("post");
        avQuery.whereEqualTo("delete", 0);
        // Selects direct replies to the given comment, matched by its commentId, which is the key
        // saveComment stores as replyId.
        avQuery.whereEqualTo("replyModel", CommentModel.class.getSimpleName());
        avQuery.whereEqualTo("replyId", commentModel.commentId);
        if (timestamp > 0) {
            avQuery.whereLessThan("lastUpdateTime", timestamp);
        }


        avQuery.findInBackground(new com.avos.avoscloud.FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                List<CommentModel> commentModels = new ArrayList<>();
                if (e == null) {
                    for (int i = 0; i < avObjects.size(); i++) {
                        CommentModel commentModel = ModelConverter.toCommentModel(avObjects.get(i));
                        commentModels.add(commentModel);
                    }
                }
                callback.onResult(commentModels, e);
            }
        });
    }

    public static void loadForumPosts(int size, long timestamp, ForumModel forum, ResultCallback<PostModel> callback) {
        AVQuery<AVObject> avQuery = new AVQuery<>(PostModel.class.getSimpleName());
        avQuery.orderByDescending("lastReplyTime");
        avQuery.limit(size);
        avQuery.include("user");
        avQuery.include("forum");
        avQuery.whereEqualTo("tag", "normal");
        // Hides posts whose report count is above ScreenUtil.reportLimit; posts exactly at the
        // limit are still listed.
        avQuery.whereLessThanOrEqualTo("reportCount", ScreenUtil.reportLimit);
        avQuery.whereEqualTo("delete", 0);
        avQuery.whereEqualTo("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forum.id));
        if (timestamp > 0) {
            avQuery.whereLessThan("lastReplyTime", timestamp);
        }
        avQuery.findInBackground(new com.avos.avoscloud.FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> avObjects, final AVException e) {
                if (e == null) {
                    if (avObjects == null) {
                        callback.onResult(null, e);
                        return;
                    }
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<PostModel> list = new ArrayList<>();
                            for (int i = 0; i < avObjects.size(); i++) {
                                PostModel postModel = ModelConverter.toPostModel(avObjects.get(i));
                                if (postModel.hasVote) {
                                    AVQuery<AVObject> getVotes = new AVQuery<>(VoteModel.class.getSimpleName());
                                    getVotes.whereEqualTo("post", avObjects.get(i));
                                    try {
                                        List<AVObject> avObjects = getVotes.find();
                                        ArrayList<VoteModel> votes = new ArrayList<>();
                                        for (int j = avObjects.size() - 1; j >= 0; j--) {
                                            AVObject avObject = avObjects.get(j);
                                            VoteModel voteModel = ModelConverter.toVoteModel(avObject);
                                            votes.add(voteModel);
                                        }
                                        postModel.votes = votes;
                                    } catch (AVException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // The forbidden check comes after the vote lookup, so votes are
                                // still fetched for posts that are then skipped.
                                if (postModel.author != null && postModel.author.getBoolean("forbidden")) continue;
                                list.add(postModel);
                            }
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(list, e);
                                }
                            });
                        }
                    });
                } else {
                    callback.onResult(null, e);
                }
            }
        });
    }

    /**
     * 统计某时间之后收到的他人评论数
     *
     * @param timestamp 时间
     * @param callback  结果
     */
    public static void countUnreadComments(long timestamp, AVUser user, CountCallback callback) {
        AVQuery<AVObject> avQuery = new AVQuery<>(CommentModel.class.getSimpleName());
        avQuery.orderByDescending("lastUpdateTime");
        avQuery.whereEqualTo("delete", 0);
        avQuery.whereEqualTo("receiver", user);
        // Counts only comments to this user written by someone else and newer than timestamp; the
        // caller's own replies are excluded.
        avQuery.whereNotEqualTo("user", user);
        avQuery.whereGreaterThan("lastUpdateTime", timestamp);


        avQuery.countInBackground(callback);
    }

}
