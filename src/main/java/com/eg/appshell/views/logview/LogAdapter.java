/*
 * RecyclerView adapter that shows an append-only list of EGLog entries, each row giving tag and
 * message in a colour picked from the entry's level. addLog appends and signals a single
 * insertion, and onBindViewHolder reads the entry at the bound position from the same list. The
 * four level colours are resolved from resources once, in the constructor, so binding does no
 * resource lookups.
 */
package com.eg.appshell.views.logview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eg.appshell.R;

import java.util.ArrayList;
import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
    /**
     * Grows only through addLog and nothing removes entries, so positions stay stable.
     */
    private final List<EGLog> logList = new ArrayList<>();
    private final int colorVerbose;
    private final int colorInfo;
    private final int colorDebug;
    private final int colorError;

    public LogAdapter(Context context) {
        colorVerbose = context.getColor(R.color.logcat_verbose);
        colorInfo = context.getColor(R.color.logcat_info);
        colorDebug = context.getColor(R.color.logcat_debug);
        colorError = context.getColor(R.color.logcat_error);
    }

    /**
     * 添加一条日志
     *
     * @param log 日志条目
     */
    public void addLog(EGLog log) {
        logList.add(log);
        // Notifies only the new last position, so existing rows are not rebound; e.g. the fourth
        // entry is position 3.
        notifyItemInserted(logList.size() - 1);
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        EGLog log = logList.get(position);
        holder.tvTag.setText(log.getTag());
        holder.tvContent.setText(log.getMsg());
        int color;
        // ASSERT and ERROR share the error colour. WARN and any level not listed get white,
        // because default jumps into the WARN case body. INFO, DEBUG and VERBOSE each have their
        // own colour.
        switch (log.getLevel()) {
            case LogManager.ASSERT:
            case LogManager.ERROR:
                color = colorError;
                break;
            default:
            case LogManager.WARN:
                color = Color.WHITE;
                break;
            case LogManager.INFO:
                color = colorInfo;
                break;
            case LogManager.DEBUG:
                color = colorDebug;
                break;
            case LogManager.VERBOSE:
                color = colorVerbose;
                break;
        }
        holder.tvTag.setTextColor(color);
        holder.tvContent.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return logList.size();
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {
        TextView tvTag, tvContent;

        LogViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tvTag);
            tvContent = itemView.findViewById(R.id.tvContent);
        }
    }
}
