/*
 * Requests the word list for one book unit through the shared decrypt-and-parse path, tracks
 * whether the request is still pending, and provides a helper that fills each word's two audio
 * URLs.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.kkyingyuk.bean.request.BookWordRequestBean;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.UrlUtil;

import java.util.List;

/**
 * 获得课本单词的请求
 */
public class BookWordRequest extends BaseDecryptRequest<BookWordRequestBean> {

    private static final String URL = "https://english.example/api/bookWord/list.do";        // 单词列表接口

    /**
     * Starts true and turns false only after a result or error has been passed on; because it is
     * cleared after the super call, isRequesting still reads true inside the listener callback.
     */
    private  boolean mIsRequesting = true;

    public BookWordRequest(int bookId, int unitId, Response.Listener<BookWordRequestBean> listener,
                           Response.ErrorListener errorListener) {
        super(BookWordRequestBean.class, getUrl(bookId,unitId), listener, errorListener);
    }

    public static String getUrl(int bookId, int unitId) {
        String newUrl = URL;
        newUrl = UrlUtil.setUrlParam(newUrl, "bookId", String.valueOf(bookId));
        newUrl = UrlUtil.setUrlParam(newUrl, "unitId", String.valueOf(unitId));
        return newUrl;
    }

    @Override
    protected void deliverResponse(BookWordRequestBean response) {
        super.deliverResponse(response);
        mIsRequesting = false;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        mIsRequesting = false;
    }

    public boolean isRequesting() {
        return  mIsRequesting;
    }

    /**
     * Mutates the given list in place and returns it: a flag equal to 1 yields an audio URL built
     * from the MD5 of the word joined with a fixed suffix, any other value yields an empty string,
     * never null.
     */
    public static List<BookWordInfo> covertBean(List<BookWordInfo> wordList) {
        for (BookWordInfo bookWordInfo : wordList) {
            if(bookWordInfo.isEvoAudio ==1){
                bookWordInfo.evoAudioUrl ="http://" +
                        "audio.example/voice/"+ DisplayUtils.md5String( bookWordInfo.word +"avoYOUR_AUDIO_SALT");
            }else{
                bookWordInfo.evoAudioUrl = "";
            }
            if(bookWordInfo.isAvoAudio ==1) {
                bookWordInfo.avoUrl = "http://" +
                        "audio.example/voice/"+ DisplayUtils.md5String( bookWordInfo.word +"evoYOUR_AUDIO_SALT");
            }else{

                bookWordInfo.avoUrl = "";
            }
        }
        return wordList;
    }

}
