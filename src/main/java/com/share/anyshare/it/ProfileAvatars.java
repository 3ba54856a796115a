/*
 * Maps stable avatar ids 1 to 9 to drawable resources, folding any out-of-range id to 9 before the
 * lookup.
 */
package com.share.anyshare.it;

/** Drawable resources for the selectable profile avatars. */
final class ProfileAvatars {
	static final int FIRST = 1;
	static final int LAST = 9;
	static final int COUNT = LAST - FIRST + 1;

	private static final int[] RESOURCES = {
			R.drawable.sl_profile_avatar_1,
			R.drawable.sl_profile_avatar_2,
			R.drawable.sl_profile_avatar_3,
			R.drawable.sl_profile_avatar_4,
			R.drawable.sl_profile_avatar_5,
			R.drawable.sl_profile_avatar_6,
			R.drawable.sl_profile_avatar_7,
			R.drawable.sl_profile_avatar_8,
			R.drawable.sl_profile_avatar_9
	};

	private ProfileAvatars() {}

	static int resource(int stableAvatarId) {
		// Shifts the normalized id to a zero-based index; for example, 0 normalizes to 9 and reads
		// RESOURCES[8].
		return RESOURCES[normalize(stableAvatarId) - FIRST];
	}

	static int indexOf(int stableAvatarId) {
		// Returns the normalized id itself, in the range 1 to 9.
		return normalize(stableAvatarId);
	}

	static int normalize(int stableAvatarId) {
		return stableAvatarId < FIRST || stableAvatarId > LAST ? LAST : stableAvatarId;
	}
}
