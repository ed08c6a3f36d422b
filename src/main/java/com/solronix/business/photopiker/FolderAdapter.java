/*
 * Feeds a list of PhotoSelection folders to a popup list, one row per folder, showing a cover
 * image, the folder name, how many paths it holds and a check mark. The row whose position equals
 * selectedIndex gets the visible check mark, and setSelectedIndex moves it and makes every visible
 * row rebind. Rows are recycled through convertView. Each row's tag holds a FolderViewHolder, so
 * child views are looked up only once per inflated row.
 */
package com.solronix.business.photopiker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solronix.business.R;
import com.solronix.business.photopiker.domain.PhotoSelection;

import java.util.List;

/**
 * popup窗口中的Folder数据适配器
 *
 */
public class FolderAdapter extends BaseAdapter {

    private Activity activity;
    private List<PhotoSelection> folders;
    /**
     * Starts at 0, so the first row shows the check mark until setSelectedIndex is called.
     */
    private int selectedIndex = 0;
    private LayoutInflater inflater;

    public FolderAdapter(List<PhotoSelection> folders, Activity activity) {
        this.folders = folders;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * There is no bounds check: an index outside the list leaves every row unchecked, since no
     * position will ever match it.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 加载封面图片
     *
     * @param url
     * @param imageView
     */
    public void loadCover(String url, ImageView imageView) {
        // The path is turned into a file URI and decoded at 360 by 360 pixels with a center crop.
        // The placeholder drawable shows until loading ends.
        Glide.with(activity)
                .load("file://" + url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(360, 360)
                .diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()
                .crossFade()
                .placeholder(R.drawable.aot)
                .into(imageView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder = null;


        // A recycled row already carries its holder in its tag, so only a freshly inflated row
        // needs the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_photo_picker_pop_list_item, null);
            holder = new FolderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        PhotoSelection selection = folders.get(position);
        loadCover(selection.getOwner(), holder.coverView);
        holder.nameView.setText(selection.getName());
        // The count text is the size of the folder's path list plus a suffix; for example, 12
        // paths gives "12 张".
        holder.countView.setText(String.valueOf(selection.getPaths().size()) + " 张");
        if (position == selectedIndex) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
            // change size when the mark moves.
            holder.checkedView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * 文件夹列表项ViewHolder
     *
     *
     */
    public static class FolderViewHolder {
        private ImageView checkedView;      // 选中标识
        private ImageView coverView;        // 封面
        private TextView countView;         // 图片数量
        private TextView nameView;          // 文件名称

        /**
         * Looks up the four child views once, when the row is first inflated.
         */
        public FolderViewHolder(View convertView) {
            checkedView = (ImageView) convertView.findViewById(R.id.is_checked);
            coverView = (ImageView) convertView.findViewById(R.id.id_dir_item_image);
            countView = (TextView) convertView.findViewById(R.id.id_dir_item_count);
            nameView = (TextView) convertView.findViewById(R.id.id_dir_item_name);
        }
    }

}
