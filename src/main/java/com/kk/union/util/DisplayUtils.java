/*
 * Static helpers used across the app for screen metrics, date and size formatting, file copying
 * and deletion, hashing, storage queries, process checks, and lookups from codes to string
 * resources. The class has no instances. Its only shared mutable state is the pair of cached
 * screen dimensions, filled on first use. Many helpers catch their own exceptions, pass them to
 * ErrorReporter tagged with the file name and line of the catching statement, and return a neutral
 * value such as 0, false, null or an empty string. Helpers also build on each other: the download
 * space check adds up per-name size estimates, reads free space through the StatFs helpers and
 * formats any shortfall with formatFileSize, and the relative-time formatters share one
 * local-midnight calculation.
 */
package com.kk.union.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.channel.reader.util.ChannelHelper;
import com.kk.union.R;
import com.kk.union.UnionApplication;
import com.kk.union.db.book.query.BookDao.Book;
import com.kk.union.download.BaseDbManager;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.BasicRequest;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.view.CommonAlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DisplayUtils {
    /**
     * Binary units, so 1 K is 1024 bytes. All three fit in an int, because 2^30 is below
     * Integer.MAX_VALUE. Sums built from them elsewhere are kept in long variables.
     */
    public static final int ONE_GIGABYTE = 1024 * 1024 * 1024;
    public static final int ONE_MEGABYTE = 1024 * 1024;
    public static final int ONE_KILOBYTE = 1024;

    /**
     * Casts the application context, so it throws ClassCastException if the running Application is
     * not a UnionApplication.
     */
    public static UnionApplication getApp(Context context) {
        return (UnionApplication)context.getApplicationContext();
    }

    /**
     * An interrupt ends the sleep early. The InterruptedException is reported and swallowed, so
     * the caller cannot tell that the full time did not pass.
     */
    public static void sleep(int time){
        try {
            Thread.sleep(time);
        } catch(InterruptedException e) {
            // Element 0 of a fresh Throwable's stack is this method's own frame, so the report tag
            // reads like "DisplayUtils.java:NN" and points at this catch block.
            StackTraceElement err=new Throwable().getStackTrace()[0];
            ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
        }
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     * @param dir 需要删除的目录
     * @param deleteDir 是否同时删除目录自身
     */
    public static boolean deleteRecursively(File dir, boolean deleteDir){
        // A missing path counts as already deleted. A plain file is deleted directly, whatever
        // deleteDir says.
        if(!dir.exists()){
            return true; 
        }
        if(dir.isFile()){
            return dir.delete();
        }
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and that case is also reported
        // as success.
        if(children==null){
            return true;
        }
        for(int i=0;i<children.length;i++){
            if(children[i].isDirectory()){
                // The same deleteDir flag is passed down, so with deleteDir false every
                // subdirectory is emptied but kept. The result of the recursive call is ignored.
                deleteRecursively(children[i], deleteDir);
            }else{
                // Failures to delete individual children are ignored. The return value reflects
                // only the final deletion of dir itself, or true when deleteDir is false.
                children[i].delete();
            }
        }
        if(!deleteDir){
            return true;
        }
        return dir.delete();
    }
    
    /**
     * Returns 0 both for a missing path and for a directory, so 0 does not tell an empty file
     * apart from those cases.
     */
    public static long getFileSize(String fileFullName){
        File f=new File(fileFullName);
        if(f.exists() && f.isFile()){
            return f.length();
        }else{
            return 0;
        }
    }

    /**
     * True only for a non-empty string made of ASCII letters and spaces. For example "Hello world"
     * gives true, while "it's", "" and null give false.
     */
    public static boolean isAsciiWord(String s){
    	boolean result = false;
    	if (!TextUtils.isEmpty(s)) {
			for (int i = 0; i < s.length(); i++) {
				// The range 'A'..'z' also contains six punctuation characters between 'Z' and 'a'.
				// The inner test (<= 'Z' or >= 'a') removes them, which leaves only letters.
				if (((s.charAt(i) >= 'A' && s.charAt(i) <= 'z') && (s.charAt(i) <= 'Z' || s.charAt(i) >= 'a'))
						|| (s.charAt(i) == ' ')) {
					continue;
				}
				return result;
			}
			result = true;
		}
    	return result;
	}
    
    /**
     * Maps a dictionary part-of-speech abbreviation such as "n." or "vt." to a string resource id.
     * Matching is exact and case-sensitive. Keys that match nothing are logged and mapped to
     * R.string.empty.
     */
    public static int getPartOfSpeechRes(Context context, String key){
    	int result = R.string.aux;
    	if("prep.".equals(key)){
    		result = R.string.prep;
    	} else if ("pron.".equals(key)) {
			result = R.string.pron;
		} else if ("n.".equals(key)) {
			result = R.string.n;
		} else if ("v.".equals(key)) {
			result = R.string.v;
		} else if ("conj.".equals(key)) {
			result = R.string.conj;
		} else if ("s.".equals(key)) {
			result = R.string.s;
		} else if ("sc.".equals(key)) {
			result = R.string.sc;
		} else if ("o.".equals(key)) {
			result = R.string.o;
		} else if ("oc.".equals(key)) {
			result = R.string.oc;
		} else if ("vi.".equals(key)) {
			result = R.string.vi;
		} else if ("vt.".equals(key)) {
			result = R.string.vt;
		} else if ("aux.v.".equals(key)) {
			result = R.string.aux;
		} else if ("a.".equals(key)) {
			result = R.string.a;
		} else if ("ad.".equals(key)) {
			result = R.string.ad;
		} else if ("art.".equals(key)) {
			result = R.string.art;
		} else if ("num.".equals(key)) {
			result = R.string.num;
		} else if ("int.".equals(key)) {
			result = R.string.int_;
		} else if ("u.".equals(key)) {
			result = R.string.u;
		} else if ("c.".equals(key)) {
			result = R.string.c;
		} else if ("pl.".equals(key)) {
			result = R.string.pl;
		} else if ("adj.".equals(key)) {
			result = R.string.adj;
		} else if ("adv.".equals(key)) {
			result = R.string.adv;
		} else if ("abbr.".equals(key)) {
			result = R.string.abbr;
		} else if ("interj.".equals(key)) {
			result = R.string.interj;
		} else if ("link-v.".equals(key)) {
			result = R.string.link;
		} else if ("pref.".equals(key)) {
			result = R.string.pref;
		} else if ("aux.".equals(key)) {
			result = R.string.aux;
		} else if ("_no_".equals(key)) {
			result = R.string.empty;
		} else if ("det.".equals(key)) {
			result = R.string.det;
		} else if ("na.".equals(key)) {
			result = R.string.na;
		} else if(context.getString(R.string.liju).equals(key)){
			result = R.string.empty;
		} else if(context.getString(R.string.shiyi).equals(key)){
			result = R.string.empty;
		} else {
			// The key must not be null when it gets this far, because this log line calls
			// key.length().
			Logger2.log("cixing error:" + key + "|" + key.length());
			result = R.string.empty;
		}
		return result;
	}
    
    /**
     * Performs a GET and returns the HTTP status. It returns -1 if an exception occurs before a
     * status is read. content.value is written only on a 200 and is left untouched otherwise.
     */
    public static int fetchUrlInto(String url, ValueHolder<String> content){
    	int code = -1;
    	HttpURLConnection conn = null;
    	try {
    		// The URL goes through HostRewriter.rewrite before it is opened, so the host actually
    		// contacted can differ from the argument.
    		URL urlObj = new URL(HostRewriter.rewrite(url));
    		conn = (HttpURLConnection) urlObj.openConnection();
    		// Only the connect timeout is set; reading uses the connection's default read timeout.
    		conn.setConnectTimeout(30*1000);
    		conn.setRequestMethod("GET");
    		code = conn.getResponseCode();
    		if (code == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                StringBuffer sb = new StringBuffer();
                String line;
                do{
                	line = br.readLine();
                	if(line!=null){
                		// readLine strips line terminators and the lines are appended without
                		// separators, so "a\nb" comes back as "ab".
                		sb.append(line);
                	}
                }while(line!=null);
                content.value = sb.toString();
                } finally {
                br.close();
                }
            }
    		conn.disconnect();
		} catch (Exception e) {
			StackTraceElement err=new Throwable().getStackTrace()[0];
			ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
    	return code;
    }
    
    /**
     * Sums file lengths recursively. A missing directory, or one that cannot be listed,
     * contributes 0.
     */
    public static long getDirectorySize(File directory){
    	long size = 0;
    	if (directory.exists()) {
			File[] rank1List = directory.listFiles();
			if (rank1List != null) {
				for (File sub : rank1List) {
					if (sub.isFile()) {
						size += sub.length();
					} else {
						size += getDirectorySize(sub);
					}
				}
			}
		}
		return size;
    }
    
	/**
	 * Opens the market details page for this app's own package. It returns false and shows a toast
	 * when no activity handles the market: scheme.
	 */
	public static boolean openAppMarket(Context ctx){
    	boolean opened = false;
        try {
            Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required when ctx is not an Activity, for example an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	ctx.startActivity(intent);
            opened = true;
        } catch (android.content.ActivityNotFoundException e) {
            ToastFacade.makeToastFromRes(ctx, R.string.no_component_prompt, Toast.LENGTH_SHORT).show();
            StackTraceElement err=new Throwable().getStackTrace()[0];
            ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
        }
        return opened;
    }
    
    /**
     * The single "S" prints milliseconds without padding, so 5 ms shows as ".5" and 250 ms as
     * ".250".
     */
    public static String getCurrentTimestamp() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormate = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.S");
        return dateFormate.format(c.getTime());
    }

    public static String formatTimestamp(long timestamp){
    	SimpleDateFormat dateFormate = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.S");
    	return dateFormate.format(timestamp);
    }
    
    /**
     * Picks the coarsest phrase that fits the age of the timestamp. Under 5 minutes shows the
     * "now" text. Under an hour shows whole minutes. Since local midnight shows whole hours.
     * During the previous day shows the yesterday text plus HH:mm. Anything older shows the full
     * date and time. A future timestamp has a negative age and shows as "now".
     */
    public static String formatRelativeTime(long timestmap, Context ctx){
    	long now = System.currentTimeMillis();
    	long farMilliseconds = now - timestmap;
    	long todayStartMillis = getTodayStartMillis();
    	Resources res = ctx.getResources();
    	long departMilliseconds = now - todayStartMillis;
    	// Five minutes, not one. Anything newer than this counts as "now".
    	long minuteMilliseconds = 5 * 60 * 1000;
    	long hourMilliseconds = 60 * 60 * 1000;
    	long dayMilliseconds = 24 * 60 * 60 * 1000;
    	if(farMilliseconds < minuteMilliseconds){
    		return res.getString(R.string.now_text);
    	}
    	if(farMilliseconds < hourMilliseconds){
    		// Integer division truncates, so an age of 59 min 59 s shows as 59 minutes.
    		return farMilliseconds/1000/60 + res.getString(R.string.minute_text);
    	}
    	// departMilliseconds is the time elapsed since local midnight. For example, at 10:00 a
    	// timestamp from 07:30 has an age of 2.5 h, which is less than 10 h, so it shows "2" plus
    	// the hour text.
    	if(farMilliseconds < departMilliseconds){
    		return farMilliseconds/1000/3600 + res.getString(R.string.hour_text);
    	}
    	// The yesterday window covers the 24 hours just before local midnight.
    	if(farMilliseconds < departMilliseconds + dayMilliseconds){
    		return res.getString(R.string.yesterday_text) + " " + formatHourMinute(timestmap);
    	}
    	return formatDateTime(timestmap);
    }

    /**
     * Labels a timestamp by calendar day rather than by age. After local midnight it shows the
     * today text plus HH:mm. Within the previous 24 hours it shows the yesterday text plus HH:mm.
     * Otherwise it shows month and day with Chinese unit characters.
     */
    public static String formatDateLabel(long timestamp, Context ctx){
    	Resources res = ctx.getResources();
    	Date inputDate = new Date(timestamp);
    	long todayStartMillis = getTodayStartMillis();
    	SimpleDateFormat format;
    	// The comparison is strict, so a timestamp exactly at midnight falls into the yesterday
    	// branch.
    	if(todayStartMillis< timestamp){
    		format = new SimpleDateFormat(res.getString(R.string.today_text) + " HH:mm", Locale.CHINA);
    	}else{
    		if(todayStartMillis - timestamp < 24 * 60 * 60 * 1000){
    			format = new SimpleDateFormat(res.getString(R.string.yesterday_text) + " HH:mm", Locale.CHINA);
    		}else{
    			format = new SimpleDateFormat("MM月dd日", Locale.CHINA);
    		}
    	}
    	return format.format(inputDate);
    }
    
    /**
     * Returns the display's density factor, for example 2.0 on a 320 dpi screen.
     */
    public static float getScreenDensity(Activity act){
    	DisplayMetrics dm = new DisplayMetrics();
    	act.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	return dm.density;
    }

    /**
     * Reads a static int field by reflection and returns 0 on failure. Only the three caught
     * exceptions are handled. Others, such as ClassCastException when the field is not an int,
     * reach the caller.
     */
    public static int getStaticIntField(String modelClassQuanName, String fieldName){
        int value = 0;
        try {
            Class<?> cls = Class.forName(modelClassQuanName);
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            // get(null) works only for static fields. setAccessible lets private fields be read.
            value = (Integer)field.get(null);
        } catch (ClassNotFoundException e) {
            StackTraceElement err=new Throwable().getStackTrace()[0];
            ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
        } catch (NoSuchFieldException e) {
            StackTraceElement err=new Throwable().getStackTrace()[0];
            ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
        } catch (IllegalAccessException e) {
            StackTraceElement err=new Throwable().getStackTrace()[0];
            ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
        }
        return value;
    }
    
    /**
     * Opens the URL with whatever activity handles ACTION_VIEW for it. When none exists it shows a
     * toast instead of throwing.
     */
    public static void openUrlInBrowser(Context ctx, String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(url));
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try{
    		ctx.startActivity(intent);
    	}catch(ActivityNotFoundException e){
    		ToastFacade.makeToastFromRes(ctx, R.string.no_component_prompt, Toast.LENGTH_SHORT).show();
    		StackTraceElement err=new Throwable().getStackTrace()[0];
    		ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
    	}
	}
    
    public static boolean isSdCardMounted() {
        // True only for MEDIA_MOUNTED. Read-only mounts and every other state give false.
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Returns 0 for null or empty input. Otherwise it returns the full code point, so a surrogate
     * pair gives one supplementary value rather than a single char.
     */
    public static int getFirstCodePoint(String source){
    	int codePoint = 0;
    	if(!TextUtils.isEmpty(source)){
    		codePoint = source.codePointAt(0);
    	}
    	return codePoint;
    }
    
    /**
     * ASCII letters only. An empty string gives true because the loop never runs, and null throws
     * NullPointerException.
     */
    public static boolean isAlphabetic(String source){
		boolean result = true;
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
				result = false;
				break;
			}
		}
		return result;
	}
    
	/**
	 * Copies until end of stream through an 8 KB buffer. It neither flushes nor closes either
	 * stream; that stays with the caller. It returns false for null streams or on any I/O error.
	 */
	public static boolean copyStream(InputStream is, OutputStream os) {
		if (is == null || os == null) {
			return false;
		}
		try {
			byte[] bytes = new byte[8192];
			while (true) {
				int n = is.read(bytes, 0, bytes.length);
				if (n == -1) {
					break;
				}
				os.write(bytes, 0, n);
			}
			return true;
		} catch (Exception e) {
			StackTraceElement err = new Throwable().getStackTrace()[0];
			ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
		}
		return false;
	}
    
    /**
     * Copies byte for byte through a 32 KB buffer. FileOutputStream truncates an existing target.
     * It returns true on success and false after reporting any exception.
     */
    public static boolean copyFile(File source, File target){
    	try {
    		FileInputStream fis = new FileInputStream(source);
    		try {
			BufferedInputStream bis = new BufferedInputStream(fis);
    		FileOutputStream fos = new FileOutputStream(target);
    		try {
    		BufferedOutputStream bos = new BufferedOutputStream(fos);
    		byte[] bytes = new byte[1024 * 32];
    		int read;
    		while(true){
    			read = bis.read(bytes);
    			if(read == -1){
    				break;
    			}
    			bos.write(bytes, 0, read);
    		}
    		bos.flush();
    		bis.close();
    		bos.close();
    		fos.close();
    		fis.close();
    		return true;
    		} finally {
    		fos.close();
    		}
    		} finally {
    		fis.close();
    		}
		} catch (Exception e) {
			StackTraceElement err=new Throwable().getStackTrace()[0];
			ErrorReporter.report(err.getFileName()+":"+err.getLineNumber(), e.toString());
		}
    	return false;
    }

    /**
     * Mirrors src into dest recursively, joining paths with "/". It stops at the first failed file
     * or subdirectory, which can leave a partial copy. A src that is not a readable directory
     * gives false.
     */
    public static boolean copyDirectory(String src, String dest) {
        File destFile = new File(dest);
        if (!destFile.exists()) {
            if (!destFile.mkdirs()) {
                return false;
            }
        }
        File file = new File(src);
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    if (!copyFile(files[i], new File(dest + "/" + files[i].getName()))) {
                        return false;
                    }
                } else if (files[i].isDirectory()) {
                    if (!copyDirectory(src + "/" + files[i].getName(), dest + "/" + files[i].getName())) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public static AccountManager getAccountManager(Context context) {
        return AccountManager.getInstance(context);
    }

    /**
     * Whether the clock now stands in the given hour of the day (0-23).
     */
    public static boolean isQuietHour(int hour) {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == hour;
    }

    /**
     * The number that text spells, 0 when it is no number.
     */
    public static int parseNumber(String text) {
        // Surrounding whitespace is ignored, so " 42 " gives 42. Null, "4.2" or values beyond int
        // range give 0, which cannot be told apart from a real "0".
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Features switched per build. This build has no switch: every feature is on.
     */
    public static boolean isFeatureEnabled(int feature) {
        return true;
    }

    /**
     * getBytes() uses the platform default charset, so non-ASCII text hashes according to that
     * encoding.
     */
    public static String md5String(String text){
    	return md5Hex(text.getBytes());
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters. It returns null only if the MD5
     * algorithm is unavailable.
     */
    public static String md5Hex(byte[] bytes){
    	String result = null;
    	char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };       
    	try {
    		MessageDigest mdInst = MessageDigest.getInstance("MD5");
    		mdInst.update(bytes);
    		byte[] md = mdInst.digest();
    		char str[] = new char[16 * 2];     
    		int k = 0;
    		for (int i = 0; i < 16; i++) {
    			byte byte0 = md[i];
    			// The high nibble is written first. For a byte 0xAB (-85) the sign-extended int
    			// shifted by 4 and masked gives 0xa, and the low nibble gives 0xb, so the output
    			// is "ab".
    			str[k++] = hexDigits[byte0 >>> 4 & 0xf];
    			str[k++] = hexDigits[byte0 & 0xf];
    		}  
    		result = new String(str);      
    	} catch (NoSuchAlgorithmException e) {
    		StackTraceElement err=new Throwable().getStackTrace()[0];
    		ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
    	}
    	return result;
    }
    
    /**
     * 计算文件的校验和
     * 
     * @param filePath
     */
    public static String md5File(String filePath) {
    	// Streams the file through MD5 in 32 KB chunks and returns 32 lowercase hex characters,
    	// the same format md5Hex uses. A missing or unreadable file gives null.
    	char hexDigits[]={
            '0','1','2','3','4','5','6','7','8','9',
            'a','b','c','d','e','f'};       
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(filePath);
			try {
			byte[] buffer = new byte[1024*32]; 
			int len;
			while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
			    mdInst.update(buffer, 0, len);
			}  
			} finally {
				// The stream is closed in finally before the digest is taken, so a read error
				// still releases the file handle.
				fis.close();
			}
			byte[] md = mdInst.digest();
			char str[] = new char[16 * 2];     
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = md[i];
			    str[k++] = hexDigits[byte0 >>> 4 & 0xf];
			    str[k++] = hexDigits[byte0 & 0xf];
			}  
			return new String(str);      
		} catch(Exception e) {
			StackTraceElement err=new Throwable().getStackTrace()[0];
			ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
		}
		return null;
    }
    
    /**
     * Least significant byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}. The shift by 24
     * for index 3 keeps the sign bits, but the cast to byte keeps only the low 8 bits.
     */
    public static byte[] intToBytes(int value){
    	byte[] bytes = new byte[4];
    	for (int i = 3; i >= 0; i--) {
    		bytes[i] = (byte) (value >> 8 * i);
    	}
    	return bytes;
    }
    
	/**
	 * Scales to the largest binary unit not exceeding the size and prints with remain decimals.
	 * For example (1536, 1) gives "1.5 K" and (500, 0) gives "500 B". A negative remain gives "".
	 */
	public static String formatFileSize(long fileS, int remain) {
		if (remain < 0) {
			return "";
		}
		String fileSizeString;
		String formatFloatText = "%." + remain + "f";
		if (fileS < ONE_KILOBYTE) {
			fileSizeString = String.format(formatFloatText + " B", (float) fileS);
		} else if (fileS < ONE_MEGABYTE) {
			float value = (float) fileS / (float) ONE_KILOBYTE;
			fileSizeString = String.format(formatFloatText + " K", value);
		} else if (fileS < ONE_GIGABYTE) {
			// Whole megabytes plus the fractional remainder, added as floats. 3.5 MB (3670016
			// bytes) with remain 1 gives "3.5 M".
			long integerPart = fileS / ONE_MEGABYTE;
			long remainderPart = fileS - integerPart * 1024 * 1024;
			float floatPart = (float) remainderPart / (float) ONE_MEGABYTE;
			float value = integerPart + floatPart;
			fileSizeString = String.format(formatFloatText + " M", value);
		} else {
			long integerPart = fileS / ONE_GIGABYTE;
			long remainderPart = fileS - integerPart * 1024 * 1024 * 1024;
			float floatPart = (float) remainderPart / (float) ONE_GIGABYTE;
			float value = integerPart + floatPart;
			fileSizeString = String.format(formatFloatText + " G", value);
		}
		return fileSizeString;
	}

	/**
	 * Free bytes available to the app on the filesystem holding path. An unusable path gives 0.
	 */
	public static long getAvailableSize(String path) {
		StatFs stat;
		try {
			stat = new StatFs(path);
		} catch (Exception e) {
			StackTraceElement err = new Throwable().getStackTrace()[0];
			ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
			return 0;
		}
		long blockSize;
		long availableBlocks;
		// The long getters exist from API 18. Older releases use the int versions, which can
		// overflow on very large volumes.
		if (Build.VERSION.SDK_INT < 18) {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} else {
			try {
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			} catch (NoSuchMethodError e) {
				StackTraceElement err = new Throwable().getStackTrace()[0];
				ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
		}
		// Both factors are long, so the product does not overflow int. For example 4096-byte
		// blocks times 1000 free blocks gives 4096000.
		return availableBlocks * blockSize;
	}

	/**
	 * The same pattern as getAvailableSize, but it multiplies the total block count, so the result
	 * is the volume's capacity rather than its free space.
	 */
	public static long getTotalSize(String path) {
		StatFs stat;
		try {
			stat = new StatFs(path);
		} catch (Exception e) {
			StackTraceElement err = new Throwable().getStackTrace()[0];
			ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
			return 0;
		}
		long blockSize;
		long blockCount;
		if (Build.VERSION.SDK_INT < 18) {
			blockSize = stat.getBlockSize();
			blockCount = stat.getBlockCount();
		} else {
			try {
				blockSize = stat.getBlockSizeLong();
				blockCount = stat.getBlockCountLong();
			} catch (NoSuchMethodError e) {
				StackTraceElement err = new Throwable().getStackTrace()[0];
				ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
				blockSize = stat.getBlockSize();
				blockCount = stat.getBlockCount();
			}
		}
		return blockCount * blockSize;
	}

	public static long getDataAvailableSize() {
		// The data partition that holds app-private storage.
		File data = Environment.getDataDirectory();
		return getAvailableSize(data.getPath());
	}

	public static long getDataTotalSize() {
		File data = Environment.getDataDirectory();
		return getTotalSize(data.getPath());
	}

	public static long getCacheAvailableSize(Context ctx) {
        // The path comes from AppConfig.getCacheDir(). The ctx parameter is not consulted.
        String cacheName = AppConfig.getCacheDir();
		File cache = new File(cacheName);
		// Free space on the volume that holds the app's cache root. 0 if StatFs cannot use it.
		return getAvailableSize(cache.getPath());
	}

	public static long getExternalAvailableSize() {
		// Uses the primary external storage directory. The result does not depend on
		// isSdCardMounted, so callers check mount state separately.
		File data = Environment.getExternalStorageDirectory();
		return getAvailableSize(data.getPath());
	}

	public static long getExternalTotalSize() {
		File data = Environment.getExternalStorageDirectory();
		return getTotalSize(data.getPath());
	}
	
	/**
     * check application's background or foreground status
     */
    public static boolean isAppForeground(Context context) {
		// True only when this process's own entry is reported at IMPORTANCE_FOREGROUND. A null
		// process list gives false.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if (processInfos != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
				if (processInfo.pid == android.os.Process.myPid() && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * Compares the fully qualified class name of the top activity in the most recent task. Null
     * ctx or empty className give false.
     */
    public static boolean isTopActivity(Context cxt, String className){
    	boolean result = false;
    	if(cxt != null && !TextUtils.isEmpty(className)){
    		ActivityManager am = (ActivityManager) cxt.getSystemService(Service.ACTIVITY_SERVICE);
    		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
    		if(info != null && info.size() > 0){
    			ComponentName topName = info.get(0).topActivity;
    			if(className.equals(topName.getClassName())){
    				result = true;
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Any empty channel from ChannelHelper, including null, becomes "official", so callers never
     * receive an empty channel.
     */
    public static String getChannel(Context ctx) {
        String channel = ChannelHelper.getChannelName(ctx);
		if (TextUtils.isEmpty(channel)) {
			channel = "official";
		}
		return channel;
	}
    
    /**
     * A value of -1 means not yet measured. After the first call the value is fixed for the life
     * of the process, so later rotations or display changes are not reflected.
     */
    private static int cachedScreenHeight = -1;
    private static int cachedScreenWidth = -1;
    
    /**
     * Measures only on the first call. Later calls ignore the activity argument.
     */
    public static int getScreenHeight(Activity activity){
    	if(cachedScreenHeight < 0){
    		cachedScreenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    	}
    	return cachedScreenHeight;
    }
    
    public static int getScreenWidth(Activity activity){
    	if(cachedScreenWidth < 0){
    		cachedScreenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
    	}
    	return cachedScreenWidth;
    }
    
    /**
     * Formats in the default time zone, for example "2020-01-31 08:05".
     */
    private static String formatDateTime(long timeMilliseconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return format.format(timeMilliseconds);
	}
    
    public static String formatDate(long timeMilliseconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(timeMilliseconds);
	}
    
    /**
     * Zero-pads to two digits each, so 9:05 becomes "09:05" and 14:30 stays "14:30".
     */
    private static String formatHourMinute(long timeMilliseconds){
    	Date date = new Date(timeMilliseconds);
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	int hour = c.get(Calendar.HOUR_OF_DAY);
    	String result;
    	if(hour <= 9){
    		result = "0"+ hour;
    	}else{
    		result = ""+hour;
    	}
    	int minute = c.get(Calendar.MINUTE);
    	if(minute <= 9){
    		result += ":0"+minute;
    	}else{
    		result += ":"+minute;
    	}
		return result;
    }
    
    /**
     * Local midnight of the current day in the default time zone. It serves as the day boundary in
     * both relative-date formatters.
     */
    private static long getTodayStartMillis(){
    	Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
    }
    
    /**
     * 判断是否有足够的空间来下载资源
     * 
     * @param context
     * @param linkUrl 待下载资源的名称
     */
    public static boolean hasEnoughSpaceToDownload(Context context, String linkUrl){
    	// Without external storage it shows a toast and returns false. Otherwise it adds the
    	// estimated size of every running download, a fixed 64 MB margin and this download's
    	// estimate, then compares that total with free space on the cache volume. It shows a
    	// dialog when the space is too small.
    	boolean result = false;
    	if(!DisplayUtils.isSdCardMounted()){
     		ToastFacade.makeToastFromRes(context, R.string.splash_sdcard_notfound, Toast.LENGTH_SHORT).show();
    	}else{
    		long requiredSize = 0;
			// Running downloads are counted because their space is not yet used on disk. For
			// example, one running task of 10 MB plus 64 MB plus a new 8 MB one needs more than 82
			// MB free.
			List<String> names = BaseDbManager.getRunningTaskNames();
			for (String one : names) {
				requiredSize += getRequiredSpace(one);
			}
			requiredSize += 64 * ONE_MEGABYTE;
			requiredSize += getRequiredSpace(linkUrl);
 			long availableSize = DisplayUtils.getCacheAvailableSize(context);
    		// The comparison is strict, so free space exactly equal to the requirement still
    		// fails.
    		if(availableSize > requiredSize){
    			result = true;
    		}else{
    			// The prompt shows only this download's estimate plus the margin, not the share
    			// taken by running downloads.
    			String required = DisplayUtils.formatFileSize((getRequiredSpace(linkUrl) + 64 * ONE_MEGABYTE), 0);
    			String availableStr = DisplayUtils.formatFileSize(availableSize, 0);
        		String promptFormat = context.getResources().getString(R.string.download_sdcard_full);
        		String message = String.format(promptFormat, required, availableStr);
    			final CommonAlertDialog messageDlg = new CommonAlertDialog(context);
            	messageDlg.setTitle(message);
            	messageDlg.setCancelButtonVisible(false);
            	messageDlg.setOkTextRes(R.string.ok);
            	messageDlg.setOkClickListener(new View.OnClickListener() {
            		public void onClick(View v){
            			messageDlg.dismiss();
            		}
            	});
            	messageDlg.show();
    		}
    	}
    	return result;
    }
    
    /**
     * Fixed size estimates per known download name, with 30 MB for any other name. The name must
     * not be null, because equals is called on it.
     */
    private static long getRequiredSpace(String downloadName){
    	long result = 4 * ONE_MEGABYTE;
		if(downloadName.equals("poem_zhujie")){
			result = 10 * ONE_MEGABYTE;
		} else if(downloadName.equals("poem_yiwen")){
			result = 4 * ONE_MEGABYTE;
		} else if(downloadName.equals("poem_shangxi")){
			result = 24 * ONE_MEGABYTE;
		} else if(downloadName.equals("poem_zuozhe")){
			result = 4 * ONE_MEGABYTE;
		} else if(downloadName.equals("poem_full")){
			result = 96 * ONE_MEGABYTE;
		} else if(downloadName.equals("voice")){
			result = 17804820;
		} else if(downloadName.equals("kkunion_shuowen")){
			result = 12 * ONE_MEGABYTE;
		} else if(downloadName.equals("kkunion_zi")){
			result = 8 * ONE_MEGABYTE;
		} else if(downloadName.equals("kkunion_kangxi")){
			result = 20 * ONE_MEGABYTE;
		} else if(downloadName.equals("kkunion_guhanyu")){
			result = 4 * ONE_MEGABYTE;
		} else if(downloadName.equals("kkunion_ciku")){
			result = 200 * ONE_MEGABYTE;
		} else if(downloadName.equals("kkunion_ciku_full")){
			result = (long) (360 * ONE_MEGABYTE);
		} else if(downloadName.equals("kkunion_xiangjie")){
			// 21.8 is a double, so the product is computed in double and truncated to whole bytes.
			result = (long) (21.8 * ONE_MEGABYTE);
		} else if(downloadName.equals("movie")){
			result = 130904226;
		}else if(downloadName.equals("yingyu_dictionary")){
			result = (long)(8 * ONE_MEGABYTE);
		} else {
			result = 30 * ONE_MEGABYTE;
		}
		return result;
    }

    /**
     * Converts dp to pixels using the current display metrics. 16 dp at density 2.0 gives 32.0.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    
	/**
	 * File URIs and URIs without a scheme return their path directly. Content URIs are resolved
	 * through the MediaStore DATA column. Any other scheme, a null URI, or a query with no row or
	 * column gives null.
	 */
	public static String getPathFromUri(Context c, Uri uri) {
		String filePath = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme == null)
				filePath = uri.getPath();
			else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				filePath = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				Cursor cursor = c.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null,
						null, null);
				// query may return null, and the cursor is closed only on that non-null path.
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						final int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (columnIndex > -1) {
							filePath = cursor.getString(columnIndex);
						}
					}
					cursor.close();
				}
			}
		}
		return filePath;
	}
	
	/**
	 * Compares full class names against at most the first 30 running services reported by the
	 * system.
	 */
	public static boolean isServiceRunning(Context cxt, String serviceName) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) cxt.getSystemService(Activity.ACTIVITY_SERVICE);
        ArrayList<RunningServiceInfo> listServiceInfos = (ArrayList<RunningServiceInfo>) manager.getRunningServices(30);

        for (int i = 0; i < listServiceInfos.size(); ++i) {
            if (listServiceInfos.get(i).service.getClassName().equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

	/**
	 * Splits a comma-separated string into trimmed, non-empty entries, so " a, ,b " would give [a,
	 * b].
	 */
	public static List<String> splitCommaList(Context ctx) {
		List<String> resultList = new LinkedList<String>();
		String channelStr = "";
		if (!TextUtils.isEmpty(channelStr)) {
			String[] channels = channelStr.split(",");
			for (String channel : channels) {
				channel = channel.trim();
				if (!TextUtils.isEmpty(channel)) {
					resultList.add(channel);
				}
			}
		}
		return resultList;
	}

	/**
	 * True when this pid appears in the running list with a process name equal to the package
	 * name. Secondary processes use other names.
	 */
	public static boolean isMainProcess(Context cxt){
    	ActivityManager am = ((ActivityManager)cxt.getSystemService(Context.ACTIVITY_SERVICE));
    	List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
    	if(processInfos != null){
    		String mainProcessName = cxt.getPackageName();
    		int myPid = android.os.Process.myPid();
    		for(RunningAppProcessInfo info: processInfos){
    			if(info.pid == myPid && mainProcessName.equals(info.processName)){
    				return true;
    			}
    		}
    	}
    	return false;
    }
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getAppUid(Context cxt){
		int uid = 0;
		try {
			uid = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_ACTIVITIES).uid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}
	
	/**
	 * Finds this pid in the running-process list. It returns null if the ActivityManager, the list
	 * or a matching entry is missing.
	 */
	public static String getCurrentProcessName(Context context){
		int pid = android.os.Process.myPid();  
        String processName = null;  
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        if(activityManager == null){
        	return processName;
        }
        List l = activityManager.getRunningAppProcesses();  
        if(l == null){
        	return processName;
        }
        Iterator i = l.iterator();  
        while (i.hasNext()) {  
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());  
            if(info.pid == pid){  
                processName = info.processName;  
                return processName;  
            }  
        }  
        return processName;  
	}
	
	/**
	 * 判断渠道是否在使用名单中
	 */
	public static boolean isChannelAllowed(Context context){
		// With an empty list every channel is allowed. Otherwise the channel must match an entry.
		boolean result = true;
		String channelName = getChannel(context);
		String channelNames = "";
		if (!TextUtils.isEmpty(channelNames)) {
			String[] splitChannels = channelNames.split(",");
			Locale locale = Locale.getDefault();
			for (String one : splitChannels) {
				// An entry containing "all" in any case, such as "ALL", allows every channel.
				// Other entries must equal the channel exactly after trimming.
				if (one.toLowerCase(locale).contains("all") || one.trim().equals(channelName)) {
					return true;
				}
			}
			result = false;
		}
		return result;
	}
	    
    /**
     * Counts code points, not chars. A string holding one supplementary character has length 2 but
     * gives 1. Null or empty gives 0.
     */
    public static int countCodePoints(String source){
    	int result = 0;
    	if (!TextUtils.isEmpty(source)) {
			result = Character.codePointCount(source, 0, source.length());
		}
    	return result;
    }
    
    public static String codePointToString(int codePoint){
    	// Character.toChars throws IllegalArgumentException for a value outside the Unicode range.
    	char[] chars = Character.toChars(codePoint);
    	return String.valueOf(chars);
    }
    
    public static boolean isPlainCodePoint(int codePoint){
    	// True when the code point is in neither of the two CjkUtils ranges tested.
    	return !CjkUtils.isCjkExtensionA(codePoint) && !CjkUtils.isCommonCjk(codePoint);
    }
    
    public static boolean startsWithPlainChar(String source){
    	// Null or empty input passes 0 on to isPlainCodePoint.
    	int firstCodePoint = getFirstCodePoint(source);
    	return isPlainCodePoint(firstCodePoint);
    }
    
    /**
     * Sends a HEAD request with a 30 s connect timeout and a 10 s socket timeout. It is true only
     * for a 200 status. Network errors are reported and give false.
     */
    public static boolean isUrlReachable(String urlPath){
    	boolean result = false;
    	try {
    		HttpRequestBase httpRequest = new HttpHead(urlPath);
    		HttpParams httpParams = new BasicHttpParams();
    		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
    		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
    		HttpClient httpClient = new DefaultHttpClient(httpParams);
    		HttpResponse httpResponse = httpClient.execute(httpRequest);
    		result = httpResponse.getStatusLine().getStatusCode() == 200;
    	} catch (Exception e) {
    		StackTraceElement err = new Throwable().getStackTrace()[0];
    		ErrorReporter.report(err.getFileName() + ":" + err.getLineNumber(), e.toString());
    	}
    	return result;
    }

	/**
	 * Returns the book id as text only when the book is present and its press, grade and book ids
	 * are all nonzero. For example bookId 12 gives "12". Any other case gives "".
	 */
	public static String formatCountText(Context context, Book book) {
		if (book == null) {
			return "";
		}
		if (book.pressId == 0 || book.gradeId == 0) {
			return "";
		}
		if (book.bookId == 0) {
			return "";
		}
		String result = "";
		result += String.valueOf(book.bookId);
		return result;
	}
	
	@SuppressLint("NewApi") 
	public static void enableTextSelection(EditText editText){
		// setTextIsSelectable exists from API 11. On older releases the call is skipped.
		if (Build.VERSION.SDK_INT > 10) {
			editText.setTextIsSelectable(true);
		} 
	}
	
	/**
	 * Null list or empty key gives false. Null entries are skipped safely because equals is called
	 * on the key.
	 */
	public static boolean arrayContains(String[] list, String key){
		boolean result = false;
		if (list == null || TextUtils.isEmpty(key)) {
			return result;
		}
		for (String one : list) {
			if (key.equals(one)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Reads a system property through the hidden android.os.SystemProperties.get by reflection. It
	 * expects a value of "V" followed by an integer, so "V12" gives 12. A missing or unparsable
	 * value counts as 0.
	 */
	public static boolean isMiuiVersionAtLeast(int version) {
		boolean result = false;
		int miuiVersion = 0;
		try {
			Class<?> sysClass = Class.forName("android.os.SystemProperties");
			Method getMethod = sysClass.getDeclaredMethod("get", String.class);
			String miuiVersionName = (String) getMethod.invoke(sysClass, "ro.miui.ui.version.name");
			if (!TextUtils.isEmpty(miuiVersionName) && miuiVersionName.startsWith("V")) {
				miuiVersion = Integer.valueOf(miuiVersionName.substring(1, miuiVersionName.length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			miuiVersion = 0;
		}
		// Because a missing property counts as 0, any argument of 0 or below gives true on every
		// device.
		if (miuiVersion >= version) {
			result = true;
		}
		return result;
	}
	
	public static boolean isMeizuAboveKitKat(){
		boolean result = false;
		// A case-sensitive substring test on Build.BRAND, combined with API 19 or later.
		if (Build.BRAND.contains("Meizu") && Build.VERSION.SDK_INT >= 19) {
			result = true;
		}
		return result;
	}
	
	public static int getStatusBarHeight(Activity activity){
		Resources resources = activity.getResources();
		// Looks up the framework's status_bar_height dimension by name. It returns 0 when the
		// platform does not define it.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	
	/**
	 * Shows at most two '#'-separated names, joined by a full-width comma. "A#B#C" gives "A，B...",
	 * "A#B" gives "A，B" and "A" gives "A". Null or empty gives "".
	 */
	public static String formatSplitNames(String wholeText){
		if (TextUtils.isEmpty(wholeText)) {
			return "";
		}
		String result = "";
		String[] nameTexts = wholeText.split("#");
		if (nameTexts.length > 2) {
			result += nameTexts[0] + "，";
			result += nameTexts[1] + "...";
		} else if(nameTexts.length == 2){
			result += nameTexts[0] + "，";
			result += nameTexts[1];
		} else {
			result += nameTexts[0];
		}
		return result;
	}
	
	/**
	 * Maps press ids 1 to 22 to name resources. Unknown ids are logged and give "".
	 */
	public static String getPressName(Context context, int pressId){
		String result = "";
		switch (pressId) {
			case 1: result = context.getResources().getString(R.string.pressid1_name); break;
			case 2: result = context.getResources().getString(R.string.pressid2_name); break;
			case 3: result = context.getResources().getString(R.string.pressid3_name); break;
			case 4: result = context.getResources().getString(R.string.pressid4_name); break;
			case 5: result = context.getResources().getString(R.string.pressid5_name); break;
			case 6: result = context.getResources().getString(R.string.pressid6_name); break;
			case 7: result = context.getResources().getString(R.string.pressid7_name); break;
			case 8: result = context.getResources().getString(R.string.pressid8_name); break;
			case 9: result = context.getResources().getString(R.string.pressid9_name); break;
			case 10: result = context.getResources().getString(R.string.pressid10_name); break;
			case 11: result = context.getResources().getString(R.string.pressid11_name); break;
			case 12: result = context.getResources().getString(R.string.pressid12_name); break;
			case 13: result = context.getResources().getString(R.string.pressid13_name); break;
			case 14: result = context.getResources().getString(R.string.pressid14_name); break;
			case 15: result = context.getResources().getString(R.string.pressid15_name); break;
			// Ids 16 to 22 reuse the names of ids 9 to 15 in order.
			case 16: result = context.getResources().getString(R.string.pressid9_name); break;
			case 17: result = context.getResources().getString(R.string.pressid10_name); break;
			case 18: result = context.getResources().getString(R.string.pressid11_name); break;
			case 19: result = context.getResources().getString(R.string.pressid12_name); break;
			case 20: result = context.getResources().getString(R.string.pressid13_name); break;
			case 21: result = context.getResources().getString(R.string.pressid14_name); break;
			case 22: result = context.getResources().getString(R.string.pressid15_name); break;
			default: Logger2.log("pressId="+pressId); break;
		}
		return result;
	}

	/**
	 * Grade ids 1 to 15 map to their own name resources. Other ids are logged and give "".
	 */
	public static String getGradeName(Context context, int gradeId) {
		String result = "";
		switch (gradeId) {
			case 1: result = context.getResources().getString(R.string.gradeid1_name); break;
			case 2: result = context.getResources().getString(R.string.gradeid2_name); break;
			case 3: result = context.getResources().getString(R.string.gradeid3_name); break;
			case 4: result = context.getResources().getString(R.string.gradeid4_name); break;
			case 5: result = context.getResources().getString(R.string.gradeid5_name); break;
			case 6: result = context.getResources().getString(R.string.gradeid6_name); break;
			case 7: result = context.getResources().getString(R.string.gradeid7_name); break;
			case 8: result = context.getResources().getString(R.string.gradeid8_name); break;
			case 9: result = context.getResources().getString(R.string.gradeid9_name); break;
			case 10: result = context.getResources().getString(R.string.gradeid10_name); break;
			case 11: result = context.getResources().getString(R.string.gradeid11_name); break;
			case 12: result = context.getResources().getString(R.string.gradeid12_name); break;
			case 13: result = context.getResources().getString(R.string.gradeid13_name); break;
			case 14: result = context.getResources().getString(R.string.gradeid14_name); break;
			case 15: result = context.getResources().getString(R.string.gradeid15_name); break;
			default: Logger2.log("gradeId="+gradeId); break;
		}
		return result;
	}

	public static String getTermName(Context context, int termId) {
		String result = "";
		switch (termId) {
			// Id 0 gives "" without logging, unlike unknown ids.
			case 0: break;
			case 1: result = context.getResources().getString(R.string.termid1_simple_name); break;
			case 2: result = context.getResources().getString(R.string.termid2_simple_name); break;
			default: Logger2.log("termId="+termId); break;
		}
		return result;
	}
	
	public static void cancelRequest(BasicRequest request) {
		// Cancels first and then frees the request. A null request is ignored.
		if (request != null) {
			request.cancel();
			request.free();
		}
	}

	public static String buildCacheKey(String url, int maxWidth, int maxHeight) {
		StringBuilder builder = new StringBuilder(url.length() + 12);
		builder.append("#W").append(maxWidth).append("#H").append(maxHeight).append(url);
		return builder.toString();
	}

	public static int getLevelBucket(int level){
		// Levels below 7 give 0, levels 7 to 9 give 1, and 10 or above give 2.
		return (level < 7) ? 0 : ((level < 10) ? 1 : 2);
	}

	/**
	 * Shows only the minutes within the hour and the seconds, each zero-padded. For example 125000
	 * ms gives "02:05". Days and hours are computed only to be subtracted.
	 */
	public static String formatMinuteSecond(int milliseconds) {
		long dayOne = 24 * 3600 * 1000;
		long days = milliseconds / dayOne;
		long hours = (milliseconds - days * dayOne) / (3600 * 1000);
		long minutes = (milliseconds - days * dayOne - hours * 3600 * 1000) / (60 * 1000);
		long seconds = (milliseconds - days * dayOne - hours * 3600 * 1000 - minutes * 60 * 1000) / (1000);
		String text = "";
		if (minutes < 10) {
			text += "0";
		}
		text += minutes;
		text += ":";
		if (seconds < 10) {
			text += "0";
		}
		text += seconds;
		return text;
	}
	
	public static String formatByteSize(long size) {
		// The unit is chosen by the thresholds, and anything under 1 MB is shown in KB, so 512
		// bytes gives "0.50 KB" and 1.5 MB gives "1.50 MB".
		if (size >= ONE_GIGABYTE) {
			return String.format("%.02f GB", (float) size / ONE_GIGABYTE);
		}else if (size >= ONE_MEGABYTE&&size<ONE_GIGABYTE){
			return String.format("%.02f MB", (float) size / ONE_MEGABYTE);
		}else {
			return String.format("%.02f KB", (float) size / ONE_KILOBYTE);
		}
	}

	/**
	 * Prefers the logged-in user's grade, converted by GradeUtils. Without one it falls back to
	 * the level from AppSettings. A non-positive result becomes 1.
	 */
	public static int getUserGrade() {
		Context ctx = AppConfig.appContext;
		int result = 0;
		ThirdPartyLoginRet.LoginUserInfo loginUserInfo = UserManager.getInstance(ctx).getUserInfo();
		if (loginUserInfo != null && !TextUtils.isEmpty(loginUserInfo.getGrade())) {
			result = GradeUtils.getGradeIdFromServer(ctx, loginUserInfo.getGrade());
		} else {
			result = AppSettings.getLevel(ctx);
		}
		return (result > 0 ? result : 1);
	}

	public static String formatMinuteSecondMillis(long time){
		// Formats the minute, second and millisecond fields of the instant in the default time
		// zone, as in "01:05:123".
		SimpleDateFormat format = new SimpleDateFormat("mm:ss:SSS");
		Date date = new Date(time);
		return format.format(date);
	}

}
