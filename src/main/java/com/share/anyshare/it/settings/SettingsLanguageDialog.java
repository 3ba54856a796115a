/*
 * Builds a language picker entirely in code: the tags read from the sl_start_locales XML become
 * rows of flag, self-named label and radio, placed in a fixed-height scroll area above Cancel and
 * OK. A one-element array holds the checked tag and is shared by every row's tap handler and by
 * the OK handler. A row tap rewrites that array and re-syncs all radios by comparing their view
 * tags. OK dismisses first and only then reports the tag, and reports nothing when no tag was ever
 * checked.
 */
package com.share.anyshare.it.settings;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.share.anyshare.it.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Language choice from settings, built in code: the languages of sl_start_locales with their
 * flags, the saved one checked. OK hands the checked tag to the listener; Cancel only closes.
 */
public final class SettingsLanguageDialog {
    public interface Listener {
        void onLanguageSelected(String tag);
    }

    private SettingsLanguageDialog() {}

    public static void show(Activity activity, Listener listener) {
        Resources res = activity.getResources();
        AppCompatDialog dialog = new AppCompatDialog(activity);
        // A one-element array so the lambdas can rewrite the choice; it starts as the saved tag,
        // which is null before any choice, leaving every radio unchecked.
        String[] checked = {SettingsLanguage.savedTag(activity)};

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(px(res, R.dimen.sl_settings_language_dialog_horizontal_padding),
                px(res, R.dimen.sl_settings_language_dialog_top_padding),
                px(res, R.dimen.sl_settings_language_dialog_horizontal_padding),
                px(res, R.dimen.sl_settings_language_dialog_bottom_padding));

        TextView title = text(activity, R.dimen.sl_settings_language_dialog_title_size, Color.BLACK);
        title.setText(R.string.language);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(title);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        List<RadioButton> checks = new ArrayList<>();
        for (String tag : tags(activity)) {
            RadioButton check = new RadioButton(activity);
            checks.add(check);
            check.setTag(tag);
            // An exact string match, so a saved tag shows as checked only when it is in the same
            // Locale.toLanguageTag form as the catalog tags.
            check.setChecked(tag.equals(checked[0]));
            // The radio only shows the state; the whole row takes the tap.
            check.setClickable(false);
            LinearLayout row = row(activity, tag, check);
            rows.addView(row);
            // A tap records this row's tag, then checks every radio whose view tag equals it and
            // unchecks the rest, which clears the previous choice.
            row.setOnClickListener(v -> {
                checked[0] = tag;
                for (RadioButton each : checks) each.setChecked(each.getTag().equals(tag));
            });
        }
        ScrollView list = new ScrollView(activity);
        list.addView(rows);
        // The list height comes from a dimension, so a long catalog scrolls while the action
        // buttons stay in view.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT,
                px(res, R.dimen.sl_settings_language_dialog_list_height));
        listParams.topMargin = px(res, R.dimen.sl_settings_language_dialog_list_gap);
        content.addView(list, listParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        int accent = activity.getColor(R.color.sl_settings_language_accent);
        int actionPadding = px(res, R.dimen.sl_settings_language_dialog_action_padding);
        TextView cancel = text(activity, R.dimen.sl_settings_language_dialog_action_size, Color.DKGRAY);
        cancel.setText(android.R.string.cancel);
        cancel.setPadding(px(res, R.dimen.sl_settings_language_dialog_cancel_horizontal_padding),
                actionPadding, px(res, R.dimen.sl_settings_language_dialog_cancel_horizontal_padding),
                actionPadding);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel);
        TextView ok = text(activity, R.dimen.sl_settings_language_dialog_action_size, accent);
        ok.setText(android.R.string.ok);
        ok.setPadding(actionPadding, actionPadding, actionPadding, actionPadding);
        // The dialog is already dismissed when the listener runs.
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            // With nothing checked, OK just closes, like Cancel.
            if (checked[0] != null) listener.onLanguageSelected(checked[0]);
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        okParams.setMarginStart(px(res, R.dimen.sl_settings_language_dialog_action_gap));
        actions.addView(ok, okParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionsParams.topMargin = px(res, R.dimen.sl_settings_language_dialog_list_gap);
        content.addView(actions, actionsParams);

        dialog.setContentView(content);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(res.getDimension(R.dimen.sl_settings_language_dialog_corner_radius));
        // The white rounded drawable replaces the window background, so the dialog shows rounded
        // corners.
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.show();
    }

