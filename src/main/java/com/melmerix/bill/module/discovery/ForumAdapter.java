/*
 * Supplies a list view with one row per forum. setForums swaps in the list that getCount, getItem
 * and getView all read, and getView fills a reused or newly inflated row with the forum's icon,
 * name and description.
 */
package com.melmerix.bill.module.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmerix.bill.R;
import com.melmerix.forum.model.ForumModel;
import com.melmerix.util.ImageDisplayOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** The forum rows of the discovery tab: icon, name and description. */
public class ForumAdapter extends BaseAdapter {
    private List<ForumModel> forums = new ArrayList<>();

    /**
     * Stores the given list as it is; a null list makes getCount throw.
     */
    public void setForums(List<ForumModel> forums) {
        this.forums = forums;
    }

    public ForumModel getForum(int index) {
        return forums.get(index);
    }

    @Override
    public int getCount() {
        return forums.size();
    }

    @Override
    public Object getItem(int position) {
        return getForum(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not follow a forum when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no row to recycle; a recycled row keeps its views, and each
        // of the three fields below is overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_forum_item, parent, false);
        }
        ForumModel forum = getForum(position);
        ImageLoader.getInstance().displayImage(forum.iconUrl, (ImageView) convertView.findViewById(R.id.imgForumIcon),
                ImageDisplayOptions.defaultAvatarOptions());
        ((TextView) convertView.findViewById(R.id.tvForumName)).setText(forum.name);
        ((TextView) convertView.findViewById(R.id.tvForumDes)).setText(forum.description);
        return convertView;
    }
}
