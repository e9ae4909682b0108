/*
 * A fragment that shows a grid of faces and a delete button and passes both kinds of click to one
 * listener. isShow is its single visibility state: show and hide set it and apply it to the view
 * if one exists, and onCreateView applies it again when the view is made. The face list is loaded
 * in onCreateView and is shared by the adapter and the click handler.
 */
package com.calnolia.zzchatroom.emoji;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.face.FaceConversionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The face keyboard placed under a chat input: a grid of faces and a delete button. It starts
 * hidden; show/hide may be called before its view exists (the transaction that adds it is
 * asynchronous), the state is applied when the view is made.
 */
public class EmojiKeyboardFragment extends Fragment {

	/**
	 * Defaults to hidden, so the first view made is GONE unless showEmojiKeyBoard ran first.
	 */
	private boolean isShow = false;
	private OnEmojiClickListener onEmojiClickListener;
	private List<Emojicon> emojis = new ArrayList<Emojicon>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emoji_keyboard, container, false);
		// Grid positions index this list, so the adapter and the click handler must both read this
		// same list.
		emojis = FaceConversionUtil.getInstace().getEmojiList(getActivity());
		GridView grid = (GridView) view.findViewById(R.id.gv_emoji);
		grid.setAdapter(new EmojiAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A click that comes before setOnEmojiClickListener has been called is ignored.
				if (onEmojiClickListener != null) {
					onEmojiClickListener.onEmojiClick(emojis.get(position));
				}
			}
		});
		view.findViewById(R.id.btn_emoji_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiClickListener != null) {
					onEmojiClickListener.onDeleteButtonClick(v);
				}
			}
		});
		// Applies a show or hide that was requested before the view existed.
		view.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return view;
	}

	public void setOnEmojiClickListener(OnEmojiClickListener listener) {
		onEmojiClickListener = listener;
	}

	public void showEmojiKeyBoard() {
		isShow = true;
		if (getView() != null) {
			getView().setVisibility(View.VISIBLE);
		}
	}

	public void hideEmojiKeyBoard() {
		isShow = false;
		if (getView() != null) {
			getView().setVisibility(View.GONE);
		}
	}

	public boolean isShow() {
		return isShow;
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since the list has no other key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled ImageView when the grid offers one; only a new view gets its
			// size and scale type set.
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				// Converts 40dp to pixels, for example 80 px at density 2.0, so faces keep the
				// same size across screens.
				int size = (int) (40 * parent.getResources().getDisplayMetrics().density);
				iv = new ImageView(parent.getContext());
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			iv.setImageResource(emojis.get(position).getResId());
			return iv;
		}
	}
}
