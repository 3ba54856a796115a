/*
 * Edits a profile draft of a name and an avatar choice and saves it through ProfileStore,
 * notifying the hosting activity on success. The draft comes from saved instance state or the
 * store, survives view recreation through draftName and selectedAvatar, and is written back on
 * save, state saving and view destruction. Name input runs through ProfileNameRules only once no
 * IME composition is active: a TextWatcher handles committed edits at once, while a SpanWatcher
 * notices when a composition ends and posts a deferred pass to the main thread. Generation
 * counters let a posted pass tell whether it was cancelled or overtaken by a newer edit.
 */
package com.share.anyshare.it;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Edits the local profile draft: name input, avatar selection and saving.
 */
public final class ProfileFragment extends Fragment {
	private static final String STATE_NAME = "profile_draft_name";
	private static final String STATE_AVATAR = "profile_draft_avatar";

	/**
	 * The hosting activity must implement this, because the save handler casts requireActivity()
	 * to it.
	 */
	interface Host {
		void onProfileSaved();
	}

	/**
	 * Avatars are chosen by their zero-based position in this array, which is the value
	 * selectedAvatar holds.
	 */
	private static final int[] AVATARS = {
			R.mipmap.img_head1, R.mipmap.img_head2, R.mipmap.img_head3, R.mipmap.img_head4,
			R.mipmap.img_head5, R.mipmap.img_head6, R.mipmap.img_head7, R.mipmap.img_head8
	};
	private final Handler inputHandler = new Handler(Looper.getMainLooper());
	private EditText nameInput;
	private String draftName;
	private int selectedAvatar;
	/**
	 * The IME composing span currently tracked, or null when no composition is in progress.
	 */
	private Object composingSpan;
	private boolean applyingSavedText;
	/**
	 * True when the latest edit was already normalized, so a composition end that follows does not
	 * schedule another pass.
	 */
	private boolean lastTextEditNormalized;
	private boolean compositionFinalizationPending;
	/**
	 * Bumped on each text change; a posted pass compares it with pendingTextEditGeneration and
	 * gives up if an edit landed in between.
	 */
	private long textEditGeneration;
	/**
	 * Bumped by every schedule and every cancel; a posted pass carrying an older value does
	 * nothing.
	 */
	private long compositionGeneration;
	private long pendingCompositionGeneration;
	private long pendingTextEditGeneration;
	private final Runnable pendingCompositionFinalization = this::finalizePendingComposition;
	private final SpanWatcher compositionWatcher = new SpanWatcher() {
		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {
			// A new composition cancels any pending pass, since finalizing would act on text that
			// is still being composed.
			if (!isComposingSpan(text, what)) return;
			cancelPendingCompositionFinalization();
			composingSpan = what;
			lastTextEditNormalized = false;
		}

		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
			if (what != composingSpan) return;
			composingSpan = null;
			scheduleCompositionFinalization();
		}

