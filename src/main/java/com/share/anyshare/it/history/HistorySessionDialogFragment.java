/*
 * Shows one day-and-direction history session as a full-screen dialog, limited to one category.
 * show stores the session's direction, day start and category, plus the ids of its records in that
 * category, as fragment arguments. onViewCreated reads them back and observes the history store.
 * Each published list is narrowed to those ids, regrouped into sessions and matched on day and
 * direction to fill the list. A blocking storage error swaps the list for an error view until
 * retry re-attaches the observers. Back and the toolbar arrow both leave through a return
 * interstitial before dismissing.
 */
package com.share.anyshare.it.history;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.R;
import com.share.anyshare.it.ads.AdMobBusinessBanner;
import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.files.FileIconLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class HistorySessionDialogFragment extends DialogFragment {
    private static final String ARG_DIRECTION = "direction";
    private static final String ARG_DAY_START = "day_start";
    private static final String ARG_RECORD_IDS = "record_ids";
    private static final String ARG_CATEGORY = "category";

    private TransferHistoryStore history;
    private String direction;
    private long dayStartMs;
    /**
     * These ids are frozen when the dialog opens. Records added to the store later never appear
     * here, and removed ones drop out on the next render.
     */
    private Set<String> snapshotIds = Collections.emptySet();
    private HistorySessionModel.Category category;
    /**
     * Holds the session matched by the latest render, or null when none matched or storage failed.
     * Row taps pass it to the launcher.
     */
    private HistorySessionModel.Session selectedSession;
    private DetailAdapter adapter;
    private FileIconLoader icons;
    private RecyclerView list;
    private View empty;
    private View loading;
    private View error;
    /**
     * Set by the first blocking error so that repeats are ignored. Cleared by render or retry.
     */
    private boolean storageFailed;

    public static void show(
            FragmentManager manager,
            HistorySessionModel.Session session,
            HistorySessionModel.Category category
    ) {
        if (manager == null || session == null || category == null) {
            return;
        }
        HistorySessionDialogFragment fragment = new HistorySessionDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_DIRECTION, session.direction);
        arguments.putLong(ARG_DAY_START, session.dayStartMs);
        // Only records with a non-empty id are kept, because render finds records by id. Only ids
        // and plain values go into the arguments bundle, which is what the dialog rebuilds from.
        List<String> ids = new ArrayList<>();
        for (TransferRecord record : session.records(category)) {
            if (record.recordId != null && !record.recordId.isEmpty()) {
                ids.add(record.recordId);
            }
        }
        arguments.putStringArray(ARG_RECORD_IDS, ids.toArray(new String[0]));
        arguments.putString(ARG_CATEGORY, category.name());
        fragment.setArguments(arguments);
        fragment.show(manager, "sl-history-session");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ComponentDialog dialog = new ComponentDialog(requireContext(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sends the system back gesture through leaveDetail, so it gets the same interstitial and
        // dismissal as the toolbar arrow.
        dialog.getOnBackPressedDispatcher().addCallback(dialog,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        leaveDetail();
                    }
                });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.sl_history_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Missing arguments fall back to RECEIVE, day start 0, no ids and FILES. With no ids,
        // HistoryRecordSnapshot yields nothing and the empty view shows.
        direction = arguments != null ? arguments.getString(ARG_DIRECTION, "RECEIVE")
                : "RECEIVE";
        dayStartMs = arguments != null ? arguments.getLong(ARG_DAY_START, 0) : 0;
        String[] ids = arguments == null ? null : arguments.getStringArray(ARG_RECORD_IDS);
        HashSet<String> preparedIds = new HashSet<>();
        if (ids != null) {
            Collections.addAll(preparedIds, ids);
        }
        snapshotIds = Collections.unmodifiableSet(preparedIds);
        category = HistorySessionModel.Category.valueOf(arguments == null
                ? HistorySessionModel.Category.FILES.name()
                : arguments.getString(ARG_CATEGORY, HistorySessionModel.Category.FILES.name()));

        Toolbar toolbar = view.findViewById(R.id.sl_history_detail_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationContentDescription(R.string.sl_history_back);
        toolbar.setNavigationOnClickListener(ignored -> leaveDetail());

        list = view.findViewById(R.id.sl_history_detail_list);
        empty = view.findViewById(R.id.sl_history_detail_empty);
        loading = view.findViewById(R.id.sl_history_detail_loading);
        error = view.findViewById(R.id.sl_history_detail_error);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        icons = new FileIconLoader(requireContext());
        adapter = new DetailAdapter();
        list.setAdapter(adapter);
        view.findViewById(R.id.sl_history_detail_retry)
                .setOnClickListener(ignored -> retryHistory());

        // The store is attached only after the list, adapter and state views exist, because the
        // observers write to all of them.
        history = TransferHistoryStore.getInstance(requireContext());
        attachHistoryObservers();
        FrameLayout banner = view.findViewById(R.id.sl_business_banner);
        AdMobBusinessBanner.bind(requireActivity(), getViewLifecycleOwner(), banner,
                "history_detail");
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before closing the icon loader lets rows be recycled, and their
        // icons cleared, while the loader is still open.
        list.setAdapter(null);
        icons.close();
        super.onDestroyView();
    }

    private void leaveDetail() {
        // The interstitial helper either shows an ad or goes straight to the callback. Dismissal
        // allows state loss so that it does not fail if the callback runs after state is saved.
        AdMobReturnInterstitial.showOrContinue(requireActivity(), "history_detail_back",
                this::dismissAllowingStateLoss);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) {
            return;
        }
        // A white background, no dim and a match-parent size make the dialog fill the screen as a
        // page.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void attachHistoryObservers() {
        history.observeAll().observe(getViewLifecycleOwner(), this::render);
        history.observeErrors().observe(getViewLifecycleOwner(), event -> {
            // Ignores null events, non-blocking errors and any repeat after the first blocking
            // one. The first blocking error clears the session and the list and shows only the
            // error view.
            if (event == null || !event.blocksHistoryPage() || storageFailed) {
                return;
            }
            storageFailed = true;
            selectedSession = null;
            adapter.replace(Collections.emptyList());
            loading.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        });
    }

    private void retryHistory() {
        // Removing both observers before adding them again avoids duplicates on the same lifecycle
        // owner. A freshly attached observer receives the current list, so render can hide the
        // loading view.
        history.observeAll().removeObservers(getViewLifecycleOwner());
        history.observeErrors().removeObservers(getViewLifecycleOwner());
        storageFailed = false;
        error.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        attachHistoryObservers();
    }

    private void render(List<TransferRecord> records) {
        HistorySessionModel.Session result = null;
        // Sessions are rebuilt from the scoped records and matched on day start and direction. The
        // day start is recomputed with the default time zone; if that zone differs from when show
        // ran, no session matches and the empty view shows.
        List<TransferRecord> scoped = HistoryRecordSnapshot.select(records, snapshotIds);
        for (HistorySessionModel.Session candidate : HistorySessionModel.build(scoped,
                Locale.getDefault(), TimeZone.getDefault())) {
            if (candidate.dayStartMs == dayStartMs
                    && direction.equals(candidate.direction)) {
                result = candidate;
                break;
            }
        }
        selectedSession = result;
        // When no session matches, for example after every snapshot record was deleted, the list
        // is emptied and the empty view is shown.
        List<TransferRecord> filtered = result == null ? Collections.emptyList()
                : result.records(category);
        adapter.replace(filtered);
        storageFailed = false;
        loading.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        empty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String formatBytes(long bytes) {
        // Negative sizes are clamped to 0. KB uses integer division, so 1536 bytes reads as 1 KB.
        // MB and GB keep one decimal: 5242880 bytes gives 5.0 MB, formatted in the default locale.
        bytes = Math.max(0, bytes);
        if (bytes < 1024L) {
            return String.format(Locale.getDefault(), "%d B", bytes);
        }
        if (bytes < 1_048_576L) {
            return String.format(Locale.getDefault(), "%d KB", bytes / 1024L);
        }
        if (bytes < 1_073_741_824L) {
            return String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576d);
        }
        return String.format(Locale.getDefault(), "%.1f GB", bytes / 1_073_741_824d);
    }

    private final class DetailAdapter extends RecyclerView.Adapter<RecordHolder> {
        private List<TransferRecord> items = Collections.emptyList();

        /**
         * Swaps in the whole list and redraws every row. Callers pass either an unmodifiable
         * session list or an empty list.
         */
        void replace(List<TransferRecord> next) {
            items = next;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecordHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sl_history_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
            TransferRecord record = items.get(position);
            String path = HistoryFilter.path(record);
            // The FOLDERS tab uses a fixed folder icon. Other rows load a thumbnail from the saved
            // path, or a placeholder based on the display name when the record has no path.
            if (category == HistorySessionModel.Category.FOLDERS) {
                holder.icon.setImageResource(R.mipmap.img_folder);
            } else if (path.isEmpty()) {
                icons.bindPlaceholder(holder.icon, HistoryFilter.displayName(record));
            } else {
                icons.bindLocalFile(holder.icon, new File(path));
            }
            holder.name.setText(HistoryFilter.displayName(record));
            holder.size.setText(formatBytes(record.sizeBytes));
            // The click reads selectedSession when tapped, not when bound, so it uses whichever
            // session the latest render matched.
            holder.itemView.setOnClickListener(ignored -> HistoryRecordLauncher.open(
                    requireActivity(), selectedSession, record));
        }

        @Override
        public void onViewRecycled(@NonNull RecordHolder holder) {
            // Clearing the icon and the listener stops a reused row from showing the old image or
            // opening the old record.
            icons.clear(holder.icon);
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class RecordHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView size;

        RecordHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.sl_history_item_icon);
            name = itemView.findViewById(R.id.sl_history_item_name);
            size = itemView.findViewById(R.id.sl_history_item_size);
        }
    }
}
