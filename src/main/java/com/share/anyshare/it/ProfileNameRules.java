package com.share.anyshare.it;

/** Profile name rules, leaving any active IME composition out of the persisted text. */
final class ProfileNameRules {
	private ProfileNameRules() {}

	static String committed(String rawText) {
		return rawText == null ? "" : rawText;
	}

	/**
	 * The composing range is dropped only when it lies within the text. For example, "Anna" with
	 * composing 2..4 gives "An"; an invalid range keeps the whole text.
	 */
	static String persistedText(String rawText, int composingStart, int composingEnd) {
		if (rawText == null) return "";
		if (composingStart >= 0 && composingEnd > composingStart && composingEnd <= rawText.length()) {
			return rawText.substring(0, composingStart) + rawText.substring(composingEnd);
		}
		return rawText;
	}

	/**
	 * Only null or empty text is rejected; whitespace-only text passes.
	 */
	static boolean saveable(String committedText) {
		return committedText != null && !committedText.isEmpty();
	}
}