		@Override
		public void onSpanChanged(Spannable text, Object what, int oldStart, int oldEnd, int newStart, int newEnd) {
			// Fires when the tracked span loses its composing flag but stays attached, which
			// counts as the composition ending.
			if (what != composingSpan || isComposingSpan(text, what)) return;
			composingSpan = null;
			scheduleCompositionFinalization();
		}
	};
	private final TextWatcher nameRules = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
			cancelPendingCompositionFinalization();
			textEditGeneration++;
			// Text set from saved state and empty text are left as they are.
			if (applyingSavedText || editable == null || editable.length() == 0) {
				lastTextEditNormalized = false;
				return;
			}
			composingSpan = findComposingSpan(editable);
			// Normalization waits while the IME is still composing; the SpanWatcher schedules it
			// when the composition ends.
			if (composingSpan != null) {
				lastTextEditNormalized = false;
				return;
			}
			lastTextEditNormalized = true;
			replaceCommittedText(ProfileNameRules.committed(editable.toString()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProfileStore profile = new ProfileStore(requireContext());
		// Saved instance state wins over the stored profile, so an unsaved draft survives
		// recreation.
		selectedAvatar = savedInstanceState != null
				? savedInstanceState.getInt(STATE_AVATAR, profile.avatar())
				: profile.avatar();
		draftName = savedInstanceState != null
				? savedInstanceState.getString(STATE_NAME, profile.name())
				: profile.name();
	}

	/**
	 * Any index outside the array falls back to the first avatar; for example, -1 and 8 both give
	 * img_head1.
	 */
	static int avatarResource(int index) {
		return AVATARS[index < 0 || index >= AVATARS.length ? 0 : index];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		final ImageView previewView = rootView.findViewById(R.id.cover);
		final EditText editText = rootView.findViewById(R.id.name);
		nameInput = editText;
		cancelPendingCompositionFinalization();
		composingSpan = null;
		lastTextEditNormalized = false;
		// The EditText does not restore its own text; draftName is restored below instead, so the
		// two cannot disagree.
		editText.setSaveEnabled(false);
		final ProfileStore profile = new ProfileStore(requireContext());

		previewView.setImageResource(avatarResource(selectedAvatar));
		editText.addTextChangedListener(nameRules);
		// The flag makes afterTextChanged skip normalizing this restored draft.
		applyingSavedText = true;
		editText.setText(draftName);
		applyingSavedText = false;
		// Attached after setText because the watcher span lives on the current Editable.
		attachCompositionWatcher(editText);
		editText.setSelection(editText.length());

		RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4));
		// The 20dp spacing is split so every column gives up the same width. At density 2 it is 40
		// px: column 0 gets left 0 and right 30, column 1 gets 10 and 20, and column 3 gets 30 and
		// 0.
		final int spacing = Math.round(20f * getResources().getDisplayMetrics().density);
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				final int column = parent.getChildAdapterPosition(view) % 4;
				outRect.top = spacing / 2;
				outRect.bottom = spacing - outRect.top;
				outRect.left = spacing * column / 4;
				outRect.right = spacing - (column + 1) * spacing / 4;
			}
		});
		recyclerView.setAdapter(new RecyclerView.Adapter<AvatarHolder>() {
			@NonNull
			@Override
			public AvatarHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new AvatarHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.imageview, parent, false));
			}

			@Override
			public int getItemCount() {
				return AVATARS.length;
			}

			@Override
			public void onBindViewHolder(@NonNull AvatarHolder holder, int position) {
				holder.image.setImageResource(AVATARS[position]);
				holder.itemView.setOnClickListener(clicked -> {
					// The live adapter position is read at click time, and a holder no longer
					// bound to a position is ignored.
					int adapterPosition = holder.getAdapterPosition();
					if (adapterPosition == RecyclerView.NO_POSITION) return;
					selectedAvatar = adapterPosition;
					previewView.setImageResource(AVATARS[selectedAvatar]);
				});
			}
		});

		rootView.findViewById(R.id.save).setOnClickListener(clicked -> {
			// A composition that has just ended is finalized now, so the saved name does not
			// depend on a pass that is still queued.
			flushPendingCompositionFinalization();
			// Text still being composed is left out of the saved name.
			String value = currentText(editText);
			if (!ProfileNameRules.saveable(value)) {
				Toast.makeText(requireContext(), "Name is empty", Toast.LENGTH_SHORT).show();
				return;
			}
			if (profile.save(value, selectedAvatar)) {
				((Host) requireActivity()).onProfileSaved();
			} else {
				Toast.makeText(requireContext(), R.string.profile_save_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (nameInput != null) {
			// Flushes any pending pass first, then keeps only committed text in the saved draft.
			flushPendingCompositionFinalization();
			draftName = currentText(nameInput);
		}
		outState.putString(STATE_NAME, draftName);
		outState.putInt(STATE_AVATAR, selectedAvatar);
	}

	@Override
	public void onDestroyView() {
		if (nameInput != null) {
			flushPendingCompositionFinalization();
			draftName = currentText(nameInput);
			nameInput.removeTextChangedListener(nameRules);
			// Detaches the watcher and forgets the composition before the view goes away; the
			// cancel below drops any queued pass that would otherwise touch a destroyed view.
			nameInput.getText().removeSpan(compositionWatcher);
			composingSpan = null;
			lastTextEditNormalized = false;
			nameInput = null;
		}
		cancelPendingCompositionFinalization();
		super.onDestroyView();
	}

	private void attachCompositionWatcher(EditText editText) {
		Editable editable = editText.getText();
		// A negative start means the watcher is not on this Editable yet. INCLUSIVE_INCLUSIVE over
		// the full length keeps it covering text typed at either end.
		if (editable.getSpanStart(compositionWatcher) < 0) {
			editable.setSpan(compositionWatcher, 0, editable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	private void scheduleCompositionFinalization() {
		// Nothing is scheduled without a view, while saved text is being restored, or when the
		// last edit was already normalized.
		if (nameInput == null || applyingSavedText || lastTextEditNormalized) return;
		compositionFinalizationPending = true;
		pendingCompositionGeneration = ++compositionGeneration;
		pendingTextEditGeneration = textEditGeneration;
		// Posting defers the pass until the current IME batch has finished; removing first keeps
		// at most one pass queued.
		inputHandler.removeCallbacks(pendingCompositionFinalization);
		inputHandler.post(pendingCompositionFinalization);
	}

	private void cancelPendingCompositionFinalization() {
		compositionFinalizationPending = false;
		// Raising the generation makes an already dispatched pass with the old value return
		// without acting.
		compositionGeneration++;
		inputHandler.removeCallbacks(pendingCompositionFinalization);
	}

	private void flushPendingCompositionFinalization() {
		if (!compositionFinalizationPending) return;
		inputHandler.removeCallbacks(pendingCompositionFinalization);
		// Runs the queued pass synchronously with its own generation, so the same staleness checks
		// apply.
		finalizePendingComposition(pendingCompositionGeneration);
	}

	private void finalizePendingComposition() {
		finalizePendingComposition(pendingCompositionGeneration);
	}

	private void finalizePendingComposition(long generation) {
		if (!compositionFinalizationPending || generation != compositionGeneration
				|| pendingTextEditGeneration != textEditGeneration || applyingSavedText
				|| nameInput == null) {
			return;
		}
		compositionFinalizationPending = false;
		Editable editable = nameInput.getText();
		composingSpan = findComposingSpan(editable);
		// The IME may have started a new composition before this ran, in which case nothing is
		// replaced.
		if (composingSpan != null || editable.length() == 0) return;
		lastTextEditNormalized = true;
		// Counted here because the TextWatcher is detached during replaceCommittedText and will
		// not count this change.
		textEditGeneration++;
		replaceCommittedText(ProfileNameRules.committed(editable.toString()));
	}

	private void replaceCommittedText(String text) {
		if (nameInput == null) return;
		composingSpan = null;
		// The listener is removed so setText does not re-enter afterTextChanged, and it is
		// re-added only after the caret moves to the end.
		nameInput.removeTextChangedListener(nameRules);
		nameInput.setText(text);
		attachCompositionWatcher(nameInput);
		nameInput.setSelection(nameInput.getText().length());
		nameInput.addTextChangedListener(nameRules);
	}

	private static Object findComposingSpan(Spannable editable) {
		int start = BaseInputConnection.getComposingSpanStart(editable);
		int end = BaseInputConnection.getComposingSpanEnd(editable);
		// A missing or empty composing range means there is no composition.
		if (start < 0 || end <= start) return null;
		for (Object span : editable.getSpans(start, end, Object.class)) {
			if (isComposingSpan(editable, span)) return span;
		}
		return null;
	}

	private static boolean isComposingSpan(Spanned editable, Object span) {
		// A span counts only while it is attached and flagged SPAN_COMPOSING.
		return span != null && editable.getSpanStart(span) >= 0
				&& (editable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0;
	}

	private static String currentText(EditText editText) {
		Editable editable = editText.getText();
		// Removes the composing range from the text; for example, "abXY" composing from 2 to 4
		// yields "ab".
		return ProfileNameRules.persistedText(editable.toString(),
				BaseInputConnection.getComposingSpanStart(editable),
				BaseInputConnection.getComposingSpanEnd(editable));
	}

	private static final class AvatarHolder extends RecyclerView.ViewHolder {
		final ImageView image;

		AvatarHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.cover);
		}
	}
}
