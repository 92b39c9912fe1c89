/*
 * Wraps server replies shaped as status, message and data. Gson reads them through
 * BaseJsonTypeAdapter, which is picked by the @JsonAdapter annotation: an object in data goes into
 * data, and an array goes into dataList. getData and getDataList then map those to model classes
 * with the instance's own Gson. saveToCache writes the same three keys back to a file in that
 * shape, and readFromCache parses such a file through the adapter again, so a saved reply reads
 * back the same way. Writing a BaseJsonResp through Gson itself is not supported, because the
 * adapter's write throws.
 */
package com.kk.union.kkyingyuk.bean;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.kk.union.util.Logger2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

/**
 * 网络请求, 处理 "status, message, data" 默认能够处理的 response json 数据格式.
 *
 */
@JsonAdapter(BaseJsonResp.BaseJsonTypeAdapter.class)
public class BaseJsonResp {
    /**
     * These keys are read by the adapter and written by saveToCache, so a cached file only reads
     * back while both sides use the same names.
     */
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_DATA = "data";
    private static final String TAG = "kkunion.net";

    /**
     * Each instance builds its own Gson. readFromCache builds another one to parse.
     */
    private Gson gson = null;

    public BaseJsonResp(){
        gson = new Gson();
    }
    /**
     * Stays 0 when the reply has no status key, so isRetOk is then false.
     */
    public int status = 0;
    public String message = null;
    /**
     * The adapter sets this for object, null or scalar data, and sets dataList instead for an
     * array, so only one of the two is filled per reply.
     */
    public JsonObject data;
    public ArrayList<JsonObject> dataList;

    /**
     * 从data 反序列化 json对象到 实体类
     */
    public <T> T getData(Class<T> clazz){
        // Returns null when data is absent or conversion fails, and the failure is logged. A reply
        // with "data": null gets an empty JsonObject, so it yields a model with default field
        // values rather than null.
        T model = null;
        if(data != null){
            try {
                model = gson.fromJson(data, clazz);
            }catch (Exception e){
                Logger2.error(TAG, "BaseJsonResp getData error: ", e);
            }
        }
        return model;
    }

    /**
     * 从dataList 反序列化 json对象到 实体类
     */
    public <T> ArrayList<T> getDataList(Class<T> clazz){
        // Returns an empty list when there is no dataList. Conversion errors are not caught here
        // and propagate to the caller.
        ArrayList<T> list = new ArrayList<T>();
        if(dataList != null){
            for(JsonObject e : dataList){
                list.add(gson.fromJson(e, clazz));
            }
        }
        return list;
    }

    /**
     * 判断status 是否是200, 请求成功
     */
    public boolean isRetOk(){
        // Only exactly 200 counts as success; any other code, or a missing status (0), is a
        // failure.
        return (200 == status);
    }

    /**
     * 存储到缓存中.
     */
    public boolean saveToCache(String file){
        // Creates missing parent folders, then writes status and message, followed by dataList as
        // an array or else data as an object. dataList wins when both are set, and no data key is
        // written when both are null. Any exception is logged and gives false; errors on close are
        // ignored.
        Writer writer = null;
        try {
            File parent = new File(file).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            writer = new FileWriter(file);
            JsonObject root = new JsonObject();
            root.addProperty(PARAM_STATUS, status);
            root.addProperty(PARAM_MESSAGE, message);
            if (dataList != null) {
                JsonArray array = new JsonArray();
                for (JsonObject e : dataList) {
                    array.add(e);
                }
                root.add(PARAM_DATA, array);
            } else if (data != null) {
                root.add(PARAM_DATA, data);
            }
            gson.toJson(root, writer);
            return true;
        }catch (Exception e){
            Logger2.error(TAG, "Response save to cache error: " + file);
            return false;
        }finally {
            if(writer != null ){
                try {
                    writer.close();
                }catch (Exception e){

                }
            }
        }
    }
    /**
     * 存储到缓存中.
     */
    public static boolean saveToCache(String file,String data){
        // Writes the given text unchanged. readFromCache can only parse it later if it is already
        // a reply in the status/message/data shape.
        Writer writer = null;
        try {
            File parent = new File(file).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            writer = new FileWriter(file);
            writer.write(data);
            writer.flush();
            return true;
        }catch (Exception e){
            Logger2.error(TAG, "Response save to cache error: " + file);
            return false;
        }finally {
            if(writer != null ){
                try {
                    writer.close();
                }catch (Exception e){

                }
            }
        }
    }


