/*
 * Looks up resource IDs by name in the app's own package through Resources.getIdentifier, which
 * gives 0 when nothing matches. Styleable entries are found instead by reflection on the package's
 * R$styleable class.
 */
package com.kk.union.util;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class ResourceIds {

    private Resources resources;
    private String packageName;

    public ResourceIds(Resources resources, Context context) {
        this.resources = resources;
        this.packageName = context.getPackageName();
    }

    public int getLayoutId(String name) {
        return resources.getIdentifier(name, "layout", packageName);
    }

    public int getViewId(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }

    public int getStringId(String name) {
        return resources.getIdentifier(name, "string", packageName);
    }

    public int getDrawableId(String name) {
        return resources.getIdentifier(name, "drawable", packageName);
    }

    public int getDimenId(String name) {
        return resources.getIdentifier(name, "dimen", packageName);
    }

    public int getAnimId(String name) {
        return resources.getIdentifier(name, "anim", packageName);
    }

    /**
     * Returns 0 when no field matches; name must refer to an int field, such as an attribute
     * index, or the cast throws.
     */
    public int getStyleableInt(String name) {

        Object o = findStyleable(name);
        if (o == null) {
            return 0;
        } else {
            return (Integer) o;
        }
    }

    public int[] getStyleableArray(String name) {

        return findStyleable(name)==null? new int[0] : (int[]) findStyleable(name);
    }

    /**
     * Class.forName needs the R class in the package named by getPackageName; any failure, such as
     * a missing class, is swallowed and gives null.
     */
    private Object findStyleable(String name) {

        try {
            Class styleable = Class.forName(packageName + ".R$styleable");
            Field fields[] = styleable.getFields();
            for (Field f : fields) {
                if (f.getName().equals(name)) {
                    return f.get(null);
                }
            }
        } catch (Throwable t) {
        }

        return null;
    }

}
