package com.galvano.platform;

import android.content.Context;

/**
 * The SDK's resources by name, looked up through getIdentifier on the SDK context, so that they
 * resolve in whichever app package the SDK is built into.
 */
public class JR {
    private static int identifier(String name, String type) {
        Context context = Galvano.getStaticContext();
        // getIdentifier returns 0 for an unknown name; callers get 0, not an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    /**
     * The colour value itself, as setTextColor takes it.
     */
    public static int colorData(String name) {
        // An unknown name gives id 0, and getColor then throws Resources.NotFoundException instead
        // of returning a value.
        return Galvano.getStaticContext().getResources().getColor(identifier(name, "color"), null);
    }
}
