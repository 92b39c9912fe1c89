/*
 * Lets a screen show a volume hint, created lazily on the first showVolumeDialog call and released
 * in onDestroy. On each volume change the hint calls shouldShowVolumeDialog, which returns false
 * unless overridden, to decide whether it stays enabled.
 */
package com.kk.union.activity;

import android.support.v4.app.FragmentActivity;

import com.kk.union.kkdict.utils.VolumeController;
import com.kk.union.view.VolumeHintView;

public class BaseVolumnDialogActivity extends FragmentActivity {
    private VolumeHintView volumeDialog;

    /**
     * Does nothing until showVolumeDialog has created the view.
     */
    protected void setVolumeDialogEnabled(boolean enabled) {
        if (volumeDialog != null) {
            volumeDialog.showIfNeeded(enabled);
        }
    }

    protected boolean shouldShowVolumeDialog() {
        return false;
    }

    protected void showVolumeDialog() {
        if (volumeDialog == null) {
            volumeDialog = new VolumeHintView(this, new VolumeController.VolumeListener() {

                @Override
                public void onVolumeChanged(int volume) {
                    volumeDialog.setHintEnabled(shouldShowVolumeDialog());
                }
            });
        }
        // Runs on every call, not only when the view is first created.
        volumeDialog.registerListener();
    }

    /**
     * Requires an earlier showVolumeDialog call, since the field is used here without a null
     * check.
     */
    protected void dismissVolumeDialog() {
        volumeDialog.hide();
    }

    @Override
    protected void onDestroy() {
        if (volumeDialog != null) {
            volumeDialog.release();
        }
        super.onDestroy();
    }
}
