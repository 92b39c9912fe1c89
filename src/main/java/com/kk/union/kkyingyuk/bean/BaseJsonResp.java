package com.kk.union.kkyingyuk.bean;

import com.b.a.a.b;
import com.b.a.d.a_2;
import com.b.a.d.d;
import com.b.a.f;
import com.b.a.i;
import com.b.a.l;
import com.b.a.o;
import com.b.a.q;
import com.b.a.y;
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
@b(a = BaseJsonResp.BaseJsonTypeAdapter.class)
public class BaseJsonResp {
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_DATA = "data";
    private static final String TAG = "kkunion.net";

    /**
     * Each instance builds its own f. readFromCache builds another one to parse.
     */
    private f gson = null;

    public BaseJsonResp(){
        gson = new f();
    }
    /**
     * Defaults to 0, so a response without a status key fails isRetOk.
     */
    public int status = 0;
    public String message = null;
    /**
     * After parsing, a missing data key leaves data null. An array-like value goes to dataList
     * instead, leaving data null.
     */
    public o data;
    public ArrayList<o> dataList;

    /**
     * 从data 反序列化 json对象到 实体类
     */
    public <T> T getData(Class<T> clazz){
        T model = null;
        if(data != null){
            try {
                model = gson.a(data, clazz);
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
        ArrayList<T> list = new ArrayList<T>();
        if(dataList != null){
            for(o e : dataList){
                list.add(gson.a(e, clazz));
            }
        }
        return list;
    }

    /**
     * 判断status 是否是200, 请求成功
     */
    public boolean isRetOk(){
        // Only exactly 200 counts as success.
        return (200 == status);
    }

    /**
     * 存储到缓存中.
     */
    public boolean saveToCache(String file){
        Writer writer = null;
        try {
            File parent = new File(file).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            writer = new FileWriter(file);
            gson.a(this, writer);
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
        Reader reader = null;
        try {
            reader = new FileReader(file);
            BaseJsonResp resp = new f().a(reader, BaseJsonResp.class);
            return resp;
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
    public class BaseJsonTypeAdapter extends y<BaseJsonResp> {

        @Override
        public void write(d out, BaseJsonResp value) throws IOException {
            throw new RuntimeException("don't support now");
        }

        @Override
        public BaseJsonResp read(a_2 in) throws IOException {
            BaseJsonResp ret = new BaseJsonResp();

            l root = (new q()).a(in);
            /**
             * 解析 status, message, data
             */
            for (Map.Entry<String, l> entry : root.t().b() ) {
                switch (entry.getKey()){
                    case PARAM_STATUS: {
                        ret.status = entry.getValue().j();
                        break;
                    }
                    case PARAM_MESSAGE : {
                        if(entry.getValue().s()){
                            ret.message = null;
                        }else{
                            ret.message = entry.getValue().d();
                        }
                        break;
                    }
                    // Here data becomes the object itself or an empty o, or dataList is filled
                    // element by element. Any other value is wrapped under a "message" key.
                    case PARAM_DATA: {
                        if(entry.getValue().q()){
                            ret.data = entry.getValue().t();
                            break;
                        }else if(entry.getValue().s()){
                            ret.data = new o();
                            break;
                        }

                        if(entry.getValue().p()){
                            ret.dataList = new ArrayList<o>();
                            i array = entry.getValue().u();
                            for(int i = 0; i < array.b(); ++i) {
                                o e = array.b(i).t();
                                ret.dataList.add(e);
                            }
                            break;
                        }
                        // If reading the value fails, data is still set, to an empty o, after
                        // logging.
                        o message = new o();
                        try {
                            message.a("message", entry.getValue().d());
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
