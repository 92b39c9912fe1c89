/*
 * Maps rows of the download table, one per named resource, to DownloadInfo objects through
 * UnionProvider.DOWNLOAD_URI. Rows are keyed by resource_name: queryByResourceName, update,
 * updateDownloadedSize, updateUnzipStatus and deleteByResourceName all select on that column,
 * escaped with DatabaseUtils.sqlEscapeString, while queryAll returns every row. A row holds
 * server-side version data, the download URL, the size and MD5, and local progress: the downloaded
 * version, the downloaded size and an unzip flag stored as an integer. Every method catches all
 * exceptions, reports a file:line tag and the message to ErrorReporter, and returns an empty
 * result or false rather than throwing.
 */
package com.kk.union.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class DownloadTable {
    public static final String TABLE_NAME = "download";
    /**
     * The table is created only if it is absent. unzip_status is an INTEGER column because the
     * boolean unzipStatus is written through ContentValues and read back with getInt.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + "\"" + TABLE_NAME + "\"" + "("
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " resource_name TEXT,"
            + " service_version INTEGER,"
            + " service_userversion TEXT,"
            + " support_version INTEGER,"
            + " update_content TEXT,"
            + " download_url TEXT,"
            + " resource_size INTEGER,"
            + " resource_md5 TEXT,"
            + " local_download_version INTEGER,"
            + " local_downloaded_size INTEGER,"
            + " unzip_status INTEGER"
            + ")";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_RESOURCE_NAME = "resource_name";
    private static final String COLUMN_SERVICE_VERSION = "service_version";
    private static final String COLUMN_SERVICE_USERVERSION = "service_userversion";
    private static final String COLUMN_SUPPORT_VERSION = "support_version";
    private static final String COLUMN_UPDATE_CONTENT = "update_content";
    private static final String COLUMN_DOWNLOAD_URL = "download_url";
    private static final String COLUMN_RESOURCE_SIZE = "resource_size";
    private static final String COLUMN_RESOURCE_MD5 = "resource_md5";
    private static final String COLUMN_LOCAL_DOWNLOAD_VERSION = "local_download_version";
    private static final String COLUMN_LOCAL_DOWNLOADED_SIZE = "local_downloaded_size";
    private static final String COLUMN_UNZIP_STATUS = "unzip_status";

    /**
     * Returns a LinkedList of every row in the order the provider yields them. The list is empty,
     * never null, when the table has no rows or the query throws. If an exception is thrown
     * partway through the loop, the list keeps the rows added before it.
     */
    public static List<DownloadInfo> queryAll(Context context){
        List<DownloadInfo> downloadInfoList = new LinkedList<>();
        String[] projection = {COLUMN_RESOURCE_NAME, COLUMN_SERVICE_VERSION,
        COLUMN_SERVICE_USERVERSION, COLUMN_SUPPORT_VERSION, COLUMN_UPDATE_CONTENT,
                COLUMN_DOWNLOAD_URL, COLUMN_RESOURCE_SIZE, COLUMN_RESOURCE_MD5,
                COLUMN_LOCAL_DOWNLOAD_VERSION, COLUMN_LOCAL_DOWNLOADED_SIZE, COLUMN_UNZIP_STATUS
        };
        Cursor cursor=null;
        try{
            // A null selection and a null sort order select all rows, in no order this code fixes.
            cursor=context.getContentResolver().query(UnionProvider.DOWNLOAD_URI, projection, null, null, null);
            // Column indexes are looked up once, after confirming at least one row exists, and are
            // reused for every row.
            if (cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                //资源名称
                int nameIndex=cursor.getColumnIndex(COLUMN_RESOURCE_NAME);
                //服务版本号
                int serviceVersionIndex=cursor.getColumnIndex(COLUMN_SERVICE_VERSION);
                //服务用户版本号
                int serviceUserversionIndex=cursor.getColumnIndex(COLUMN_SERVICE_USERVERSION);
                //支持的版本号
                int supportVersionIndex=cursor.getColumnIndex(COLUMN_SUPPORT_VERSION);
                //更新内容
                int updateContentIndex=cursor.getColumnIndex(COLUMN_UPDATE_CONTENT);
                //下载链接
                int downloadUrlIndex=cursor.getColumnIndex(COLUMN_DOWNLOAD_URL);
                //资源大小
                int resourceSizeIndex=cursor.getColumnIndex(COLUMN_RESOURCE_SIZE);
                //资源MD5
                int resourceMd5Index=cursor.getColumnIndex(COLUMN_RESOURCE_MD5);
                //本地下载版本
                int localDownloadVersionIndex=cursor.getColumnIndex(COLUMN_LOCAL_DOWNLOAD_VERSION);
                //已下载的大小
                int localDownloadSizeIndex=cursor.getColumnIndex(COLUMN_LOCAL_DOWNLOADED_SIZE);
                //资源解压状态
                int unzipStatusIndex=cursor.getColumnIndex(COLUMN_UNZIP_STATUS);

                // A do-while fits here because moveToFirst has already placed the cursor on the
                // first row. moveToNext returns false after the last row, so three rows give three
                // passes and a list of size three.
                do {
                    DownloadInfo downloadInfo=new DownloadInfo();
                    downloadInfo.resourceName=cursor.getString(nameIndex);
                    downloadInfo.serviceVersion=cursor.getInt(serviceVersionIndex);
                    downloadInfo.serviceUserversion=cursor.getString(serviceUserversionIndex);
                    downloadInfo.supportVersion=cursor.getInt(supportVersionIndex);
                    downloadInfo.updateContent=cursor.getString(updateContentIndex);
                    downloadInfo.downloadUrl=cursor.getString(downloadUrlIndex);
                    downloadInfo.resourceSize=cursor.getInt(resourceSizeIndex);
                    downloadInfo.resourceMd5=cursor.getString(resourceMd5Index);
                    downloadInfo.localDownloadVersion=cursor.getInt(localDownloadVersionIndex);
                    downloadInfo.localDownloadedSize=cursor.getInt(localDownloadSizeIndex);
                    // Any positive stored value counts as unzipped; zero or a negative value
                    // counts as not unzipped.
                    int status=cursor.getInt(unzipStatusIndex);
                    if (status>0){
                        downloadInfo.unzipStatus=true;
                    }else {
                        downloadInfo.unzipStatus=false;
                    }
                    downloadInfoList.add(downloadInfo);
                }while (cursor.moveToNext());

            }

        }catch (Exception e){
            // Builds the same file:line tag from the current stack frame as the other methods in
            // this class.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }finally {
            // Runs on both paths, so the cursor is closed even after a logged exception.
            if (cursor!=null){
                cursor.close();
            }
        }

        return downloadInfoList;
    }


    /**
     * Returns the first row whose resource_name equals resourceName. When nothing matches or the
     * query throws, it returns a default DownloadInfo with null strings, zero numbers and
     * unzipStatus false. A null name is turned into the text null and matched as that text.
     */
    public static DownloadInfo queryByResourceName(Context context, String resourceName) {
        DownloadInfo downloadInfo = new DownloadInfo();
        String[] projection = {COLUMN_RESOURCE_NAME, COLUMN_SERVICE_VERSION,
                COLUMN_SERVICE_USERVERSION, COLUMN_SUPPORT_VERSION, COLUMN_UPDATE_CONTENT,
                COLUMN_DOWNLOAD_URL, COLUMN_RESOURCE_SIZE, COLUMN_RESOURCE_MD5,
                COLUMN_LOCAL_DOWNLOAD_VERSION, COLUMN_LOCAL_DOWNLOADED_SIZE, COLUMN_UNZIP_STATUS
        };
        // Escaping quotes the name and doubles inner quotes, e.g. tom's book becomes the SQL
        // literal 'tom''s book'.
        String select = COLUMN_RESOURCE_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UnionProvider.DOWNLOAD_URI, projection, select, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is copied; further rows with the same name are not
                // read.
                cursor.moveToFirst();
                //资源名称
                int nameIndex = cursor.getColumnIndex(COLUMN_RESOURCE_NAME);
                //服务版本号
                int serviceVersionIndex = cursor.getColumnIndex(COLUMN_SERVICE_VERSION);
                //服务用户版本号
                int serviceUserversionIndex = cursor.getColumnIndex(COLUMN_SERVICE_USERVERSION);
                //支持的版本号
                int supportVersionIndex = cursor.getColumnIndex(COLUMN_SUPPORT_VERSION);
                //更新内容
                int updateContentIndex = cursor.getColumnIndex(COLUMN_UPDATE_CONTENT);
                //下载链接
                int downloadUrlIndex = cursor.getColumnIndex(COLUMN_DOWNLOAD_URL);
                //资源大小
                int resourceSizeIndex = cursor.getColumnIndex(COLUMN_RESOURCE_SIZE);
                //资源MD5
                int resourceMd5Index = cursor.getColumnIndex(COLUMN_RESOURCE_MD5);
                //本地下载版本
                int localDownloadVersionIndex = cursor.getColumnIndex(COLUMN_LOCAL_DOWNLOAD_VERSION);
                //已下载的大小
                int localDownloadSizeIndex = cursor.getColumnIndex(COLUMN_LOCAL_DOWNLOADED_SIZE);
                //资源解压状态
                int unzipStatusIndex = cursor.getColumnIndex(COLUMN_UNZIP_STATUS);

                downloadInfo.resourceName = cursor.getString(nameIndex);
                downloadInfo.serviceVersion = cursor.getInt(serviceVersionIndex);
                downloadInfo.serviceUserversion = cursor.getString(serviceUserversionIndex);
                downloadInfo.supportVersion = cursor.getInt(supportVersionIndex);
                downloadInfo.updateContent = cursor.getString(updateContentIndex);
                downloadInfo.downloadUrl = cursor.getString(downloadUrlIndex);
                downloadInfo.resourceSize = cursor.getInt(resourceSizeIndex);
                downloadInfo.resourceMd5 = cursor.getString(resourceMd5Index);
                downloadInfo.localDownloadVersion = cursor.getInt(localDownloadVersionIndex);
                downloadInfo.localDownloadedSize = cursor.getInt(localDownloadSizeIndex);
                // Uses the same mapping as queryAll: a positive value means unzipped.
                int status = cursor.getInt(unzipStatusIndex);
                if (status > 0) {
                    downloadInfo.unzipStatus = true;
                } else {
                    downloadInfo.unzipStatus = false;
                }

            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadInfo;
    }


    /**
     * Writes all eleven mapped columns from downloadInfo and returns true only when the provider
     * returns a row Uri. There is no null check, so a null downloadInfo throws inside the try, is
     * logged, and gives false. There is also no check for an existing name, so inserting a name
     * already stored adds a second row with that name.
     */
    public static boolean insert(Context context, DownloadInfo downloadInfo) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_RESOURCE_NAME, downloadInfo.resourceName);
            values.put(COLUMN_SERVICE_VERSION, downloadInfo.serviceVersion);
            values.put(COLUMN_SERVICE_USERVERSION, downloadInfo.serviceUserversion);
            values.put(COLUMN_SUPPORT_VERSION, downloadInfo.supportVersion);
            values.put(COLUMN_UPDATE_CONTENT, downloadInfo.updateContent);
            values.put(COLUMN_DOWNLOAD_URL, downloadInfo.downloadUrl);
            values.put(COLUMN_RESOURCE_SIZE, downloadInfo.resourceSize);
            values.put(COLUMN_RESOURCE_MD5, downloadInfo.resourceMd5);
            values.put(COLUMN_LOCAL_DOWNLOAD_VERSION, downloadInfo.localDownloadVersion);
            values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, downloadInfo.localDownloadedSize);
            // ContentValues keeps the Boolean, and SQLite stores it as 1 or 0, which the readers
            // map back with status > 0.
            values.put(COLUMN_UNZIP_STATUS, downloadInfo.unzipStatus);
            Uri uri = resolver.insert(UnionProvider.DOWNLOAD_URI, values);
            if (uri != null) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Selects rows by oldResourceName and overwrites every mapped column except resource_name.
     * Because resource_name is not among the values, each matched row keeps the name it was
     * selected by. Returns true when at least one row changed.
     */
    public static boolean update(Context context, String oldResourceName, DownloadInfo downloadInfo) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_SERVICE_VERSION, downloadInfo.serviceVersion);
            values.put(COLUMN_SERVICE_USERVERSION, downloadInfo.serviceUserversion);
            values.put(COLUMN_SUPPORT_VERSION, downloadInfo.supportVersion);
            values.put(COLUMN_UPDATE_CONTENT, downloadInfo.updateContent);
            values.put(COLUMN_DOWNLOAD_URL, downloadInfo.downloadUrl);
            values.put(COLUMN_RESOURCE_SIZE, downloadInfo.resourceSize);
            values.put(COLUMN_RESOURCE_MD5, downloadInfo.resourceMd5);
            values.put(COLUMN_LOCAL_DOWNLOAD_VERSION, downloadInfo.localDownloadVersion);
            values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, downloadInfo.localDownloadedSize);
            values.put(COLUMN_UNZIP_STATUS, downloadInfo.unzipStatus);
            String select = COLUMN_RESOURCE_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(oldResourceName));
            int updateNum = resolver.update(UnionProvider.DOWNLOAD_URI, values, select, null);
            if (updateNum > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Changes only local_downloaded_size for rows named resourceName. Returns false when no row
     * has that name or an exception was logged.
     */
    public static boolean updateDownloadedSize(Context context, String resourceName, int localDownloadedSize) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, localDownloadedSize);
            String where = COLUMN_RESOURCE_NAME + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
            int updateNum = resolver.update(UnionProvider.DOWNLOAD_URI, values, where, null);
            if (updateNum > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }
    /**
     * Sets only the unzip flag, stored as 1 for true and 0 for false, on rows named resourceName.
     */
    public static boolean updateUnzipStatus(Context context, String resourceName, boolean unzipStatus){
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_UNZIP_STATUS, unzipStatus);
            String where = COLUMN_RESOURCE_NAME + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
            int updateNum = resolver.update(UnionProvider.DOWNLOAD_URI, values, where, null);
            if (updateNum > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Removes every row named resourceName and returns true when at least one row was deleted.
     * UnionProvider notifies observers of DOWNLOAD_URI after the delete, whatever the count.
     */
    public static boolean deleteByResourceName(Context context, String resourceName) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            String where = COLUMN_RESOURCE_NAME + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(resourceName));
            int deleteNum = resolver.delete(UnionProvider.DOWNLOAD_URI, where, null);
            if (deleteNum > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Mutable holder that mirrors one row; resourceName is the key the table methods select by. No
     * equals is defined here, so instances compare by identity.
     */
    public static class DownloadInfo {
        public String resourceName;
        public int serviceVersion;
        public String serviceUserversion;
        public int supportVersion;
        public String updateContent;
        public String downloadUrl;
        public int resourceSize;
        public String resourceMd5;
        public int localDownloadVersion;
        public int localDownloadedSize;
        public boolean unzipStatus;
    }
}
