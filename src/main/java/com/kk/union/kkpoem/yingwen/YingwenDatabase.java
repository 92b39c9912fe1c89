/*
 * Keeps one shared, lazily opened, read-only handle to poem_yingwen.db under the cache's dict/
 * directory. getInstance creates the object and the directory on first use. getText, getQueryRow
 * and getVersion each go through openIfNeeded, which opens the file once and records its schema
 * version. If the file is absent or cannot be opened, they return an empty string, an empty row or
 * 0. close clears the handle and the opened flag, so the next read reopens the file.
 */
package com.kk.union.kkpoem.yingwen;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

public class YingwenDatabase{
	
    private static final String DB_FILE_NAME                    ="poem_yingwen.db";
    /**
     * A version of 0, which getVersion returns when the file cannot be opened, is below this and
     * makes needsUpdate true.
     */
    public static final int REQUIRED_VERSION                    =1;    
    
    /**
     * Matches SQLiteDatabase.OPEN_READONLY; the file is only ever opened for reading.
     */
    public static final int OPEN_READ_ONLY                      =1;
    private SQLiteDatabase database;                
    private static YingwenDatabase instance;  
    private boolean opened;                   
    private int version;                        
    
    private YingwenDatabase(){
    
    }	
    //创建单例模式---------
    public static YingwenDatabase getInstance(){
        if(null==instance){	
            instance = new YingwenDatabase();
            String dictDir= AppConfig.getCacheDir() + "dict/";
            File dirFile = new File(dictDir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }
        }
        return instance;
    }	
	
    public String getDictDir() {
        return AppConfig.getCacheDir() + "dict/";
    }
    
    public String getDbFileName(){
        return DB_FILE_NAME;
    }
    
    public boolean isDbPresent(){
        String dbFile = getDictDir()+ getDbFileName();
        File fileDesc = new File(dbFile);
        return fileDesc.exists();
    }
    public void close(){
        if (null != database){
            database.close();
            database = null;
        }
        opened = false;
    }
    
    public int getVersion(){
        if (!openIfNeeded()){
            return 0;
        }
        return version;
    }
    
    /**
     * Returns false when the file is absent, after logging. Otherwise it compares the cached
     * version, so a file that fails to open counts as needing an update.
     */
    public boolean needsUpdate(){
        boolean needsUpdate = false;
        
        if (!isDbPresent()){
            Logger2.log("YingwenDatabase is not Exist");
        } else {
            YingwenDatabase db = getInstance();
            if (db.getVersion() < REQUIRED_VERSION)
                needsUpdate = true;
        }
	     return needsUpdate;
	}
    
    public String getText(int rawId){
        if (!openIfNeeded()){
            return "";
        }
        return YingwenTextLoader.loadText(database, rawId);
    }	
    
    public YingwenQuery.YingwenRow getQueryRow(int rawId,long flags){
        if (!openIfNeeded()){
            return new YingwenQuery.YingwenRow();
        }
        return YingwenQuery.queryRow(database, rawId, flags);
    }
    
    /**
     * Returns false on a missing file without setting opened, so later calls retry. Above SDK
     * level 15, the four-argument overload attaches a CorruptionReporter as the error handler.
     */
    private boolean openIfNeeded(){
        if (!opened){
            String dictDir = getDictDir();
            String dbFile = dictDir + getDbFileName();
            File file = new File(dbFile);
            if (!file.exists()){
                return false;
            }
            try{
                if (Build.VERSION.SDK_INT <= 15){
                    database = SQLiteDatabase.openDatabase(dbFile, null, OPEN_READ_ONLY);
                }else{
                    database = SQLiteDatabase.openDatabase(dbFile, null, OPEN_READ_ONLY, new CorruptionReporter());
                }
    			version = database.getVersion();
            } catch(Exception e){
                StackTraceElement se = new Throwable().getStackTrace()[ 0] ;
                ErrorReporter.report(se.getFileName() + ":"+ se.getLineNumber(),e.toString());
                // Clears any partly opened handle and the flag, so a failed open leaves the object
                // as if never opened.
                close();
                return false;
            }
    		opened = true;
        }
        return true;
    }
}
