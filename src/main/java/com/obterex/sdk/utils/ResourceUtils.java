/*
 * Looks up string and array resource ids by name in the app's own package; getIdentifier returns 0
 * when no resource has that name.
 */
package com.obterex.sdk.utils;

import android.content.Context;

public class ResourceUtils {
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getArrayId(Context context, String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }
}
