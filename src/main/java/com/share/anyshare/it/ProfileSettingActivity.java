/*
 * Lets the user edit a profile name and pick one of nine avatars, then writes both through
 * ProfileStore and finishes with RESULT_OK. onCreate seeds selectedAvatar and draftName from the
 * saved-instance bundle when there is one, otherwise from the store. The bind methods then build
 * the toolbar, avatar preview, name field, avatar grid and save button, in that order. The name
 * watcher and the grid's click handler share the activity's fields: typing rechecks whether saving
 * is allowed, and tapping a cell changes selectedAvatar, the large preview and the check marks.
 * onSaveInstanceState writes the current draft back so a recreated activity resumes where the user
 * left off.
 */
package com.share.anyshare.it;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ProfileSettingActivity extends BaseActivity {
    private static final String STATE_NAME = "profile_draft_name";
    private static final String STATE_AVATAR = "profile_draft_avatar";
    private EditText nameInput;
    private TextView saveButton;
    private AvatarAdapter avatarAdapter;
    private int selectedAvatar;
    private boolean applyingSavedText;
    private String draftName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileStore store = new ProfileStore(this);
        // Saved state takes priority over the store so that a rotation keeps an unsaved pick, and
        // the value from either source passes through normalize before use.
        selectedAvatar = ProfileAvatars.normalize(savedInstanceState == null
                ? store.profileAvatar()
                : savedInstanceState.getInt(STATE_AVATAR, store.profileAvatar()));
        draftName = savedInstanceState == null ? store.name() : savedInstanceState.getString(STATE_NAME, store.name());
        setContentView(R.layout.sl_profile_activity);
        bindToolbar();
        bindAvatarPreview();
        bindNameInput();
        bindAvatarGrid();
        bindSave();
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The field is read through currentText so that an in-progress IME composition is handled
        // the same way as on save. The null check covers a save that happens before bindNameInput
        // has run.
        if (nameInput != null) draftName = currentText(nameInput);
        outState.putString(STATE_NAME, draftName);
        outState.putInt(STATE_AVATAR, selectedAvatar);
        super.onSaveInstanceState(outState);
    }

    private void bindToolbar() {
        Toolbar toolbar = findViewById(R.id.sl_profile_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.profile);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_icon_back);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void bindAvatarPreview() {
        ImageView preview = findViewById(R.id.sl_profile_avatar_preview);
        preview.setImageResource(ProfileAvatars.resource(selectedAvatar));
    }

    private void bindNameInput() {
        nameInput = findViewById(R.id.sl_profile_name);
        // The field's own state saving is off so that the framework's later view-state restore
        // cannot overwrite the draft set below. The draft kept in the bundle is then the only
        // source of the restored text.
        nameInput.setSaveEnabled(false);
        applyingSavedText = true;
        nameInput.setText(draftName);
        applyingSavedText = false;
        // Puts the cursor at the end of the restored name.
        nameInput.setSelection(nameInput.length());
        nameInput.addTextChangedListener(nameWatcher);
        // saveButton is still null here because bindSave runs later, so this call returns early.
        // bindSave repeats it once the button exists.
        updateSaveState();
    }

    private void bindAvatarGrid() {
        RecyclerView grid = findViewById(R.id.sl_profile_avatar_grid);
        // Three columns over the adapter's nine items give a 3 by 3 grid.
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        avatarAdapter = new AvatarAdapter();
        grid.setAdapter(avatarAdapter);
    }

    private void bindSave() {
        saveButton = findViewById(R.id.sl_profile_save);
        saveButton.setOnClickListener(v -> saveProfile());
        updateSaveState();
    }

    private void saveProfile() {
        String nameText = currentText(nameInput);
        // If the name is not saveable or the commit fails, the activity stays open.
        if (!ProfileNameRules.saveable(nameText)) return;
        ProfileStore store = new ProfileStore(this);
        if (!store.saveProfile(nameText, selectedAvatar)) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before finishing so that it closes along with this screen.
        if (imm != null) imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        setResult(RESULT_OK);
        finish();
    }

    private void updateSaveState() {
        if (saveButton == null || nameInput == null) return;
        // Enabled state, background and text color are all switched from one saveable check, so
        // they cannot disagree.
        boolean saveable = ProfileNameRules.saveable(nameInput.getText().toString());
        saveButton.setEnabled(saveable);
        saveButton.setBackgroundResource(saveable
                ? R.drawable.sl_profile_save_bg
                : R.drawable.sl_profile_save_disabled_bg);
        saveButton.setTextColor(getColor(saveable ? R.color.sl_profile_white : R.color.sl_profile_disabled_text));
    }

    private static String currentText(EditText input) {
        Editable text = input.getText();
        // BaseInputConnection reports -1 for both ends when no composing span is active;
        // persistedText receives the full text along with that range.
        int compositionStart = BaseInputConnection.getComposingSpanStart(text);
        int compositionEnd = BaseInputConnection.getComposingSpanEnd(text);
        return ProfileNameRules.persistedText(text.toString(), compositionStart, compositionEnd);
    }

    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override public void afterTextChanged(Editable s) {
            // Edits made while applyingSavedText is set do not refresh the button.
            if (!applyingSavedText) updateSaveState();
        }
    };

    private final class AvatarAdapter extends RecyclerView.Adapter<AvatarHolder> {
        @NonNull @Override public AvatarHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sl_profile_avatar_item, parent, false);
            return new AvatarHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull AvatarHolder holder, int position) {
            // Adapter positions 0 to 8 map to avatar numbers 1 to 9. For example, position 4 shows
            // avatar 5 and gets the check mark when selectedAvatar is 5.
            int profileAvatar = position + 1;
            holder.preview.setImageResource(ProfileAvatars.resource(profileAvatar));
            holder.selected.setVisibility(profileAvatar == selectedAvatar
                    ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public int getItemCount() {
            // The count is fixed at nine cells, matching the 1-to-9 numbering in onBindViewHolder.
            return 9;
        }
    }

    private final class AvatarHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final ImageView selected;

        AvatarHolder(@NonNull View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.sl_profile_avatar_item_image);
            selected = itemView.findViewById(R.id.sl_profile_avatar_selected);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // A click can arrive while the holder has no adapter position, for example during
                // a rebind or removal; such clicks are ignored.
                if (position == RecyclerView.NO_POSITION) return;
                // previous is used as an adapter position, so the old cell is refreshed only when
                // it is non-negative.
                int previous = ProfileAvatars.indexOf(selectedAvatar) - 1;
                selectedAvatar = position + 1;
                ImageView hero = findViewById(R.id.sl_profile_avatar_preview);
                hero.setImageResource(ProfileAvatars.resource(selectedAvatar));
                // Rebinding only the old and the new cell moves the check mark without redrawing
                // the whole grid.
                if (previous >= 0) avatarAdapter.notifyItemChanged(previous);
                avatarAdapter.notifyItemChanged(position);
            });
        }
    }
}
