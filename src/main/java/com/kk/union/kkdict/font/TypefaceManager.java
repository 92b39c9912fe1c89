/*
 * Finds the dictionary's font files in a "font/" folder under the app cache directory and checks
 * that they are all there. It reads the installed font version from a version file in that folder
 * and compares it with MIN_VERSION to decide whether an update is needed. getInstance creates a
 * single shared instance the first time it is called and makes the folder at that point.
 * needsUpdate relies on areFontFilesPresent and getInstalledVersion, and the version is read only
 * after every checked path exists.
 */
package com.kk.union.kkdict.font;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class TypefaceManager {
    private static final String MAIN_FONT_FILE = "kkdict.ttf";
    private static final String EXTEND_A_FONT_FILE = "kkdict_extenda.ttf";
    private static final String EXTEND_B_FONT_FILE = "kkdict_extendb1.ttf";
    private static final String BLANK_FILE = "";
    private static final String VERSION_FILE = "version";
    private static TypefaceManager instance;

    /**
     * The method is not synchronized. Only the first call creates the instance and runs mkdirs,
     * and the result of mkdirs is ignored. On later calls the directory check is skipped.
     */
    public static TypefaceManager getInstance() {
        if (instance == null) {
            instance = new TypefaceManager();
            String path = AppConfig.getCacheDir() + "font/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return instance;
    }

    private TypefaceManager() {
    }

    public String getFontDirectory() {
        return AppConfig.getCacheDir() + "font/";
    }

    public String getMainFontFileName() {
        return MAIN_FONT_FILE;
    }

    public String getExtendAFontFileName() {
        return EXTEND_A_FONT_FILE;
    }

    public String getExtendBFontFileName() {
        return EXTEND_B_FONT_FILE;
    }

    public String getExtendCFontFileName() {
        return BLANK_FILE;
    }

    /**
     * Builds five paths under getFontDirectory() and returns true only when each of them exists.
     * If any one is absent the result is false, so partly installed fonts count as not present.
     */
    public boolean areFontFilesPresent() {
        String fontFileLoc1 = getFontDirectory() + MAIN_FONT_FILE;
        String fontFileLoc2 = getFontDirectory() + EXTEND_A_FONT_FILE;
        String fontFileLoc3 = getFontDirectory() + EXTEND_B_FONT_FILE;
        String fontFileLoc4 = getFontDirectory() + BLANK_FILE;
        String fontFileLoc5 = getFontDirectory() + VERSION_FILE;
        File fontFile1 = new File(fontFileLoc1);
        File fontFile2 = new File(fontFileLoc2);
        File fontFile3 = new File(fontFileLoc3);
        File fontFile4 = new File(fontFileLoc4);
        File fontFile5 = new File(fontFileLoc5);
        return fontFile1.exists() && fontFile2.exists() && fontFile3.exists() && fontFile4.exists() && fontFile5.exists();
    }

    public void release() {

    }

    /**
     * Returns 0 when the files are absent or when opening, reading or parsing fails. The whole
     * file is read into a buffer sized by available() and parsed as a decimal integer. For
     * example, the text "13" gives 13, but "13" followed by a newline makes parseInt throw, so the
     * result is 0.
     */
    public int getInstalledVersion() {
        int version = 0;
        if (areFontFilesPresent()) {
            try {
                String fontFileLoc = getFontDirectory() + VERSION_FILE;
                InputStream inputStream = new FileInputStream(fontFileLoc);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                String strVersion = new String(buffer);
                version = Integer.parseInt(strVersion);
            } catch (Exception e) {
                // Frame 0 of a fresh Throwable is this method itself. Its file name and line
                // number become the location tag sent with the error report.
                StackTraceElement element = new Throwable().getStackTrace()[0];
                ErrorReporter.report(element.getFileName() + ":"
                                + element.getLineNumber(), e.toString(),
                        "error_report_other",
                        "error_report_other_typeface");
            }
        }
        return version;
    }

    // 已安装字库版本低于 MIN_VERSION 时需要更新
    public static final int MIN_VERSION = 12;
    public static final int LATEST_VERSION = 13;

    /**
     * When the files are missing, the method only logs and returns false. Otherwise it returns
     * true when the installed version is below MIN_VERSION. For example, 11 gives true and 12
     * gives false. A read failure gives version 0, which also gives true.
     */
    public boolean needsUpdate() {
        boolean needs = false;
        if (!areFontFilesPresent()) {
            Logger2.log("KKDictTypeface is not Exist");
        } else {
            needs = TypefaceManager.getInstance().getInstalledVersion() < MIN_VERSION;
        }
        return needs;
    }

}
