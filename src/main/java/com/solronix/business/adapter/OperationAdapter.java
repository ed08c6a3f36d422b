/*
 * Shows a grid of operation entries, each with an icon and a description, and reports the pole id
 * of a tapped entry to a ResultCallback. setItems replaces the whole list and refreshes the view.
 * onCreateViewHolder inflates each item and forces it to a square one third of
 * DisplayUtils.screenWidth on each side, and onBindViewHolder fills it and attaches the tap
 * listener.
 */
package com.solronix.business.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.callback.ResultCallback;
import com.solronix.business.domain.OperationDomain;
import com.solronix.business.tools.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: OperationAdapter
 */
public class OperationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	/**
	 * Owned by the adapter; setItems copies entries into it rather than keeping the caller's list.
	 */
	private List<OperationDomain> items;
	private LayoutInflater inflater;
	/**
	 * Computed once in the constructor and applied to every item view, so a later change to
	 * screenWidth does not resize cells.
	 */
	private RecyclerView.LayoutParams itemParams;
	private ResultCallback listener;

	public void setItems(List<OperationDomain> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public OperationAdapter(Context context, ResultCallback listener) {
		inflater = LayoutInflater.from(context);
		this.items = new ArrayList<>();
		this.itemParams = new RecyclerView.LayoutParams(DisplayUtils.screenWidth / 3, DisplayUtils.screenWidth / 3);
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof OperationViewHolder){
			OperationDomain item = items.get(position);
			final OperationViewHolder holder = (OperationViewHolder) viewHolder;
			holder.icon.setImageResource(item.getIconRes());
			holder.descText.setText(item.getDesc());

			// Copied to a final local so the listener reports the id of the item bound at this
			// moment; a rebind installs a new listener.
			final String poleId = item.getPoleId();
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null callback makes taps do nothing.
					if (listener != null) listener.onResult(poleId);
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
		View itemView = inflater.inflate(R.layout.fragment_operation_recycler_item, viewGroup, false);
		OperationViewHolder viewHolder = new OperationViewHolder(itemView);
		return viewHolder;
	}

	public class OperationViewHolder extends RecyclerView.ViewHolder{
		public ImageView icon;
		public TextView descText;
		public LinearLayout container;
		public OperationViewHolder(View itemView) {
			super(itemView);
			// Every holder gets the same shared square size before its view is attached.
			itemView.setLayoutParams(itemParams);
			this.icon = (ImageView) itemView.findViewById(R.id.iv_operation_item_icon);
			this.descText = (TextView) itemView.findViewById(R.id.tv_operation_item_desc);
			this.container = (LinearLayout) itemView.findViewById(R.id.ll_operation_item_container);
		}
	}
}
