/*
 * GET request for one word's details whose reply is parsed by hand with org.json into a
 * WordDeatilNetworkInfo: a basic entry built from word, evo, avo and sampleExt, and a dictionary
 * result whose groups come from the ext field. Parse failures are reported through ErrorReporter,
 * and failures inside parseJson give a null result rather than an error. Each listener is dropped
 * after its first use, so only the first success or error reaches the caller.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.kk.union.kkyingyuk.dictionary.WordGroup;
import com.kk.union.kkyingyuk.dictionary.WordResult;
import com.kk.union.kkyingyuk.dictionary.WordSense;
import com.kk.union.kkyingyuk.db.query.WordQuery;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向网络查询单词详情
 */
public class QueryWordDetailRequest extends Request<QueryWordDetailRequest.WordDeatilNetworkInfo> {
    /**
     * Held here because the base class is given a null error listener; both listeners are cleared
     * by free after delivery.
     */
    private Response.Listener<WordDeatilNetworkInfo> mListener;

    private Response.ErrorListener mErrorListener;

    /**
     * Result holder: mBasicsWordInfo takes the short entry, mECDictInfo the grouped senses.
     */
    public static  class WordDeatilNetworkInfo {
        public WordQuery.WordEntry mBasicsWordInfo;
        public WordResult mECDictInfo;
    }


    public QueryWordDetailRequest(String url,
                                  Response.Listener<WordDeatilNetworkInfo> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.GET, url, null);
        mListener = listener;
        mErrorListener = errorListener;
    }

    @Override
    protected Response<WordDeatilNetworkInfo> parseNetworkResponse(NetworkResponse response) {
        WordDeatilNetworkInfo info = null;
        String json = null;

        try {
            json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Uses the default charset when the header names an unsupported one.
            json = new String(response.data);
        }

        // parseJson catches its own exceptions and returns null, also for a status other than 200,
        // so this success may carry a null result; the catch blocks below see what escapes it,
        // such as an Error.
        try {
            info = parseJson(json);
            return Response.success(info, HttpHeaderParser
                    .parseCacheHeaders(response));
        } catch (Exception e) {
            // The frame comes from a fresh Throwable, so the report names this spot in
            // parseNetworkResponse, not the place where e was thrown.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(
                            element.getFileName() + ":" + element.getLineNumber(),
                            e.toString() + " json:" + json,
                            "error_report_view",
                            "error_gson_exception");

            return Response.error(new ParseError(e));
        } catch(Error e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(
                            element.getFileName() + ":" + element.getLineNumber(),
                            e.toString() + " json:" + json,
                            "error_report_view",
                            "error_gson_exception");

            return Response.error(new ParseError(e));
        }
    }

    private WordDeatilNetworkInfo parseJson(String json) {
        WordDeatilNetworkInfo info = null;
        //解析json
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt throws when status is missing or cannot be read as an int, which lands in the
            // catch below and yields null.
            int status = jsonObject.getInt("status");
            if ( status == 200) {
                //成功
                info = new WordDeatilNetworkInfo();
                JSONObject data = jsonObject.getJSONObject("data");
                //基础释义信息
                info.mBasicsWordInfo = new WordQuery.WordEntry();
                info.mBasicsWordInfo.word = data.getString("word");
                // Mapping: explanation from evo, example from avo, detail from sampleExt; a
                // missing key throws and discards the whole result.
                info.mBasicsWordInfo.explanation = data.getString("evo");
                info.mBasicsWordInfo.example = data.getString("avo");
                info.mBasicsWordInfo.detail = data.getString("sampleExt");
                //详细词典释义
                info.mECDictInfo = new WordResult();
                info.mECDictInfo.entries = new ArrayList<>();
                // ext is read as text and parsed again as a JSON array of groups, each with a part
                // of speech p and a sense list is.
                JSONArray ext = new JSONArray(data.getString("ext"));
                int length = ext.length();
                for (int i = 0; i < length; i++) {
                    JSONObject now = ext.getJSONObject(i);
                    // Groups with no is key are logged, reported and skipped, while an empty is
                    // list is skipped silently; e.g. three groups, one lacking is and one empty,
                    // yield one WordGroup.
                    if( !now.has("is")) {
                        //缺少字段
                        Logger2.log("json error : no \"is\" 。 word:"+info.mBasicsWordInfo.word);
                        ErrorReporter.report(AppConfig.TAG,
                                "debug_errer",
                                "errer_key_1",
                                "json error : no \"is\" 。  word:"+info.mBasicsWordInfo.word);
                        continue;
                    }
                    JSONArray is = now.getJSONArray("is");
                    int isLen = is.length();
                    if (isLen == 0) {
                        continue;
                    }
                    WordGroup wordGroup = new WordGroup();
                    wordGroup.partOfSpeech = now.getString("p");
                    wordGroup.senses = new ArrayList<>();
                    for (int v = 0; v < isLen; v++) {
                        WordSense sense = new WordSense();
                        JSONObject vOb = is.getJSONObject(v);
                        // Each sense needs a definition i; example sentences s are optional and
                        // leave an empty list when absent.
                        sense.definition = vOb.getString("i");
                        sense.examples = new ArrayList<>();
                        if (vOb.has("s")) {
                            JSONArray t = vOb.getJSONArray("s");
                            int tlen = t.length();
                            for (int v1 = 0; v1 < tlen; v1++) {
                                sense.examples.add(t.getString(v1));
                            }
                        }
                        wordGroup.senses.add(sense);
                    }
                    info.mECDictInfo.entries.add(wordGroup);
                }
            }
        }catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            String filename = element.getFileName() + ":" + element.getLineNumber();
            String errerMsg = e.toString();
            Logger2.log(errerMsg + " json:" + json);
            ErrorReporter.report(filename,
                    errerMsg,
                    "error_report_db",
                    "error_db_key_dict");
            // Any failure drops the partly built info, so callers get either a fully parsed result
            // or null.
            info = null;
        }

        return info;

    }

    @Override
    protected void deliverResponse(WordDeatilNetworkInfo response) {
        // Does nothing once free has run, so a delivery after the first success or error is
        // ignored.
        if (mListener != null) {
            mListener.onResponse(response);
            free();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
            free();
        }
    }

    /**
     * Clearing both listeners releases the caller's objects after the first callback and blocks
     * any later one.
     */
    private void free() {
        mListener = null;
        mErrorListener = null;
    }
}
