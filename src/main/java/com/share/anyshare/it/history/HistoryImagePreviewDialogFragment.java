/*
 * Shows a session's photo records full screen in a dialog, with a swipeable pager above a
 * horizontal thumbnail strip. show turns a session and the tapped record into parallel path and
 * name arrays plus a starting index. It stores them in the fragment arguments so they survive
 * recreation. Both adapters read those arrays and the shared selected field. A page-change
 * callback keeps selected, the toolbar title and subtitle, and the thumbnail highlight in step;
 * tapping a thumbnail moves the pager, which fires that callback. selected is saved across
 * recreation and clamped back into range when restored.
 */
package com.share.anyshare.it.history;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.share.anyshare.it.R;

import java.io.File;

public final class HistoryImagePreviewDialogFragment extends DialogFragment {
    private static final String ARG_PATHS = "paths";
    private static final String ARG_NAMES = "names";
    private static final String ARG_INDEX = "index";
    private static final String STATE_SELECTED = "selected";

    /**
     * Parallel arrays filled in onViewCreated from the arguments, where names[i] labels paths[i];
     * selected is the current page and is read by both adapters.
     */
    private String[] paths = new String[0];
    private String[] names = new String[0];
    private int selected;
    private ViewPager2 pager;
    private RecyclerView thumbnails;
    private ThumbnailAdapter thumbnailAdapter;

