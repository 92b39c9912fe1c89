/*
 * Common contract for share destinations: the result codes posted to their handlers, the share
 * entry points, and a hook that receives forwarded activity results.
 */
package com.kk.union.share;

import android.content.Intent;
import android.graphics.Bitmap;

public interface ShareTarget {

    int RESULT_ERROR = 0;
    int RESULT_SUCCESS = 1;
    int RESULT_CANCEL = 2;

    void share(String title, String summary, Object imageUrl, String targetUrl);

    void shareBitmap(Bitmap bitmap);

    void shareLocalImage(String imagePath);

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
