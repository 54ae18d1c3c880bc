/*
 * Feeds the gallery grid from the app's screenshot list, one recycled cell per ScreenshotItem
 * showing its date, size, thumbnail and selection state. Selection lives in app.selectedPaths. The
 * adapter reads it to pick cell backgrounds and show checkboxes. As every checkbox's click
 * listener, it also adds or removes paths and asks the activity to refresh. Thumbnails come from
 * the app's shared ThumbnailCache, which loads them into each cell asynchronously.
 */
package com.cyvania.splendshot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GalleryAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private GalleryActivity activity;

    static class ViewHolder {
        RelativeLayout layout;
        ImageView image;
        TextView title;
        TextView subtitle;
        CheckBox check;
    }

    public GalleryAdapter(GalleryActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Any exception while reading the list is reported as an empty grid of 0 items.
        try{
            return activity.app.screenshots.size();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return getScreenshot(position);
    }

    /**
     * A bad position, or a list that fails to read, gives an empty ScreenshotItem instead of
     * throwing.
     */
    public ScreenshotItem getScreenshot(int position) {
        ScreenshotItem item;
        try {
            item = activity.app.screenshots.get(position);
        } catch (Exception e) {
            item = new ScreenshotItem();
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the path of the item most recently bound to this checkbox in getView.
        String path = (String)v.getTag();
        boolean checked = ((CheckBox)v).isChecked();

        if(checked)
            activity.app.selectedPaths.add(path);
        else
            activity.app.selectedPaths.remove(path);

        // The activity refreshes after every toggle, so it can react when the selection becomes
        // empty or non-empty.
        activity.updateSelectionUi();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        ScreenshotItem item;

        try {
            item = activity.app.screenshots.get(position);
        } catch (Exception e) {
            item = new ScreenshotItem();
            e.printStackTrace();
        }

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.gallery_item, null);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.grid_element);
            holder.image = (ImageView)convertView.findViewById(R.id.grid_img);
            holder.title = (TextView) convertView.findViewById(R.id.grid_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.grid_subtitle);
            holder.check = (CheckBox)convertView.findViewById(R.id.grid_check);
            // The adapter is the single listener for all checkboxes, and the tag tells it which
            // item was clicked.
            holder.check.setOnClickListener(this);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        holder.title.setText(item.getDateText(activity.app, false));
        holder.subtitle.setText(item.getSizeText(activity.app));
        // The placeholder is set first, so a recycled cell does not show the previous item's
        // thumbnail while the new one loads.
        holder.image.setImageResource(R.drawable.ic_placeholder);

        if(activity.app.isSelected(item.path))
            holder.layout.setBackgroundResource(R.drawable.shape_list_item_bg_selected);
        else
            holder.layout.setBackgroundResource(R.drawable.shape_list_item_bg);  //Reset view when recycled

        // Checkboxes appear on every cell only while at least one path is selected. The path tag
        // is refreshed only in this branch.
        if(activity.app.selectedPaths.size() > 0) {
            holder.check.setVisibility(View.VISIBLE);
            boolean selected = activity.app.isSelected(item.path);
            holder.check.setChecked(selected);
            holder.check.setTag(item.path);
        }
        else
            holder.check.setVisibility(View.GONE);

        // This returns immediately on a cache hit. Otherwise the image is filled in later, on the
        // thread that called getView.
        activity.app.thumbnailCache.loadThumbnail(item, holder.image, activity);

        return convertView;
    }
}
