/*
 * Feeds a GridView with one thumbnail cell for each PhotoData in the caller's list, followed by
 * one trailing add tile. The list passed to the constructor is stored as given and not copied, so
 * edits the caller makes show up on the next refresh. getView reuses cell views through ViewHolder
 * tags and loads each photo asynchronously at 80x80 through the ImageLoader singleton. A tap on a
 * cell's delete icon passes that cell's PhotoData to the CallBack registered with setCallbackFrom.
 */
package com.calnolia.zzchatroom.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.TopicAddActivity;

import java.util.ArrayList;

/**
 * @Description 简单的GridView适配器（已选图片，末项为添加按钮）
 */
public class ShowGridViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<TopicAddActivity.PhotoData> mDate;
    /**
     * Every holder created by this adapter, so that a finished image load can find whichever cells
     * currently show its URI. Holders are added when a view is inflated and are never removed.
     */
    private ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
    private Activity context;
    public CallBack callback;

    public interface CallBack {

        void removePick(View v, TopicAddActivity.PhotoData info);
    }

    public ShowGridViewAdapter(Activity context, ArrayList<TopicAddActivity.PhotoData> mDate) {
        this.mDate = mDate;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One extra cell for the add tile. With 3 photos the count is 4: positions 0 to 2 are
        // photos and position 3 is the tile.
        return mDate.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.show_gridview_item, null);
            holder.delimg = (ImageView) convertView.findViewById(R.id.delimg);
            holder.iv = (ImageView) convertView.findViewById(R.id.icon);
            holder.iconFore = (ImageView) convertView
                    .findViewById(R.id.iconFore);

            holderList.add(holder);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        if (position == getCount() - 1) {
            // The list is full when it holds AppContext.MAXIMG photos. The tile cell then stays in
            // the grid but is hidden, so it offers no way to add more.
            if (getCount() == AppContext.MAXIMG + 1) {
                holder.iv.setVisibility(View.INVISIBLE);
                holder.iconFore.setVisibility(View.INVISIBLE);
                holder.delimg.setVisibility(View.INVISIBLE);
            } else {

                holder.iv.setVisibility(View.VISIBLE);
                holder.iconFore.setVisibility(View.VISIBLE);
                holder.iv.setImageResource(R.drawable.make_maopao_add);
                holder.delimg.setVisibility(View.INVISIBLE);
                // Clearing the URI stops a pending load for a photo this recycled view used to
                // show from drawing over the add icon.
                holder.uri = "";
            }
        } else {

            holder.delimg.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.VISIBLE);

            TopicAddActivity.PhotoData pick = mDate.get(position);
            ImageLoader imageLoader = ImageLoader.getInstance();
            ImageSize imgsize = new ImageSize(80, 80);
            Uri uri = pick.uri;

            // Recorded before the load starts, so the completion listener can tell which holders
            // still show this photo.
            holder.uri = uri.toString();
            imageLoader.loadImage(uri.toString(), imgsize,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            // Matching by URI, instead of updating the holder captured here,
                            // matters because the view may be recycled for another position before
                            // the load finishes. Every cell showing the same URI gets the bitmap.
                            for (ViewHolder item : holderList) {
                                if (item.uri.equals(imageUri)) {
                                    item.iv.setImageBitmap(loadedImage);

                                }
                            }

                        }

                    });
        }

        // A new listener is attached on every bind, so the captured position always matches the
        // cell's current position. It reports the PhotoData at that position.
        holder.delimg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.removePick(v, mDate.get(position));
            }
        });

        return convertView;
    }

    /**
     * Must be called before any delete icon is tapped, because the click handler calls callback
     * directly.
     */
    public void setCallbackFrom(CallBack callback) {
        this.callback = callback;
    }

    static class ViewHolder {
        ImageView delimg;
        ImageView iv;
        ImageView iconFore;
        /**
         * Starts empty, so a holder that has never shown a photo matches no loaded image.
         */
        String uri = "";
    }

}
