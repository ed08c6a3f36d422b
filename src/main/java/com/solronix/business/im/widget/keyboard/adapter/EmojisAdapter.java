/*
 * Binds a list of EmojiEntity objects to grid cells, each showing a drawable looked up by the
 * entity's file name, and passes cell taps to an OnEmojiItemListener. The owner calls setHeight,
 * which stores the sizes and asks the grid to rebind, so new and recycled cells both get them.
 * Until setHeight runs, both sizes are 0. The listener can be set at any time, because each click
 * reads the field when it fires.
 */
package com.solronix.business.im.widget.keyboard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solronix.business.R;
import com.solronix.business.im.widget.keyboard.callback.OnEmojiItemListener;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;

import java.util.List;

/**
 * Grid adapter for one page of emojis. Cell and image sizes come from setHeight and are applied
 * to every cell it binds, recycled ones too.
 */
public class EmojisAdapter extends BaseAdapter {
	private Context mContext;
	private List<EmojiEntity> mEmojiEntities;

	private LayoutInflater mInflater;

	private OnEmojiItemListener mOnItemListener;

	/**
	 * Zero until setHeight is called, so cells inflated before then get a height of 0.
	 */
	private int mItemHeight = 0;
	/**
	 * Side of the square image area, equal to mItemHeight minus padding; a height of 60 with
	 * padding 10 gives 50.
	 */
	private int mImgHeight = 0;
	
	public EmojisAdapter(Context context, List<EmojiEntity> emojiEntities) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mEmojiEntities = emojiEntities;
	}

	@Override
	public int getCount() {
		return mEmojiEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return mEmojiEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the layout params are replaced right away with
			// grid-cell params of the current height.
			convertView = mInflater.inflate(R.layout.item_emoji, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
			holder.iv_face = (ImageView) convertView
					.findViewById(R.id.item_iv_face);
			holder.rl_content = (RelativeLayout) convertView
					.findViewById(R.id.rl_content);
			holder.rl_parent = (RelativeLayout) convertView
					.findViewById(R.id.rl_parent);

			// The image area is a square of mImgHeight, centred in the cell.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mImgHeight, mImgHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			holder.rl_content.setLayoutParams(params);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled cell takes the size set since it was inflated.
			convertView.getLayoutParams().height = mItemHeight;
			holder.rl_content.getLayoutParams().width = mImgHeight;
			holder.rl_content.getLayoutParams().height = mImgHeight;
		}

		// A null entry skips binding, so the cell keeps the image and click listener from its last
		// use.
		final EmojiEntity emoticonBean = mEmojiEntities.get(position);
		if (emoticonBean != null) {

			holder.rl_parent.setBackgroundResource(R.drawable.iv_face);
			holder.iv_face
					.setImageResource(KeyboardUtils.getResouceID(
							mContext, emoticonBean
							.getFileName(), "drawable"));
			// A new listener is set on each bind, so a recycled cell reports the emoji at its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnItemListener != null){							
						mOnItemListener.onItemClick(emoticonBean);
					}
				}
			});
		}

		return convertView;
	}

	class ViewHolder {
		public ImageView iv_face;
		public RelativeLayout rl_content;
		public RelativeLayout rl_parent;
	}

	public void setHeight(int height, int padding) {
		this.mItemHeight = height;
		// notifyDataSetChanged makes the grid rebind its cells, and rebinding is how the recycled
		// branch applies the new sizes.
		this.mImgHeight = mItemHeight - padding;
		notifyDataSetChanged();
	}

	public void setOnItemListener(OnEmojiItemListener listener){
		this.mOnItemListener = listener;
	}
}
