/*
 * Vertical layout that hosts a scrolling list of log entries and a close control. The constructor
 * inflates log_view into itself, wires the close control to the registered OnDismissListener, and
 * sets up the RecyclerView with a LogAdapter, dividers and a vertical linear layout manager. log
 * appends through that adapter.
 */
package com.eg.appshell.views.logview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eg.appshell.R;

/**
 * 日志视图控件
 */
public class LogView extends LinearLayout {

    /**
     * 日志窗口关闭事件的监听接口
     */
    public interface OnDismissListener {
        /**
         * 日志窗口被关闭时的回调
         */
        void onDismiss();
    }

    private final LogAdapter logAdapter;
    private final RecyclerView recyclerView;
    private OnDismissListener dismissListener;

    /**
     * 日志视图构造器
     * @param context 上下文
     */
    public LogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.log_view, this, true);
        // Tapping close does nothing until a listener is set. The field is read at tap time, so a
        // listener set after construction still takes effect.
        findViewById(R.id.tvClose).setOnClickListener(v -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        logAdapter = new LogAdapter(context);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(logAdapter);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * 处理并显示一条日志
     *
     * @param log 日志条目
     */
    public void log(EGLog log) {
        logAdapter.addLog(log);
        // Scrolls to the newest row, the last index after the insertion; e.g. the tenth entry
        // scrolls to position 9.
        recyclerView.smoothScrollToPosition(logAdapter.getItemCount() - 1);
    }

    /**
     * 设置{@link OnDismissListener}的实例
     * @param dismissListener the {@link OnDismissListener}
     */
    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
