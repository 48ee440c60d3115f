/*
 * Backs the partition list of the root screen from its own list, which setRows replaces and then
 * announces. getView binds each row's name, device path and size; a size of 0 or less is unknown.
 */
package com.talrazo.ragaaha.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrazo.ragaaha.R;
import com.talrazo.ragaaha.core.pure.Fmt;

import java.util.ArrayList;
import java.util.List;

/** List of readable partitions. */
public class DeviceAdapter extends BaseAdapter {

    /** One partition: its by-name entry, the block device it points at, and its size in bytes. */
    public static final class Row {
        public final String name;
        public final String path;
        public final long size;

        public Row(String name, String path, long size) {
            this.name = name;
            this.path = path;
            this.size = size;
        }
    }

    private final Context ctx;
    private final List<Row> rows = new ArrayList<>();

    public DeviceAdapter(Context ctx) { this.ctx = ctx; }

    public void setRows(List<Row> list) {
        rows.clear();
        if (list != null) rows.addAll(list);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Row getItem(int i) { return rows.get(i); }
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_device, parent, false);
        }
        Row r = getItem(pos);
        ((TextView) v.findViewById(R.id.name)).setText(r.name);
        ((TextView) v.findViewById(R.id.path)).setText(r.path);
        ((TextView) v.findViewById(R.id.size)).setText(r.size > 0 ? Fmt.bytes(r.size) : "؟");
        return v;
    }
}
