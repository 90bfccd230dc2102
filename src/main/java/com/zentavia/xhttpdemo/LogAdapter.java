/*
 * Shows log entries in a RecyclerView. Each LogItem is turned once into an Entry holding the
 * formatted time, the level and a plain-text message. Entries go into a capped list of all entries
 * and, after filtering, into a second capped list of visible entries that binding reads from.
 * replace and setShowDebug rebuild the visible list and refresh everything, while add appends one
 * entry with fine-grained notifications. Debug and verbose entries stay hidden unless showDebug is
 * set, and LogsActivity calls the mutators on the UI thread.
 */
package com.zentavia.xhttpdemo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zentavia.xhttpdemo.core.logger.LogItem;
import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
    /**
     * Up to 500 entries are stored so that turning on debug can bring back hidden lines, but at
     * most 250 are displayed.
     */
    private static final int MAX_STORED_ENTRIES = 500;
    private static final int MAX_VISIBLE_ENTRIES = 250;

    private final Context context;
    private final List<Entry> allEntries = new ArrayList<>();
    private final List<Entry> visibleEntries = new ArrayList<>();
    /**
     * One formatter is reused for every entry, with a fixed US pattern such as "14:03:07.125".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private boolean showDebug;

    LogAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    void replace(LogItem[] items) {
        allEntries.clear();
        if (items != null) {
            // Only the newest 500 items are converted: with 800 items, start is 300.
            int start = Math.max(0, items.length - MAX_STORED_ENTRIES);
            for (int i = start; i < items.length; i++) {
                Entry entry = toEntry(items[i]);
                if (entry != null) allEntries.add(entry);
            }
        }
        rebuildVisible();
    }

    void add(LogItem item) {
        Entry entry = toEntry(item);
        if (entry == null) return;

        allEntries.add(entry);
        while (allEntries.size() > MAX_STORED_ENTRIES) allEntries.remove(0);
        // Hidden entries are still stored, so a later setShowDebug(true) can show them.
        if (!isVisible(entry)) return;

        visibleEntries.add(entry);
        notifyItemInserted(visibleEntries.size() - 1);
        // The insert is notified before the front removal so positions stay consistent. With 250
        // visible, the new entry goes in at index 250, then index 0 is removed, leaving 250.
        if (visibleEntries.size() > MAX_VISIBLE_ENTRIES) {
            visibleEntries.remove(0);
            notifyItemRemoved(0);
        }
    }

    void setShowDebug(boolean showDebug) {
        // Skips a full rebuild and refresh when the setting is unchanged.
        if (this.showDebug == showDebug) return;
        this.showDebug = showDebug;
        rebuildVisible();
    }

    void clear() {
        // The count is taken before clearing because the removal notification needs the number of
        // rows that were shown.
        int count = visibleEntries.size();
        allEntries.clear();
        visibleEntries.clear();
        if (count > 0) notifyItemRangeRemoved(0, count);
    }

    boolean isEmpty() { return visibleEntries.isEmpty(); }

    String asPlainText() {
        StringBuilder text = new StringBuilder();
        // Only visible entries are exported, so hidden debug lines are left out. Each line reads
        // like "14:03:07.125 [INFO] Connected".
        for (Entry entry : visibleEntries) {
            if (text.length() > 0) text.append('\n');
            text.append(entry.time).append(" [").append(entry.level.name()).append("] ").append(entry.message);
        }
        return text.toString();
    }

    @NonNull @Override public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        Entry entry = visibleEntries.get(position);
        int color = colorFor(entry.level);
        holder.time.setText(entry.time);
        holder.level.setText(entry.level.name());
        holder.message.setText(entry.message);
        holder.card.setStrokeColor(color);

        Drawable badge = holder.level.getBackground();
        if (badge != null) {
            // mutate() gives this badge its own drawable state, so tinting one row doesn't
            // recolour other rows that share the same background.
            Drawable wrapped = DrawableCompat.wrap(badge.mutate());
            DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color));
            holder.level.setBackground(wrapped);
        }
    }

    @Override public int getItemCount() { return visibleEntries.size(); }

    private void rebuildVisible() {
        visibleEntries.clear();
        for (Entry entry : allEntries) if (isVisible(entry)) visibleEntries.add(entry);
        while (visibleEntries.size() > MAX_VISIBLE_ENTRIES) visibleEntries.remove(0);
        // A full refresh is used because filtering can change any position.
        notifyDataSetChanged();
    }

    private boolean isVisible(Entry entry) {
        return showDebug || (entry.level != SkStatus.LogLevel.DEBUG && entry.level != SkStatus.LogLevel.VERBOSE);
    }

    private Entry toEntry(LogItem item) {
        if (item == null) return null;
        String encoded;
        try {
            // If getString throws, the raw message is used instead. A null from either source
            // drops the item.
            encoded = item.getString(context);
        } catch (Exception ignored) {
            encoded = item.getMessage();
        }
        if (encoded == null) return null;

        // Messages are read as HTML, so tags are stripped and entities decoded. Non-breaking
        // spaces become plain spaces before trimming, and entries that are empty after this are
        // dropped.
        String message = Html.fromHtml(encoded, Html.FROM_HTML_MODE_LEGACY).toString();
        message = message.replace('\u00A0', ' ').trim();
        if (message.isEmpty()) return null;

        return new Entry(timeFormat.format(new Date(item.getLogtime())),
                item.getLogLevel() != null ? item.getLogLevel() : SkStatus.LogLevel.INFO,
                message);
    }

    private int colorFor(SkStatus.LogLevel level) {
        int resource;
        switch (level) {
            case ERROR: resource = R.color.log_error; break;
            case WARNING: resource = R.color.log_warning; break;
            case DEBUG: resource = R.color.log_debug; break;
            case VERBOSE: resource = R.color.log_verbose; break;
            // INFO and any level without its own case share the info colour.
            case INFO:
            default: resource = R.color.log_info; break;
        }
        return ContextCompat.getColor(context, resource);
    }

    private static final class Entry {
        final String time;
        final SkStatus.LogLevel level;
        final String message;
        Entry(String time, SkStatus.LogLevel level, String message) {
            this.time = time; this.level = level; this.message = message;
        }
    }

    static final class LogViewHolder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final TextView time, level, message;
        LogViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.log_card);
            time = itemView.findViewById(R.id.log_time);
            level = itemView.findViewById(R.id.log_level);
            message = itemView.findViewById(R.id.log_message);
        }
    }
}
