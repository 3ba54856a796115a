/*
 * Shows a three-page intro pager on first run and, once the user taps past the last page, records
 * the intro as done in StartupState and hands off through StartupFlow.continueFrom. The parallel
 * TITLES, SUBTITLES and IMAGES arrays feed both the adapter and the button, whose label and style
 * change on the last page. The current page survives recreation through the saved instance state,
 * and back presses are swallowed so the intro cannot be left unfinished.
 */
package com.share.anyshare.it.startup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.share.anyshare.it.BaseActivity;
import com.share.anyshare.it.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public final class OnboardingActivity extends BaseActivity {
    /**
     * TITLES, SUBTITLES and IMAGES are read by the same index, so all three must keep the same
     * length; TITLES.length alone sets the page count and the last-page index.
     */
    private static final int[] TITLES = {
            R.string.sl_start_label_content_intro_1,
            R.string.sl_start_label_content_intro_2,
            R.string.sl_start_label_content_intro_3
    };
    private static final int[] SUBTITLES = {
            R.string.sl_start_label_sub_content_intro_1,
            R.string.sl_start_label_sub_content_intro_2,
            R.string.sl_start_label_sub_content_intro_3
    };
    private static final int[] IMAGES = {
            R.drawable.sl_start_ic_intro_1,
            R.drawable.sl_start_ic_intro_2,
            R.drawable.sl_start_ic_intro_3
    };

    private ViewPager2 pager;
    private TextView next;
    /**
     * Set once the final tap starts the hand-off, so further taps before finish() cannot record
     * and launch twice.
     */
    private boolean navigating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finished intro is skipped before any layout is set, which leaves pager null for
        // onSaveInstanceState.
        if (new StartupState(this).introComplete()) {
            StartupFlow.continueFrom(this);
            return;
        }
        setContentView(R.layout.sl_start_activity_intro);
        pager = findViewById(R.id.sl_start_viewpager_intro);
        next = findViewById(R.id.sl_start_btn_next);
        pager.setAdapter(new IntroAdapter());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                updateButton(position);
            }
        });
        ((DotsIndicator) findViewById(R.id.sl_start_tab_indicator)).attachTo(pager);
        // A saved page is clamped into 0..TITLES.length-1, e.g. a stored 5 becomes min(2, 5) = 2
        // with three pages; a missing key reads as 0.
        int restoredPage = savedInstanceState == null
                ? 0
                : Math.max(0, Math.min(TITLES.length - 1, savedInstanceState.getInt("intro_page")));
        pager.setCurrentItem(restoredPage, false);
        // Called directly so the button matches the starting page even if no page-selected
        // callback arrives for it.
        updateButton(restoredPage);
        next.setOnClickListener(v -> {
            if (navigating) return;
            int position = pager.getCurrentItem();
            // Before the last page a tap only advances with animation; on the last page it
            // completes the intro.
            if (position < TITLES.length - 1) {
                pager.setCurrentItem(position + 1);
            } else {
                navigating = true;
                new StartupState(this).completeIntro();
                StartupFlow.continueFrom(this);
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back is ignored while onboarding is shown.
            }
        });
    }

    private void updateButton(int position) {
        // With three pages only position 2 gets the start label, start background and white text.
        boolean last = position == TITLES.length - 1;
        next.setText(last ? R.string.sl_start_label_start : R.string.sl_start_label_next);
        next.setBackgroundResource(last ? R.drawable.sl_start_bg_btn_start : R.drawable.sl_start_bg_btn_next);
        next.setTextColor(getColor(last ? android.R.color.white : R.color.sl_start_color_btn_buy));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // pager is null when onCreate skipped ahead because the intro was already done.
        if (pager != null) outState.putInt("intro_page", pager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    private final class IntroAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var view = getLayoutInflater().inflate(R.layout.sl_start_item_pager_intro, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.sl_start_tv_content)).setText(TITLES[position]);
            ((TextView) view.findViewById(R.id.sl_start_tv_sub_content)).setText(SUBTITLES[position]);
            ((ImageView) view.findViewById(R.id.sl_start_img_intro)).setImageResource(IMAGES[position]);
        }

        @Override public int getItemCount() {
            return TITLES.length;
        }
    }
}
