/*
 * Shows a grid of round images, one per name in the given array, each loaded from the NewFace
 * asset folder through the supplied BitmapUtils. The constructor sets loading, failure and
 * bitmap-format defaults on that BitmapUtils before any view is bound.
 */
package com.calnolia.zzchatroom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lidroid.xutils.BitmapUtils;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.widget.CircleImageView;

public class GridViewAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;
    BitmapUtils bitmapUtils;
    private String list_image[]= null;
    AssetManager assets = null;

    public GridViewAdapter(Context c, String list[], AssetManager manager, BitmapUtils bitmapUtils) {
        this.assets = manager;
        this.context = c;
        this.list_image = list;
        inflater = LayoutInflater.from(c);
        this.bitmapUtils = bitmapUtils;
        // These defaults are set on the instance passed in, so they also apply to any other code
        // sharing that BitmapUtils.
        this.bitmapUtils.configDefaultLoadingImage(R.drawable.image_loading);
        this.bitmapUtils.configDefaultLoadFailedImage(R.drawable.image_error);
        this.bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    @Override
    public int getCount() {
        return list_image.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the image name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageWrapper viewHolder =null;
        if (convertView == null) {
            viewHolder = new ImageWrapper();
            convertView = inflater.inflate(R.layout.gridview_item, null);
            viewHolder.imageView = (CircleImageView) convertView.findViewById(R.id.headicon);
            convertView.setTag(viewHolder);
            // Padding of 10 pixels on each side is set once, when the cell is first inflated;
            // recycled cells keep it.
            convertView.setPadding(10, 10, 10, 10);
        }else{
            viewHolder = (ImageWrapper) convertView.getTag();
        }
        // The path is the folder prefix plus the array entry, e.g. "smile.png" becomes
        // "assets/NewFace/smile.png"; BitmapUtils shows the loading or failure drawable until or
        // unless it resolves.
        bitmapUtils.display(viewHolder.imageView,"assets/NewFace/"+list_image[position]);
        return convertView;
    }

    class ImageWrapper {
        CircleImageView imageView;
    }

}
