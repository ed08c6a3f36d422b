package com.solronix.business.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.base.util.DateFormats;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.msg.MsgSummaryItemDomain;
import com.solronix.business.tools.RichTextHelper;
import com.solronix.business.widget.TextViewFixTouchConsume;
import com.solronix.business.widget.drop.DropCover;
import com.solronix.business.widget.drop.WaterDrop;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @ClassName: MsgSummaryAdapter
 */
public class MsgSummaryAdapter extends BaseAdapter {
	private Context context;
	private AppVersionStore msgManager;
	private LayoutInflater inflater;
	/**
	 * The adapter's own copy of the data. setMessages replaces its contents, not the list object.
	 */
	private List<MsgSummaryItemDomain> messages = new ArrayList<MsgSummaryItemDomain>();

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public MsgSummaryAdapter(Context context) {
		super();
		this.context = context;
		msgManager = AppVersionStore.getInstance(context);
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MsgViewHolder holder;

		if (convertView == null) {
			// Rows are inflated once and their holder is reused, so bind must set every view; a
			// recycled row keeps its last state.
			convertView = inflater.inflate(R.layout.fragment_main_msg_list_item, null, false);
			holder = new MsgViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (MsgViewHolder) convertView.getTag();
		}

		holder.bind(position, messages.get(position));
		return convertView;
	}

	/**
	 * Passing null clears the list.
	 */
	public void setMessages(List<MsgSummaryItemDomain> messages) {
		this.messages.clear();
		if (messages != null) this.messages.addAll(messages);
		notifyDataSetChanged();
	}

	private class MsgViewHolder{
		private RoundedImageView icon;
		private TextView title;
		private TextViewFixTouchConsume desc;
		private TextView date;
		private View divider;
		private WaterDrop unreadDrop;

		private MsgViewHolder(View view){
			this.icon = (RoundedImageView) view.findViewById(R.id.iv_msg_list_item_pic);
			this.title = (TextView) view.findViewById(R.id.tv_msg_list_item_title);
			this.desc = (TextViewFixTouchConsume) view.findViewById(R.id.tv_msg_list_item_desc);
			this.date = (TextView) view.findViewById(R.id.tv_msg_list_item_date);
			this.divider = view.findViewById(R.id.v_msg_list_item_divider_last);
			this.unreadDrop = (WaterDrop) view.findViewById(R.id.drop);
		}

		private void bind(int position, final MsgSummaryItemDomain item){
			// Types "100" to "600" choose the icon and title; any other type sets neither.
			if (item.getMsgType().equals("200")) {
				icon.setImageResource(R.drawable.message_ic_business);
				title.setText("业务消息");
			} else if (item.getMsgType().equals("100")) {
				icon.setImageResource(R.drawable.message_ic_system);
				title.setText("系统消息");
			} else if (item.getMsgType().equals("300")) {
				icon.setImageResource(R.drawable.message_ic_card);
				title.setText("号卡消息");
			} else if (item.getMsgType().equals("400")) {
				icon.setImageResource(R.drawable.message_ic_notice);
				title.setText("公告消息");
			} else if (item.getMsgType().equals("500")) {
				icon.setImageResource(R.drawable.message_ic_recharge);
				title.setText("代充消息");
			} else if (item.getMsgType().equals("600")) {
				icon.setImageResource(R.drawable.message_ic_commission);
				title.setText("佣金消息");
			}

			// Only the last row shows the divider.
			if (position == getCount() - 1) {
				divider.setVisibility(View.VISIBLE);
			}else{
				divider.setVisibility(View.GONE);
			}

			RichTextHelper.setTextWithImageSpans(context, desc, item.getBody(), true);

			// 早于今天的消息与今天的消息使用不同的时间格式
			if (System.currentTimeMillis() - item.getCreateTime() > System.currentTimeMillis() % (24 * 60 * 60 * 1000)) {
				// currentTimeMillis % one day is the time since midnight UTC, not local midnight.
				// Example: at 10:00 UTC that is 36,000,000 ms, so a message 11 hours old gets the
				// past-day format.
				date.setText(DateFormats.pastDayFormat.format(new Date(item.getCreateTime())));
			}else{
				date.setText(DateFormats.todayFormat.format(new Date(item.getCreateTime())));
			}

			// The drag listener is set on every bind so that it always refers to this row's item.
			if (item.getUnread() > 0){
				unreadDrop.setVisibility(View.VISIBLE);
				unreadDrop.setText(String.valueOf(item.getUnread()));
				unreadDrop.setOnDragCompeteListener(new DropCover.OnDragCompeteListener() {
					@Override
					public void onDragComplete() {
						// Dragging the drop away marks the whole message type as read (state 1),
						// not a single message.
						msgManager.setReadState(context.getApplicationContext(), item.getMsgType(), 1);
					}
				});
			}else{
				unreadDrop.setVisibility(View.GONE);
			}
		}
	}
}
