/*
 * Turns AVObject rows into the forum's PostModel, ForumModel, VoteModel and CommentModel, and
 * pulls image sources out of post HTML. Each converter returns null for a null row and nests the
 * others for pointer columns: a comment holds a post, and a post holds a forum. The converted
 * fields come only from the included columns, so a pointer that was not included yields a model
 * with empty fields.
 */
package com.melmerix.forum.data;

import com.avos.avoscloud.AVObject;
import com.melmerix.base.util.Task;
import com.melmerix.forum.model.CommentModel;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.forum.model.PostModel;
import com.melmerix.forum.model.VoteModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModelConverter {
    public static PostModel toPostModel(AVObject avObject) {
        if (avObject == null) return null;
        PostModel model = new PostModel();
        // CloudRepository.savePost writes the same columns back, so change both together.
        model.objectId = avObject.getObjectId();
        model.title = avObject.getString("title");
        model.content = avObject.getString("content");
        model.anonymous = avObject.getBoolean("anonymous");
        model.canReply = avObject.getBoolean("canReply");
        model.hasVote = avObject.getBoolean("hasVote");
        model.author = avObject.getAVUser("user");
        model.forum = toForumModel(avObject.getAVObject("forum"));
        model.deleted = avObject.getInt("delete");
        model.createdTime = avObject.getLong("lastUpdateTime");
        model.updatedTime = avObject.getLong("lastReplyTime");
        model.tag = avObject.getString("tag");
        // status is filled from the replyCount column.
        model.status = avObject.getInt("replyCount");
        return model;
    }


    public static List<String> parseImageUrls(String content) {
        // Every local: becomes file: before scanning.
        content = content.replaceAll("local:", "file:");
        int index = 0;
        List<String> images = new ArrayList<>();
        while (content.indexOf("<img src=", index) != -1) {
            int i = content.indexOf("<img src=", index);
            int j = content.indexOf("://", i);
            // When no :// follows the tag, j is -1. The first pass sets index to the tag start.
            // The next pass finds the same tag with index equal to i and skips past it.
            if (j < i) {
                if (index == i) {
                    index = i + "<img src=".length();
                    continue;
                } else {
                    index = i;
                    continue;
                }
            }
            String protocol = content.substring(i + "<img src=\"".length(), j);
            if (protocol.equals("file")) {
                int k = content.indexOf("\"/>", i);
                if (k < 0) return images;
                String imagePath = content.substring(i + "<img src=\"file://".length(), k);
                index = k + "\"/>".length();
                images.add("file://" + imagePath);
            } else if (protocol.equals("local")) {
                index = i + "<img src=".length();
                continue;
            } else if (protocol.equals("http")) {//网络图片
                int k = content.indexOf("\"/>", i + "<img src=\"".length());
                if (i + "<img src=\"".length() > k) return images;
                String url = content.substring(i + "<img src=\"".length(), k);
                // A web image whose URL hash names an existing file in Task.imageCacheDir is
                // returned as that local file; otherwise the URL itself is returned.
                String localName = url.hashCode() + "";
                File image = new File(Task.imageCacheDir + localName);
                if (image.exists()) {
                    index = k + "\"/>".length();
                    images.add("file://" + Task.imageCacheDir + localName);
                } else {
                    index = k + "\"/>".length();
                    images.add(url);
                }
            } else {
                // 其他协议的图片跳过该标签
                index = i + "<img src=".length();
            }
        }
        return images;
    }

    public static ForumModel toForumModel(AVObject avObject) {
        if (avObject == null) return null;
        ForumModel model = new ForumModel();
        model.name = avObject.getString("nameCn");
        model.minAge = avObject.getInt("minAge");
        model.maxAge = avObject.getInt("maxAge");
        model.description = avObject.getString("discription");
        model.iconUrl = avObject.getString("iconUrl");
        // publish is always set to true, and nameEng is not read back.
        model.publish = true;
        model.id = avObject.getObjectId();
        return model;
    }

    public static VoteModel toVoteModel(AVObject avObject) {
        if (avObject == null) return null;
        VoteModel model = new VoteModel();
        model.count = avObject.getInt("value");
        // incrementVote uses the object id to address the row.
        model.objectId = avObject.getObjectId();
        model.content = avObject.getString("content");
        return model;
    }


    public static CommentModel toCommentModel(AVObject avObject) {
        if (avObject == null) return null;
        CommentModel model = new CommentModel();
        model.commentId = avObject.getObjectId();
        model.content = avObject.getString("content");
        model.anonymous = avObject.getBoolean("anonymous");
        model.author = avObject.getAVUser("user");
        model.replyTo = avObject.getAVUser("receiver");
        // replyModel holds the class name of the replied-to object and replyId holds its id.
        // saveComment uses both to update that object.
        model.replyModel = avObject.getString("replyModel");
        model.replyId = avObject.getString("replyId");
        model.replyCount = avObject.getInt("replyCount");
        model.viewCount = avObject.getInt("viewCount");
        model.upVotes = avObject.getInt("like");
        model.deleted = avObject.getInt("delete");
        model.timestamp = avObject.getLong("lastUpdateTime");
        // The post is converted only as far as the query included it.
        model.post = toPostModel(avObject.getAVObject("post"));
        model.createdDate = avObject.getCreatedAt();
        return model;
    }

}
