/*
 * Holds the flow's activities from addActivity until removeActivity or finishAll, keeping them
 * referenced until then. Duplicates are not filtered.
 */
package com.kk.union.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of the choose-a-book flow, so that its end can close them all.
 */
public class ActivityStack {

    private static ActivityStack instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        // Loops over a copy, so removeActivity calls made while finishing cannot disturb the
        // iteration. The clear afterwards empties the list either way.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
