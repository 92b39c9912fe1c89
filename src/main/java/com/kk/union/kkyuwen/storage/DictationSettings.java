/*
 * Keeps dictation options and three first-prompt flags in one SettingDao settings row, selected by
 * configGroup, with every value stored as a string. The four dictation values are written to
 * indices 1 to 4 and read back from column1 to column4. The prompt flags use indices 5 to 7 and
 * column5 to column7. Loading parses each column with Integer.valueOf into a DictationConfig or
 * FirstPromptFlags, and saving writes each field with SettingDao.setValue.
 */
package com.kk.union.kkyuwen.storage;

import android.content.Context;

import com.kk.union.provider.SettingDao;
import com.kk.union.util.Logger2;

public class DictationSettings {

    public static final String KEY_INTERVAL = "dictation_Interval";
    public static final String KEY_EXPRESSION_COUNT = "dictation_Expression_Count";
    public static final String KEY_REPEAT_NUMBER = "dictation_Repeat_Number";

    public static final String KEY_TYPE = "dictation_type";

    public static final String KEY_DETAIL_SLIDING = "detail_sliding";

    public static final String KEY_KEWEN_FIRST_PROMPT = "kewen_first_prompt";
    public static final String KEY_DICTATION_FIRST_PROMPT = "dictation_first_prompt";
    public static final String KEY_RECORD_FIRST_PROMPT = "record_first_prompt";

    public final static int MODE_FIRST = 1;
    public final static int MODE_SECOND = 2;

    private static final String LABEL_1 = "T1";
    private static final String LABEL_2 = "T2";
    private static final String LABEL_3 = "T3";
    private static final String LABEL_4 = "T4";
    private static final String LABEL_5 = "T5";
    private static final String LABEL_6 = "T6";
    private static final String LABEL_7 = "T7";
    private static final String LABEL_8 = "T8";

    private static final int INDEX_1 = 1;
    private static final int INDEX_2 = 2;
    private static final int INDEX_3 = 3;
    private static final int INDEX_4 = 4;
    private static final int INDEX_5 = 5;
    private static final int INDEX_6 = 6;
    private static final int INDEX_7 = 7;

    /**
     * Group number passed to every SettingDao call in this class, so all methods share one row.
     */
    private static int configGroup = 4;

    /**
     * Returns the row unparsed, for callers that need the raw column strings.
     */
    public static SettingDao.SettingRow loadRaw(Context context) {
        return SettingDao.getRow(context, configGroup);
    }

    public static DictationConfig loadDictationConfig(Context context) {
        SettingDao.SettingRow row = SettingDao.getRow(context, configGroup);
        DictationConfig loadedConfig = new DictationConfig();
        // With no row, the config keeps Java's default of 0 in every field. With a row, each
        // column must hold a decimal integer string, because Integer.valueOf throws
        // NumberFormatException otherwise and nothing here catches it.
        if (row != null) {
            loadedConfig.interval = Integer.valueOf(row.column1);
            loadedConfig.expressionCount = Integer.valueOf(row.column2);
            loadedConfig.repeatNumber = Integer.valueOf(row.column3);
            loadedConfig.type = Integer.valueOf(row.column4);
        }
        return loadedConfig;
    }

    /**
     * A null config is logged and gives false without writing anything.
     */
    public static boolean saveDictationConfig(Context context, DictationConfig config) {
        boolean ret = false;
        if (config==null){
            Logger2.logError();
            return ret;
        }
        // The results of the first three writes are not checked; the return value reflects only
        // the write of type at index 4.
        SettingDao.setValue(context, configGroup, INDEX_1, String.valueOf(config.interval));
        SettingDao.setValue(context, configGroup, INDEX_2, String.valueOf(config.expressionCount));
        SettingDao.setValue(context, configGroup, INDEX_3, String.valueOf(config.repeatNumber));
        if (SettingDao.setValue(context, configGroup, INDEX_4, String.valueOf(config.type))) {
            ret = true;
        }
        return ret;
    }

    public static FirstPromptFlags loadPromptFlags(Context context){
        SettingDao.SettingRow row = SettingDao.getRow(context, configGroup);
        FirstPromptFlags promptFlags = new FirstPromptFlags();
        // A missing row is logged and yields flags that are all 0.
        if (row==null){
            Logger2.logError();
            return promptFlags;
        }
        promptFlags.kewenFirstPrompt=Integer.valueOf(row.column5);
        promptFlags.dictationFirstPrompt=Integer.valueOf(row.column6);
        promptFlags.recordFirstPrompt=Integer.valueOf(row.column7);
        return promptFlags;
    }

    public static boolean savePromptFlags(Context context, FirstPromptFlags promptFlags){
        boolean ret = false;
        // Nothing is saved unless kewenFirstPrompt is non-zero: flags (0, 5, 5) write nothing and
        // return false.
        if (promptFlags==null||!promptFlags.isKewenFirstPrompt()){
            Logger2.logError();
            return ret;
        }
        // Only positive flags are written, so a flag cannot be set back to 0 here. ret holds the
        // result of the last write attempted: flags (1, 0, 2) write indices 5 and 7 and return the
        // result of the index 7 write.
        if (promptFlags.kewenFirstPrompt>0) {
            ret=SettingDao.setValue(context, configGroup, INDEX_5, String.valueOf(promptFlags.kewenFirstPrompt));
        }
        if (promptFlags.dictationFirstPrompt>0) {
            ret=SettingDao.setValue(context, configGroup, INDEX_6, String.valueOf(promptFlags.dictationFirstPrompt));
        }
        if (promptFlags.recordFirstPrompt>0) {
            ret=SettingDao.setValue(context, configGroup, INDEX_7, String.valueOf(promptFlags.recordFirstPrompt));
        }
        return ret;
    }

    public static class DictationConfig {

        public int interval;
        public int expressionCount;
        public int repeatNumber;
        public int type;

        public DictationConfig() {
        }

        /**
         * Field-by-field copy; the argument must be non-null.
         */
        public DictationConfig(DictationConfig config) {
            this.interval = config.interval;
            this.expressionCount = config.expressionCount;
            this.repeatNumber = config.repeatNumber;
            this.type = config.type;
        }
    }

    public static class FirstPromptFlags{
        public int kewenFirstPrompt;
        public int dictationFirstPrompt;
        public int recordFirstPrompt;

        public FirstPromptFlags() {
        }

        /**
         * recordFirstPrompt keeps its default of 0.
         */
        public FirstPromptFlags(int kewenFirstPrompt, int dictationFirstPrompt) {
            this.kewenFirstPrompt = kewenFirstPrompt;
            this.dictationFirstPrompt = dictationFirstPrompt;
        }

        /**
         * Copies all three flags; the argument must be non-null.
         */
        public FirstPromptFlags(FirstPromptFlags flags){
            this.kewenFirstPrompt=flags.kewenFirstPrompt;
            this.dictationFirstPrompt=flags.dictationFirstPrompt;
            this.recordFirstPrompt=flags.recordFirstPrompt;
        }

        /**
         * True for any non-zero value, including negatives.
         */
        public boolean isKewenFirstPrompt(){
            if (kewenFirstPrompt!=0) return true;
            else return false;
        }

    }
}