    /**
     * 缓存中提取数据
     * @param file 文件路径
     */
    public static BaseJsonResp readFromCache(String file){
        // Returns null after logging when the file cannot be opened or parsed. Parsing goes
        // through BaseJsonTypeAdapter because of the class annotation.
        Reader reader = null;
        try {
            reader = new FileReader(file);
            return new Gson().fromJson(reader, BaseJsonResp.class);
        }catch (Exception e){
            Logger2.error(TAG, "Response read from cache error: " + file, e);
            return null;
        }finally {
            if(reader != null ){
                try {
                    reader.close();
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * 自定义序列化
     */
    public class BaseJsonTypeAdapter extends TypeAdapter<BaseJsonResp> {

        @Override
        public void write(JsonWriter out, BaseJsonResp value) throws IOException {
            // Serializing a BaseJsonResp through Gson always fails here, which is why saveToCache
            // builds its JsonObject by hand.
            throw new RuntimeException("don't support now");
        }

        @Override
        public BaseJsonResp read(JsonReader in) throws IOException {
            BaseJsonResp ret = new BaseJsonResp();

            // The root must be a JSON object, otherwise getAsJsonObject throws and the whole read
            // fails. Keys other than the three known ones fall through the switch and are skipped.
            JsonElement root = (new JsonParser()).parse(in);
            /**
             * 解析 status, message, data
             */
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet() ) {
                switch (entry.getKey()){
                    case PARAM_STATUS: {
                        // A status that cannot be read as an int makes getAsInt throw, failing the
                        // whole read.
                        ret.status = entry.getValue().getAsInt();
                        break;
                    }
                    case PARAM_MESSAGE : {
                        if(entry.getValue().isJsonNull()){
                            ret.message = null;
                        }else{
                            ret.message = entry.getValue().getAsString();
                        }
                        break;
                    }
                    // Here data becomes the object itself or an empty JsonObject, or dataList is filled
                    // element by element. Any other value is wrapped under a "message" key.
                    case PARAM_DATA: {
                        if(entry.getValue().isJsonObject()){
                            ret.data = entry.getValue().getAsJsonObject();
                            break;
                        }else if(entry.getValue().isJsonNull()){
                            ret.data = new JsonObject();
                            break;
                        }

                        if(entry.getValue().isJsonArray()){
                            // Every array element must be an object, since a scalar element makes
                            // getAsJsonObject throw. An empty array gives an empty but non-null
                            // dataList.
                            ret.dataList = new ArrayList<JsonObject>();
                            JsonArray array = entry.getValue().getAsJsonArray();
                            for(int i = 0; i < array.size(); ++i) {
                                JsonObject e = array.get(i).getAsJsonObject();
                                ret.dataList.add(e);
                            }
                            break;
                        }
                        // If reading the value fails, data is still set, to an empty JsonObject, after
                        // logging.
                        JsonObject message = new JsonObject();
                        try {
                            // For example, "data": "ok" becomes {"message":"ok"}, and "data": 5
                            // becomes {"message":"5"}.
                            message.addProperty("message", entry.getValue().getAsString());
                        }catch (Exception e){
                            Logger2.error(TAG, "read parse response data field error: ", e);
                        }
                        ret.data = message;
                        break;
                    }
                }
            }
            return ret;
        }
    }
}
