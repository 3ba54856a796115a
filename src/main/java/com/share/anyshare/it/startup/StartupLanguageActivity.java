/*
 * Lets the user pick an app language from the locales declared in an XML resource, ordered so the
 * system's preferred languages come first. On first run the choice is mandatory: back is blocked
 * and confirming records completion in StartupState before StartupFlow moves on; when opened via
 * fromSettings the screen shows even after completion, preselects the saved tag and just finishes
 * after confirming. The choice lives in selectedTag, survives recreation through the saved state,
 * and is dropped whenever the loaded tags do not contain it.
 */
package com.share.anyshare.it.startup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.share.anyshare.it.BaseActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.settings.SettingsLanguage;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class StartupLanguageActivity extends BaseActivity {
    public static final String EXTRA_FROM_SETTINGS = "sharelite_language_from_settings";

    private final List<String> tags = new ArrayList<>();
    private String selectedTag;
    private TextView next;
    private LanguageAdapter adapter;
    private boolean navigating;

    public static Intent fromSettings(Context context) {
        return new Intent(context, StartupLanguageActivity.class)
                .putExtra(EXTRA_FROM_SETTINGS, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)
                && new StartupState(this).languageComplete()) {
            StartupFlow.continueFrom(this);
            return;
        }
        setContentView(R.layout.sl_start_activity_language);
        // Restored state wins; otherwise only the settings path preselects the saved tag, so a
        // first-run user must tap a language before the button enables.
        selectedTag = savedInstanceState == null
                ? (getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false) ? SettingsLanguage.savedTag(this) : null)
                : savedInstanceState.getString("selected_tag");
        next = findViewById(R.id.sl_start_btnOK);
        var recycler = (RecyclerView) findViewById(R.id.sl_start_rv_language);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LanguageAdapter();
        recycler.setAdapter(adapter);
        next.setOnClickListener(v -> confirmSelection());
        // The callback is enabled only on first run; from settings it stays disabled and back
        // closes the screen normally.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(
                !getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
            @Override public void handleOnBackPressed() { /* first-run language is mandatory */ }
        });
        loadLanguages();
    }

    private void loadLanguages() {
        tags.clear();
        try (var xml = getResources().getXml(R.xml.sl_start_locales)) {
            var declared = new ArrayList<String>();
            while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG && "locale".equals(xml.getName())) {
                    var name = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                    // Tags are normalised through Locale so the later contains checks compare the
                    // same form.
                    if (name != null) declared.add(Locale.forLanguageTag(name).toLanguageTag());
                }
                xml.next();
            }
            var ordered = new LinkedHashSet<String>();
            var preferred = Resources.getSystem().getConfiguration().getLocales();
            // Each system locale adds its exact tag if declared, else its bare language if
            // declared; the remaining declared tags follow, and the LinkedHashSet keeps each at
            // its first position. E.g. declared [en, fr, pt-BR] with system [pt-BR, fr-CA] gives
            // pt-BR, fr, en.
            for (var i = 0; i < preferred.size(); i++) {
                var tag = preferred.get(i).toLanguageTag();
                var language = preferred.get(i).getLanguage();
                if (declared.contains(tag)) ordered.add(tag);
                else if (declared.contains(language)) ordered.add(language);
            }
            ordered.addAll(declared);
            tags.addAll(ordered);
            if (tags.isEmpty()) throw new IllegalStateException("Empty language catalog");
        } catch (Exception failure) {
            tags.clear();
            Snackbar.make(next, R.string.sl_start_language_load_failed, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.sl_start_retry, v -> loadLanguages())
                    .show();
        }
        // A selection missing from the new list, or no selection, leaves the button disabled.
        if (!tags.contains(selectedTag)) selectedTag = null;
        next.setEnabled(selectedTag != null);
        adapter.notifyDataSetChanged();
    }

    private void confirmSelection() {
        // Re-checks the selection against the list, and navigating stops a double tap from saving
        // and navigating twice.
        if (navigating || selectedTag == null || !tags.contains(selectedTag)) return;
        navigating = true;
        SettingsLanguage.selectTag(this, selectedTag);
        new StartupState(this).completeLanguage();
        // From settings the screen just finishes rather than continuing the startup chain.
        if (getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
            finish();
            return;
        }
        StartupFlow.continueFrom(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("selected_tag", selectedTag);
        super.onSaveInstanceState(outState);
    }

    private final class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() { return tags.size(); }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            var view = getLayoutInflater().inflate(R.layout.sl_start_lp_item_language, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            var tag = tags.get(position);
            var locale = Locale.forLanguageTag(tag);
            // The label is the language's name in its own locale with the first letter upper-cased
            // in that locale, e.g. fr gives français, then Français.
            var label = locale.getDisplayLanguage(locale);
            if (!label.isEmpty()) label = label.substring(0, 1).toUpperCase(locale) + label.substring(1);
            var root = holder.itemView;
            ((TextView) root.findViewById(R.id.sl_start_tvName)).setText(label);
            root.setSelected(tag.equals(selectedTag));
            root.findViewById(R.id.sl_start_checkbox).setSelected(tag.equals(selectedTag));
            root.setContentDescription(label);
            // The flag asset is chosen by language only, so pt-BR loads pt.webp.
            Glide.with(StartupLanguageActivity.this)
                    .load("file:///android_asset/sl_start_flags/" + locale.getLanguage() + ".webp")
                    .into((ImageView) root.findViewById(R.id.sl_start_imgIcon));
            root.setOnClickListener(v -> {
                // Selecting rebinds every row so the previous choice loses its selected state.
                selectedTag = tag;
                next.setEnabled(true);
                notifyDataSetChanged();
            });
        }
    }
}
