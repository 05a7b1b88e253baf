package ru.yandex.speechkit.gui;

import android.content.res.Resources;

/**
 * Looks the SDK's resources up by type and name in the app that hosts it, so that the SDK's code
 * does not depend on the app's R class.
 */
public class ResourceRegistery {

    private static ResourceRegistery instance = null;

    private final Resources resources;
    private final String packageName;

    private ResourceRegistery(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    public static void initialize(Resources resources, String packageName) {
        instance = new ResourceRegistery(resources, packageName);
    }

    /**
     * Null until initialize has been called.
     */
    public static ResourceRegistery getInstance() {
        return instance;
    }

    /**
     * The id of the resource of that type ("layout", "id", "string", ...) and name; 0 when the
     * app has none.
     */
    public int getId(String type, String name) {
        return resources.getIdentifier(name, type, packageName);
    }
}
