/*
 * Requests the page list with anchors for one book, lets the base request decode and parse it,
 * then checks the result and copies sentence fields onto each anchor and its sentence before
 * delivery.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.bean.request.PageInfoRequestBean;
import com.kk.union.util.UrlUtil;

/**
 * 获得课本页码信息及其对应的单元信息的请求
 */
public class PageInfosRequest extends BaseDecryptRequest<PageInfoRequestBean> {


    public PageInfosRequest(int bookId, Response.Listener<PageInfoRequestBean> listener, Response.ErrorListener errorListener) {
        super(PageInfoRequestBean.class, getUrl(bookId), listener, errorListener);

    }


    /**
     * Static, so it is set before the constructor calls getUrl even though it is declared below;
     * it already carries the fetchAnchor query parameter.
     */
    private static final String URL = "https://english.example/api/page/list.do?fetchAnchor=1";

    private static String getUrl(int bookId) {

        String newUrl = URL;
        newUrl = UrlUtil.setUrlParam(newUrl, "bookId", String.valueOf(bookId));
        return newUrl;
    }




    @Override
    protected Response<PageInfoRequestBean> parseNetworkResponse(NetworkResponse response) {

        Response<PageInfoRequestBean> rsp = super.parseNetworkResponse(response);

        //解析成功，单独对每个点读点做一次转换
        PageInfoRequestBean bean = rsp.result;
        // A status other than 200 or a missing data, pages or units field is reported through
        // doError instead of being delivered.
        if(bean == null || bean.data == null || bean.data.pages == null|| bean.status !=200 || bean.data.units == null){
            doError(  "bean == null || bean.data == null || bean.data.pages == null"+
                    "|| bean.status != 200"+
                    "|| bean.data.units == null");
            return null;
        }
        // Per anchor, sequence comes from its sentence, and the sentence gets the page number, its
        // cn text as simpleName and the anchor's pid as parentId; pages without anchors are left
        // unchanged.
        for(PageInfo page:bean.data.pages){
            if(page.anchors!=null){
                for(Anchor anchor:page.anchors){
                    anchor.sequence = anchor.sentence.sequence;
                    anchor.sentence.pageNo = page.pageNo;
                    anchor.sentence.simpleName = anchor.sentence.cn;
                    anchor.sentence.parentId = anchor.pid;
                }
            }
        }

        return rsp;
    }
}
