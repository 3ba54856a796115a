/*
 * Fills the settings statistics views from transfer history. attach binds the five text views and
 * the history store, then calls refresh. refresh builds a snapshot on a shared background thread
 * and posts it to the main thread, where render writes the texts. A generation counter lets only
 * the latest refresh render, and nothing renders once the activity is finishing or destroyed.
 */
package com.share.anyshare.it.settings.statistics;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.share.anyshare.it.R;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.settings.SettingsValueFormatter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SettingsStatisticsController {
    /**
     * Lets load run against any source of records; refresh passes the store's statisticsCandidates
     * method as the source.
     */
    interface HistorySource {
        List<TransferRecord> statisticsCandidates();
    }

    /**
     * One static daemon thread serves every controller, so loads run one at a time in the order
     * they were submitted, and the thread does not hold the JVM open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(
            run -> {
                Thread thread = new Thread(
                        run,
                        "sharein-settings-statistics"
                );
                thread.setDaemon(true);
                return thread;
            }
    );

    private final Activity activity;
    private final TextView sentValue;
    private final TextView sentUnit;
    private final TextView receivedValue;
    private final TextView receivedUnit;
    private final TextView fileCount;
    private final TransferHistoryStore history;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * Throws if the activity is null or any statistics view is missing, so a controller can only
     * be created after the activity's layout is set.
     */
    private SettingsStatisticsController(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity required");
        }
        this.activity = activity;
        sentValue = requiredView(activity, R.id.sent_size);
        sentUnit = requiredView(activity, R.id.send_unit);
        receivedValue = requiredView(activity, R.id.receive_size);
        receivedUnit = requiredView(activity, R.id.rec_unit);
        fileCount = requiredView(activity, R.id.file_count);
        history = TransferHistoryStore.getInstance(activity);
    }

    public static SettingsStatisticsController attach(Activity activity) {
        SettingsStatisticsController controller =
                new SettingsStatisticsController(activity);
        controller.refresh();
        return controller;
    }

    public void refresh() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Each call takes a new id. When a result reaches the main thread, it is dropped if its id
        // no longer matches the counter: with refreshes 1 and 2 both in flight, only 2 renders.
        int requestId = generation.incrementAndGet();
        IO.execute(() -> {
            SettingsStatisticsSnapshot snapshot =
                    load(history::statisticsCandidates);
            main.post(() -> {
                if (requestId != generation.get()
                        || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                render(snapshot);
            });
        });
    }

    /**
     * Any RuntimeException from the source or the calculation becomes the default snapshot instead
     * of reaching the executor.
     */
    static SettingsStatisticsSnapshot load(HistorySource history) {
        try {
            return SettingsStatisticsCalculator.calculate(
                    history.statisticsCandidates()
            );
        } catch (RuntimeException ignored) {
            return SettingsStatisticsSnapshot.defaults();
        }
    }
    private void render(SettingsStatisticsSnapshot statistics) {
        // Without located history, the byte fields show "0 B" and the count shows the default
        // string resource.
        if (!statistics.hasLocatedHistory()) {
            String defaultValue = activity.getString(
                    R.string.statistics_default_value
            );
            sentValue.setText(SettingsValueFormatter.format(0L));
            receivedValue.setText(SettingsValueFormatter.format(0L));
            fileCount.setText(defaultValue);
            sentUnit.setText("");
            receivedUnit.setText("");
            return;
        }
        // format already adds the unit, for example "1.5 MB", so the separate unit views are
        // cleared.
        sentValue.setText(
                SettingsValueFormatter.format(statistics.sentBytes())
        );
        sentUnit.setText("");
        receivedValue.setText(
                SettingsValueFormatter.format(statistics.receivedBytes())
        );
        receivedUnit.setText("");
        fileCount.setText(Long.toString(statistics.fileCount()));
    }

    private static <T extends TextView> T requiredView(
            Activity activity,
            int id) {
        T view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalStateException(
                    "Required statistics view is missing"
            );
        }
        return view;
    }
}
