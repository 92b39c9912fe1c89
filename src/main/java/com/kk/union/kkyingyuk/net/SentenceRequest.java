/*
 * Fetches sentence blocks of one book in a single request and turns the returned blocks into
 * sentence lists keyed by block id. The constructor builds the query URL from the book id and
 * block ids, and the decrypting base class parses the reply into SentenceRequestBean.
 * deliverResponse and deliverError both clear the in-flight flag, so callers can poll
 * isRequesting. converBean is a static helper that callers run on the blocks afterwards.
 */
package com.kk.union.kkyingyuk.net;

import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.bean.Blocks;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.bean.request.SentenceRequestBean;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.util.UrlUtil;

import java.util.List;

public class SentenceRequest extends BaseDecryptRequest<SentenceRequestBean> {
    private static final String URL = "https://app.example/api/block/mget.do";
    /**
     * True from construction until a response or error arrives, and never set back to true, so a
     * fresh fetch needs a new request object.
     */
    private boolean mIsRequesting = true;

    public SentenceRequest(int bookId, List<Integer> blockIds, Response.Listener<SentenceRequestBean> listener, Response.ErrorListener errorListener) {
        super(SentenceRequestBean.class, getUrl(blockIds, bookId),listener, errorListener);
    }

    /**
     * Each id is followed by a comma, so ids 3 and 7 give "3,7,", and an empty list gives an empty
     * blockIds value.
     */
    public static String getUrl(List<Integer> blockIds, int bookId) {
        StringBuffer idBuffer = new StringBuffer();
        for (Integer id : blockIds) {
            idBuffer.append(id).append(",");
        }
        String url = URL;
        url = UrlUtil.setUrlParam(url, "blockIds", idBuffer.toString());
        url = UrlUtil.setUrlParam(url, "bookId", String.valueOf(bookId));
        return url;
    }

    @Override
    protected void deliverResponse(SentenceRequestBean response) {
        super.deliverResponse(response);
        mIsRequesting = false;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        mIsRequesting = false;
    }

    public boolean isRequesting() {
        return mIsRequesting;
    }

    /**
     * Changes each sentence in place: it takes its block's resolved audio URL, its cn text as
     * simpleName and the block id as parentId. A repeated block id replaces the earlier entry.
     */
    public static SparseArray<List<SentenceInfo>> converBean(List<Blocks> blocks) {
        SparseArray<List<SentenceInfo>> sentenceArray = new SparseArray<>();
        for (Blocks block : blocks) {
            List<SentenceInfo> infos = block.sentences;
            for (SentenceInfo info : infos) {
                info.audioUri = UrlUtils.resolveAudioUrl(block.audioUri);
                info.simpleName = info.cn;
                info.parentId = block.id;
            }
            sentenceArray.put(block.id, infos);
        }
        return sentenceArray;
    }
}
