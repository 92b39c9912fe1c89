/*
 * Declares three no-argument hooks: start, stop and release.
 */
package com.kk.union.share;

public interface ShareLifecycle {

    public void start();

    public void stop();

    public void release();
}
