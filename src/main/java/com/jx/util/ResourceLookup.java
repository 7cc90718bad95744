/*
 * Resolves resource names to integer IDs at runtime through the app package's Resources, using one
 * lazily created shared instance. Each public getter passes a fixed type name to a single shared
 * lookup. That lookup logs two errors and returns 0 when the name is not found.
 */
package com.jx.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceLookup {
    private static final String TAG = ResourceLookup.class.getName();

    private static ResourceLookup instance = null;

    private final String idType = "id";
    private final String layoutType = "layout";
    private final String animType = "anim";
    private final String styleType = "style";
    private final String stringType = "string";
    private final String arrayType = "array";

    private Resources resources;
    private final String packageName;

    private ResourceLookup(Context context) {
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Later calls ignore their
     * context and reuse the first package name and resources.
     */
    public static synchronized ResourceLookup getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceLookup(context.getApplicationContext());
        }

        return instance;
    }

    public int getId(String name) {
        return getIdentifier(name, idType);
    }

    public int getDrawable(String name) {
        return getIdentifier(name, "drawable");
    }

    public int getLayout(String name) {
        return getIdentifier(name, layoutType);
    }

    public int getString(String name) {
        return getIdentifier(name, stringType);
    }

    private int getIdentifier(String name, String type) {
        int ret = 0;

        // This returns 0 for an unknown name. For example, getLayout("missing") logs
        // "getRes(layout/ missing)" and then returns 0.
        ret = resources.getIdentifier(name, type, packageName);

        if (ret == 0) {
            Logger.error(TAG, "getRes(" + type + "/ " + name + ")");
            Logger.error(TAG, "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
        }

        return ret;
    }
}
