/*
 * Feeds a grid of recovered items from an in-memory list that setItems replaces and then
 * announces. getView binds each cell's label, hex offset and selection state straight from the
 * CarvedItem. Thumbnails for image extensions are fetched once through Thumbs.fromFile and stored
 * on the item, so later binds reuse them without another load, while other types get a tinted file
 * icon. Selection lives on the items themselves, and selectedCount tallies it on demand.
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
import com.talrazo.ragaaha.core.CarvedItem;
import com.talrazo.ragaaha.core.pure.Fmt;

import java.util.ArrayList;
import java.util.List;

/** Grid of carved recoveries. */
public class CarvedAdapter extends BaseAdapter {

    private final Context ctx;
    private final List<CarvedItem> items = new ArrayList<>();

    public CarvedAdapter(Context ctx) { this.ctx = ctx; }

    /**
     * Copies the references into the adapter's own list, so later changes to the caller's list
     * don't show until setItems runs again; a null list just empties the grid.
     */
    public void setItems(List<CarvedItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list; changes made through it reach the grid only after
     * notifyDataSetChanged.
     */
    public List<CarvedItem> items() { return items; }

    public int selectedCount() {
        int n = 0;
        for (CarvedItem c : items) if (c.selected) n++;
        return n;
    }

    @Override public int getCount() { return items.size(); }
    @Override public CarvedItem getItem(int i) { return items.get(i); }
    /**
     * Ids are positions, so they shift whenever the list changes.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_carved, parent, false);
        }
        final CarvedItem c = getItem(pos);
        final ImageView thumb = v.findViewById(R.id.thumb);
        TextView ext = v.findViewById(R.id.ext);
        TextView off = v.findViewById(R.id.offset);
        CheckBox check = v.findViewById(R.id.check);
        View ring = v.findViewById(R.id.selected_ring);

        ext.setText(c.label());
        off.setText(Fmt.hex(c.found.offset));
        check.setChecked(c.selected);
        ring.setVisibility(c.selected ? View.VISIBLE : View.GONE);

        // Only jpg, png, gif and webp, matched case-insensitively, get a decoded preview requested
        // at 260 px.
        boolean image = isImage(c.found.ext);
        // A recycled cell drops the file icon's padding and tint, and its tag names the item it
        // now shows, so a decode that finishes for an earlier item leaves the cell alone.
        thumb.setPadding(0, 0, 0, 0);
        thumb.clearColorFilter();
        thumb.setTag(c);
        if (c.thumb != null) {
            thumb.setImageBitmap(c.thumb);
        } else if (image) {
            // Clears the old picture so a reused cell shows blank until the decode reaches the
            // callback on the main thread.
            thumb.setImageDrawable(null);
            Thumbs.fromFile(c.file, 260, new Thumbs.Cb() {
                public void onBitmap(Bitmap bmp) {
                    c.thumb = bmp;   // cache on the item, not the view
                    if (thumb.getTag() == c) thumb.setImageBitmap(bmp);
                }
            });
        } else {
            thumb.setImageResource(R.drawable.ic_file);
            thumb.setPadding(60, 40, 60, 40);
            thumb.setColorFilter(0xFF3A4757);
        }
        return v;
    }

    private static boolean isImage(String ext) {
        return "jpg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)
                || "gif".equalsIgnoreCase(ext) || "webp".equalsIgnoreCase(ext);
    }
}