    /** One language: flag, name in itself, and the radio that shows whether it is checked. */
    private static LinearLayout row(Activity activity, String tag, RadioButton check) {
        Resources res = activity.getResources();
        // Locale.forLanguageTag splits the tag, so "pt-BR" gives language "pt" and its flag path
        // ends in "pt.webp".
        Locale locale = Locale.forLanguageTag(tag);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = px(res, R.dimen.sl_settings_language_item_padding);
        row.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(activity.getColor(R.color.sl_settings_language_item_background));
        background.setCornerRadius(res.getDimension(R.dimen.sl_settings_language_item_radius));
        row.setBackground(background);
        // The row, not the radio, takes the taps, so it carries the language name for
        // accessibility services.
        row.setContentDescription(SettingsLanguage.label(locale));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.setMargins(px(res, R.dimen.sl_settings_language_item_side_margin),
                px(res, R.dimen.sl_settings_language_item_top_margin),
                px(res, R.dimen.sl_settings_language_item_side_margin),
                px(res, R.dimen.sl_settings_language_item_bottom_margin));
        row.setLayoutParams(rowParams);

        ImageView flag = new ImageView(activity);
        int iconSize = px(res, R.dimen.sl_settings_language_icon_size);
        row.addView(flag, new LinearLayout.LayoutParams(iconSize, iconSize));
        // The flag file is keyed by language code only, as on the first-run list.
        Glide.with(activity)
                .load("file:///android_asset/sl_start_flags/" + locale.getLanguage() + ".webp")
                .into(flag);

        TextView name = text(activity, R.dimen.sl_settings_language_item_text_size, Color.BLACK);
        name.setText(SettingsLanguage.label(locale));
        // Zero width with weight 1 lets the name take the leftover width, which pushes the radio
        // to the row's end.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        nameParams.setMarginStart(px(res, R.dimen.sl_settings_language_text_gap));
        row.addView(name, nameParams);

        // The first state set that matches wins, so a checked radio gets the accent and the empty
        // set covers every other state.
        check.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{activity.getColor(R.color.sl_settings_language_accent),
                        activity.getColor(R.color.sl_settings_language_check_off)}));
        row.addView(check);
        return row;
    }

    /** The tags of sl_start_locales in file order, in Locale.toLanguageTag form. */
    private static List<String> tags(Activity activity) {
        // Walks the parser events until END_DOCUMENT and takes the android:name attribute of each
        // locale element, skipping elements without one. Each name is normalised through
        // Locale.forLanguageTag and toLanguageTag, so "EN-us" is stored as "en-US".
        List<String> tags = new ArrayList<>();
        try (var xml = activity.getResources().getXml(R.xml.sl_start_locales)) {
            while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG && "locale".equals(xml.getName())) {
                    var name = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                    if (name != null) tags.add(Locale.forLanguageTag(name).toLanguageTag());
                }
                // next() runs after every event, including matched ones; without it the loop would
                // keep reading the same event.
                xml.next();
            }
        } catch (Exception unreadable) {
            // Any parse or resource failure becomes an IllegalStateException, thrown from show
            // before the dialog is shown.
            throw new IllegalStateException("Unreadable language catalog", unreadable);
        }
        return tags;
    }

    private static TextView text(Activity activity, int sizeDimen, int color) {
        TextView view = new TextView(activity);
        // The size is read in pixels from the dimension, so the dimension resource alone decides
        // the scaling.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(sizeDimen));
        view.setTextColor(color);
        return view;
    }

    /**
     * getDimensionPixelSize rounds to whole pixels and keeps a nonzero dimension at least one
     * pixel wide.
     */
    private static int px(Resources res, int dimen) {
        return res.getDimensionPixelSize(dimen);
    }
}
