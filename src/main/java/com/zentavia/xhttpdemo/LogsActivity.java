/*
 * Shows the shared log buffer and follows new entries while the activity is started. onStart
 * registers as a log listener and then loads a snapshot of the buffer, and onStop unregisters.
 * Listener callbacks are posted to the UI thread before they touch the adapter. Two switches
 * control auto-scrolling and whether debug and verbose lines show. The clear button clears the
 * shared log, and the adapter is emptied by the onClear callback rather than directly.
 */
package com.zentavia.xhttpdemo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentavia.xhttpdemo.core.logger.LogItem;
import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class LogsActivity extends AppCompatActivity implements SkStatus.LogListener {
    private RecyclerView logList;
    private LogAdapter logAdapter;
    private SwitchMaterial followLogsSwitch, showDebugLogsSwitch;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        WindowInsetsHelper.apply(this, R.id.logs_root);

        logList = findViewById(R.id.log_list);
        followLogsSwitch = findViewById(R.id.follow_logs);
        showDebugLogsSwitch = findViewById(R.id.show_debug_logs);

        logAdapter = new LogAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // stackFromEnd keeps a short list anchored at the bottom, like a console.
        layoutManager.setStackFromEnd(true);
        logList.setLayoutManager(layoutManager);
        logList.setAdapter(logAdapter);
        // With no animator, frequent inserts and front removals are applied straight away without
        // animation.
        logList.setItemAnimator(null);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.copy_logs).setOnClickListener(v -> copyLogs());
        findViewById(R.id.clear_logs).setOnClickListener(v -> SkStatus.clearLog());
        showDebugLogsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            logAdapter.setShowDebug(isChecked);
            // The rebuild changes the list's length, so the view is scrolled again when following.
            if (followLogsSwitch.isChecked()) scrollLogsToBottom();
        });
    }

    @Override protected void onStart() {
        super.onStart();
        // The listener is added before the snapshot is read. Items logged in between are posted to
        // the UI thread, so they are applied after replace.
        SkStatus.addLogListener(this);
        logAdapter.replace(SkStatus.getlogbuffer());
        scrollLogsToBottom();
    }

    @Override protected void onStop() { SkStatus.removeLogListener(this); super.onStop(); }

    @Override public void newLog(LogItem item) {
        // The adapter is only changed on the UI thread, because RecyclerView adapters must be
        // updated there.
        runOnUiThread(() -> {
            logAdapter.add(item);
            if (followLogsSwitch.isChecked()) scrollLogsToBottom();
        });
    }

    @Override public void onClear() {
        runOnUiThread(() -> logAdapter.clear());
    }

    private void scrollLogsToBottom() {
        if (logAdapter == null || logAdapter.getItemCount() == 0) return;
        // post runs the scroll after the layout pass that follows the adapter change, and the last
        // index is read when the scroll runs.
        logList.post(() -> logList.scrollToPosition(logAdapter.getItemCount() - 1));
    }

    private void copyLogs() {
        // Only visible entries count, so if every stored entry is a hidden debug line, the no-logs
        // toast is shown.
        if (logAdapter.isEmpty()) {
            Toast.makeText(this, R.string.no_logs_to_copy, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("ZentaVia XHTTP logs", logAdapter.asPlainText()));
        Toast.makeText(this, R.string.logs_copied, Toast.LENGTH_SHORT).show();
    }
}
