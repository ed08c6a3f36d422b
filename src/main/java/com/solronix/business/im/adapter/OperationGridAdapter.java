/*
 * Fills the keyboard's operation grid from a fixed list of OperationEntity, with one inflated
 * item_operation cell for each entry. Each cell's drawable is looked up by the entity's icon name
 * each time the cell is bound. Tapping a cell passes the operation's function name, not its
 * position, to the listener set through setOnOperationClickListener.
 */
package com.solronix.business.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.im.widget.keyboard.callback.OnOperationClickListener;
import com.solronix.business.im.widget.keyboard.entity.OperationEntity;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;

import java.util.List;

/**
 * The keyboard's "more" panel: one cell for each operation (location, card, picture, annex); a
 * tapped cell tells the listener the operation's name.
 */
public class OperationGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<OperationEntity> operations;
    /**
     * May stay null, and clicks are then ignored. It is read when a click happens, so a listener
     * set after the cells are bound still receives their clicks.
     */
    private OnOperationClickListener listener;

    public OperationGridAdapter(Context context, List<OperationEntity> operations) {
        this.context = context;
        this.operations = operations;
    }

    public void setOnOperationClickListener(OnOperationClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return operations.size();
    }

    @Override
    public Object getItem(int position) {
        return operations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the entity's own id rather than the position, so an id stays with its operation.
        return operations.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_operation, parent, false);
        }
        final OperationEntity operation = operations.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_operation_icon);
        // Turns the icon name into a drawable resource id. A result of 0 is taken to mean no such
        // drawable, and the image is then not set.
        int iconId = KeyboardUtils.getResouceID(context, operation.getIcon(), "drawable");
        if (iconId != 0) {
            icon.setImageResource(iconId);
        }
        ((TextView) convertView.findViewById(R.id.tv_operation_name)).setText(operation.getFuncName());
        // A new click listener is bound on every getView and captures the final local, so a
        // recycled cell reports the operation now at its position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(operation.getFuncName());
                }
            }
        });
        return convertView;
    }
}
