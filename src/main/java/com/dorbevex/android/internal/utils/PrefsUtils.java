package com.dorbevex.android.internal.utils;

import android.content.SharedPreferences;
import android.os.Build;

public final class PrefsUtils {

    private PrefsUtils() {
    }

    /**
     * apply() writes in the background where it exists (API 9); older systems commit.
     */
    public static void commitOrApply(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
