package com.dorbevex.android;

import com.dorbevex.android.internal.utils.Ln;

/**
 * Class responsible for checking the event name against the limitations defined by the platform
 */

class EventNameValidator {
	private static final int MAX_SIZE_LENGTH = 255;
	private static final String TAG = DorbeVex.class.getSimpleName();

	/**
	 * Check that the name is valid
	 */
	public static String validateEventName(String name) {
		// Null, empty and whitespace-only names all become null, and the caller then skips the
		// log.
		if (name == null || name.trim().length() == 0) {
			name = null;
		} else if (name.getBytes().length >= MAX_SIZE_LENGTH) {
			Ln.w(TAG, "Name too long; truncate name" + name);
			byte[] nameBytes = name.getBytes();
			byte[] smallerName = new byte[MAX_SIZE_LENGTH - 1];
			for (int i = 0; i < MAX_SIZE_LENGTH - 1; i++) {
				smallerName[i] = nameBytes[i];
			}
			name = new String(smallerName);
			// A character cut in two at the end decodes to U+FFFD, which is dropped.
			if (name.endsWith("\uFFFD")) {
				name = name.substring(0, name.length() - 1);
			}
		}
		return name;
	}
}
