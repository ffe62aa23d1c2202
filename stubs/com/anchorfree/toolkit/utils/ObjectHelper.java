// Stand-in for the toolkit's ObjectHelper.
package com.anchorfree.toolkit.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ObjectHelper {
    private ObjectHelper() {
    }

    @NonNull
    public static <T> T requireNonNull(@Nullable T value) {
        if (value == null) {
            throw new NullPointerException("value must not be null");
        }
        return value;
    }
}
