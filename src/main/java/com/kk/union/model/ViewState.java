/*
 * Holds a count and an enabled flag, exposed only through getters.
 */
package com.kk.union.model;

public class ViewState {
    private int count;
    private boolean enabled;

    public int getCount() {
        return count;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