    /**
     * Returns false without showing anything when an input is null, when the tapped record is not
     * among the session's photos, or when there are no photos; otherwise the dialog is shown and
     * true is returned.
     */
    public static boolean show(
            FragmentManager manager,
            HistorySessionModel.Session session,
            TransferRecord tapped) {
        if (manager == null || session == null || tapped == null) return false;
        HistoryPreviewSelection selection = HistoryPreviewSelection.from(session, tapped);
        if (selection == null || selection.paths.isEmpty()) return false;
        HistoryImagePreviewDialogFragment fragment = new HistoryImagePreviewDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PATHS, selection.paths.toArray(new String[0]));
        args.putStringArray(ARG_NAMES, selection.names.toArray(new String[0]));
        args.putInt(ARG_INDEX, selection.tappedIndex);
        fragment.setArguments(args);
        fragment.show(manager, "sl-history-preview");
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the platform dialog title because the layout supplies its own toolbar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sl_history_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String[] paths = args == null ? null : args.getStringArray(ARG_PATHS);
        String[] names = args == null ? null : args.getStringArray(ARG_NAMES);
        this.paths = paths == null ? new String[0] : paths;
        // Missing names become an all-null array of the same length, so fileNameLabel falls back
        // to the file name for every page.
        this.names = names == null ? new String[this.paths.length] : names;
        // After recreation a saved selection wins over the requested start index.
        selected =
                restoredIndex(
                        args == null ? 0 : args.getInt(ARG_INDEX, 0),
                        savedInstanceState == null
                                ? -1
                                : savedInstanceState.getInt(STATE_SELECTED, -1),
                        this.paths.length);
        Toolbar toolbar = view.findViewById(R.id.sl_history_preview_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationContentDescription(R.string.sl_history_back);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(0xFFCCCCCC);
        toolbar.setTitle(fileNameLabel(selected));
        // Allowing state loss lets the back button close the dialog even after instance state has
        // been saved.
        toolbar.setNavigationOnClickListener(ignored -> dismissAllowingStateLoss());
        pager = view.findViewById(R.id.sl_history_preview_pager);
        thumbnails = view.findViewById(R.id.sl_history_preview_thumbnails);
        pager.setAdapter(new PageAdapter());
        // Jumps without animation to the starting page. The change callback is registered later,
        // so the starting title and subtitle are set directly here and at the end of this method.
        pager.setCurrentItem(selected, false);
        thumbnails.setLayoutManager(
                new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        thumbnailAdapter = new ThumbnailAdapter();
        thumbnails.setAdapter(thumbnailAdapter);
        pager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // selected must be updated before select(previous), because select rebinds
                        // both the old and the new selected thumbnail.
                        int previous = selected;
                        selected = position;
                        toolbar.setTitle(fileNameLabel(position));
                        toolbar.setSubtitle(positionLabel(position));
                        thumbnailAdapter.select(previous);
                        thumbnails.smoothScrollToPosition(position);
                    }
                });
        thumbnails.scrollToPosition(selected);
        toolbar.setSubtitle(positionLabel(selected));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved so a recreated dialog reopens on the page being viewed rather than the one first
        // tapped.
        outState.putInt(STATE_SELECTED, selected);
        super.onSaveInstanceState(outState);
    }

    /**
     * Prefers restored when it is zero or more, else requested, then clamps into 0..count-1; an
     * empty list gives 0. For example requested 5, restored -1 and count 3 give 2, while restored
     * 1 gives 1.
     */
    static int restoredIndex(int requested, int restored, int count) {
        if (count <= 0) return 0;
        int index = restored >= 0 ? restored : requested;
        return Math.max(0, Math.min(index, count - 1));
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        // A black background and match-parent layout make the dialog fill the screen; this is
        // applied in onStart, once the dialog and its window exist.
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Produces a one-based position and the total, with the position capped at the total; index 0
     * of 4 paths gives 1 and 4, and an empty list gives 0 and 0.
     */
    private String positionLabel(int index) {
        return getString(
                R.string.sl_history_preview_position,
                Math.min(paths.length, index + 1),
                paths.length);
    }

    /**
     * Uses the stored display name when present, otherwise the last part of the path, and an empty
     * string when neither exists.
     */
    private String fileNameLabel(int index) {
        if (names.length > index && names[index] != null && !names[index].isEmpty()) {
            return names[index];
        }
        File file = paths.length > index ? fileAt(paths[index]) : null;
        return file == null ? "" : file.getName();
    }

    private static File fileAt(String path) {
        return path == null || path.isEmpty() ? null : new File(path);
    }

    private final class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PageHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.sl_history_preview_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            // Holders are recycled, so the loading state is reset and the old image cleared before
            // each bind.
            holder.progress.setVisibility(View.VISIBLE);
            holder.error.setVisibility(View.GONE);
            holder.image.setImageDrawable(null);
            File file = fileAt(paths[position]);
            // A missing or unreadable file shows the error view straight away; clearing first
            // cancels any request still bound to this recycled view so it cannot overwrite the
            // error state.
            if (file == null || !file.isFile() || !file.canRead()) {
                Glide.with(holder.image).clear(holder.image);
                holder.progress.setVisibility(View.GONE);
                holder.error.setVisibility(View.VISIBLE);
                return;
            }
            // Local files are decoded without disk caching and cross-faded in; the listener only
            // toggles the progress and error views.
            Glide.with(holder.image)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(
                                        @Nullable GlideException error,
                                        Object model,
                                        Target<Drawable> target,
                                        boolean firstResource) {
                                    holder.progress.setVisibility(View.GONE);
                                    holder.error.setVisibility(View.VISIBLE);
                                    // Returning false lets Glide carry on with its own handling of
                                    // the failure on the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(
                                        Drawable resource,
                                        Object model,
                                        Target<Drawable> target,
                                        DataSource dataSource,
                                        boolean firstResource) {
                                    holder.progress.setVisibility(View.GONE);
                                    holder.error.setVisibility(View.GONE);
                                    // Returning false lets Glide set the drawable into the image
                                    // view itself.
                                    return false;
                                }
                            })
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return paths.length;
        }
    }

    private static final class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ProgressBar progress;
        final TextView error;

        PageHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sl_history_preview_image);
            progress = itemView.findViewById(R.id.sl_history_preview_loading);
            error = itemView.findViewById(R.id.sl_history_preview_error);
        }
    }

    private final class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {
        @NonNull
        @Override
        public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ThumbnailHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.sl_history_preview_thumb, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
            // The highlight depends on the shared selected field, which is why select rebinds the
            // old and new positions when it changes.
            holder.itemView.setBackgroundResource(
                    position == selected
                            ? R.drawable.sl_history_preview_thumb_selected
                            : R.drawable.sl_history_preview_thumb_bg);
            holder.itemView.setContentDescription(
                    names.length > position ? names[position] : "");
            File file = fileAt(paths[position]);
            // Files that cannot be read get a generic placeholder icon; the clear cancels any
            // earlier load so it cannot replace that icon on a recycled view.
            if (file == null || !file.isFile() || !file.canRead()) {
                Glide.with(holder.image).clear(holder.image);
                holder.image.setImageResource(R.mipmap.img_file1);
            } else {
                Glide.with(holder.image)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop()
                        .into(holder.image);
            }
            // Tapping a thumbnail only moves the pager; the title, subtitle and highlight then
            // follow through onPageSelected.
            holder.itemView.setOnClickListener(ignored -> pager.setCurrentItem(position, true));
        }

        @Override
        public int getItemCount() {
            return paths.length;
        }

        /**
         * Rebinds just the previously selected and the currently selected thumbnails, and does
         * nothing when they are the same, since the highlight is unchanged.
         */
        void select(int previous) {
            if (previous == selected) return;
            notifyItemChanged(previous);
            notifyItemChanged(selected);
        }
    }

    private static final class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ThumbnailHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sl_history_preview_thumb);
        }
    }
}
