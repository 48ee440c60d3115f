/*
 * Backs a list of scan results held in its own list, which setItems swaps out whole. getView binds
 * every row field from the Hit on each call, so a recycled row never keeps the previous result's
 * text, checkbox or icon. Selection is a flag on each Hit, and selectedCount counts it with a full
 * pass.
 */
package com.talrazo.ragaaha.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrazo.ragaaha.R;
import com.talrazo.ragaaha.core.Hit;
import com.talrazo.ragaaha.core.pure.Classifier;
import com.talrazo.ragaaha.core.pure.Fmt;

import java.util.ArrayList;
import java.util.List;

/** List of scan results. */
public class HitAdapter extends BaseAdapter {

    private final Context ctx;
    private final List<Hit> items = new ArrayList<>();

    public HitAdapter(Context ctx) { this.ctx = ctx; }

    /**
     * A null list clears the rows; either way the view is told to redraw.
     */
    public void setItems(List<Hit> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public List<Hit> items() { return items; }

    public int selectedCount() {
        int n = 0;
        for (Hit h : items) if (h.selected) n++;
        return n;
    }

    @Override public int getCount() { return items.size(); }
    @Override public Hit getItem(int i) { return items.get(i); }
    /**
     * Position doubles as id, so ids aren't stable across setItems.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_hit, parent, false);
        }
        Hit h = getItem(pos);
        TextView name = v.findViewById(R.id.name);
        TextView path = v.findViewById(R.id.path);
        TextView badge = v.findViewById(R.id.badge);
        TextView size = v.findViewById(R.id.size);
        CheckBox check = v.findViewById(R.id.check);
        ImageView icon = v.findViewById(R.id.icon);

        name.setText(h.name);
        path.setText(h.path);
        badge.setText(h.badge());
        size.setText(Fmt.bytes(h.size));
        check.setChecked(h.selected);
        // The video flag wins over the image flag; when neither is set the row gets the generic
        // file icon.
        icon.setImageResource(h.video ? R.drawable.ic_video : (h.image ? R.drawable.ic_photo : R.drawable.ic_file));

        // The kind is compared by exact, case-sensitive match, and only "unindexed" switches the
        // chip to the amber background and text. Every other kind, including null, keeps the
        // accent style.
        boolean unidx = Classifier.UNINDEXED.equals(h.kind);
        badge.setBackgroundResource(unidx ? R.drawable.bg_chip_amber : R.drawable.bg_chip);
        badge.setTextColor(ctx.getResources().getColor(unidx ? R.color.amber : R.color.accent));
        return v;
    }
}
