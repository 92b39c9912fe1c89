/*
 * A page view that inflates a picture-and-sentence layout into itself, loads the page's bitmap
 * asynchronously through PictureDb, and overlays an optional sentence. The sentence is visible
 * only when the showSentence flag is set and the text is non-empty, and both setters check these
 * two conditions. clearContent resets the text and page record so the view can be reused.
 */
package com.kk.union.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.database.PictureDb;
import com.kk.union.database.model.PictureDatabase;
import com.kk.union.database.model.PicturePageQuery.PagePicture;

public class PictureView extends LinearLayout implements View.OnClickListener {
    private Activity activity;

    private FrameLayout rootLayout;

    private ImageView pictureImage;

    private TextView sentenceView;

    private ShowCompleteListener showCompleteListener;

    /**
     * Page last requested through loadPicture; getPageId reports 0 while it is null.
     */
    private PagePicture pageRecord;

    private boolean showSentence;

    public interface ShowCompleteListener {
        public void onShowComplete();
    }

    public void setOnShowCompleteListener(ShowCompleteListener listener) {
        this.showCompleteListener = listener;
    }

    public PictureView(Activity activity) {
        super(activity);
        initView(activity);
    }

    private void initView(Activity activity) {
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_picture, this, true);
        rootLayout = (FrameLayout) this.findViewById(R.id.picture_root);
        pictureImage = (ImageView) this.findViewById(R.id.pictrue_image);
        sentenceView = (TextView) this.findViewById(R.id.picture_sentence_tv);
        sentenceView.setVisibility(View.INVISIBLE);
        initListeners();
    }

    private void initListeners() {

    }

    public void loadPicture(String key, final PagePicture record) {
        // A rejected key leaves the view and pageRecord untouched; a valid key needs a non-null
        // record, since record.id is read.
        if (!PictureDatabase.isPictureKey(key)) {
            return;
        }

        pageRecord = record;

        PictureDb.getInstance().loadPicture(1, key, record.id,
                6L, new DbWorker.ResultCallback() {
                    @Override
                    public void onResult(int what, Object result) {
                        // A null result leaves the previous image in place.
                        PagePicture picture = (PagePicture) result;
                        if(null != picture)
                            pictureImage.setImageBitmap(picture.bitmap);
                    }
                });
    }

    public void setIsShowSectence(boolean isShow) {
        if (isShow == true) {
            if (!TextUtils.isEmpty(sentenceView.getText().toString()))
                sentenceView.setVisibility(View.VISIBLE);
            else
                sentenceView.setVisibility(View.INVISIBLE);
        } else {
            sentenceView.setVisibility(View.INVISIBLE);
        }
        showSentence = isShow;
    }

    public void setSentenceText(String text) {
        if (text == null) {
            text = "";
        }
        // Null becomes empty and hides the sentence. Non-empty text is revealed only if
        // showSentence is already true; otherwise the current visibility is kept until
        // setIsShowSectence(true).
        if (TextUtils.isEmpty(text)) {
            sentenceView.setVisibility(View.INVISIBLE);
        } else {
            if (showSentence) {
                sentenceView.setVisibility(View.VISIBLE);
            }
        }
        sentenceView.setText(text);
    }

    public int getPageId() {
        return pageRecord != null ? pageRecord.id : 0;
    }

    public void clearContent() {
        // The bitmap and the showSentence flag are not reset, so the old image stays until a new
        // load completes.
        sentenceView.setText("");
        sentenceView.setVisibility(View.INVISIBLE);
        pageRecord = null;
    }

    @Override
    public void onClick(View view) {
    }
}
