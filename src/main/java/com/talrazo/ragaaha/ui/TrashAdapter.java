/*
 * Shows trashed items in a grid from a list that setItems replaces, binding a photo or video icon,
 * a days-remaining caption and selection state for each cell. Missing thumbnails are requested
 * from Thumbs.fromUri at 260 px and kept on the TrashItem once they arrive, so each item is
 * decoded at most once while it stays in the list. Callbacks are matched to their cell through the
 * view tag, so a recycled cell ignores a result meant for an earlier item.
 */
package com.talrazo.ragaaha.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrazo.ragaaha.R;
import com.talrazo.ragaaha.core.TrashItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for trashed items. Thumbnails for images and videos load
 * asynchronously via {@link Thumbs}.
 */
public class TrashAdapter extends BaseAdapter {

    private final Context ctx;
    private final List<TrashItem> items = new ArrayList<>();

    public TrashAdapter(Context ctx) { this.ctx = ctx; }

    /**
     * A null list empties the grid; the adapter holds its own copy of the references.
     */
    public void setItems(List<TrashItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public List<TrashItem> items() { return items; }

    public int selectedCount() {
        int n = 0;
        for (TrashItem t : items) if (t.selected) n++;
        return n;
    }

    @Override public int getCount() { return items.size(); }
    @Override public TrashItem getItem(int i) { return items.get(i); }
    /**
     * Ids equal positions.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_thumb, parent, false);
        }
        final TrashItem t = getItem(pos);
        final ImageView thumb = v.findViewById(R.id.thumb);
        ImageView typeIcon = v.findViewById(R.id.type_icon);
        TextView days = v.findViewById(R.id.days);
        CheckBox check = v.findViewById(R.id.check);
        View ring = v.findViewById(R.id.selected_ring);

        typeIcon.setImageResource(t.video ? R.drawable.ic_video : R.drawable.ic_photo);
        // Uses one fixed caption when daysLeft is zero or below, otherwise a caption built around
        // the count.
        days.setText(t.daysLeft <= 0 ? "آخر يوم" : ("باقي " + t.daysLeft + " يوم"));
        check.setChecked(t.selected);
        ring.setVisibility(t.selected ? View.VISIBLE : View.GONE);

        // The URI string identifies the item; a cell rebound to another item gets a new tag
        // before the old load finishes, whether or not the new item's thumbnail is stored.
        final String tag = t.uri.toString();
        thumb.setTag(tag);
        if (t.thumb != null) {
            thumb.setImageBitmap(t.thumb);
        } else {
            // Placeholder while the async load resolves; tag guards against recycling.
            thumb.setImageDrawable(null);
            Thumbs.fromUri(ctx, t.uri, t.video, 260, new Thumbs.Cb() {
                public void onBitmap(Bitmap bmp) {
                    // On a cache hit this runs synchronously, before getView returns, and the tag
                    // already matches.
                    if (tag.equals(thumb.getTag())) {
                        t.thumb = bmp;       // cache ON THE ITEM (survives view recycling)
                        thumb.setImageBitmap(bmp);
                    }
                }
            });
        }
        return v;
    }
}
