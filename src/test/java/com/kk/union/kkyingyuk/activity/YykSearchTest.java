package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.download.DictResourceManager;
import com.kk.union.kkyingyuk.async.SearchHistory;
import com.kk.union.kkyingyuk.db.query.DictDatabase;
import com.kk.union.kkyingyuk.dictionary.DictionaryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendRule;

/** English search: English and Chinese suggestions, detail and its dictionary download, history. */
@RunWith(RobolectricTestRunner.class)
public class YykSearchTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void englishThenChineseLookupGoesToHistory() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        new File(DictResourceManager.getInstance().getResourcePath(DictionaryManager.DATABASE_NAME, 6)).delete();
        // The bundled dictionary, where SplashActivity copies it.
        DictDatabase db = DictDatabase.getInstance();
        File target = new File(db.getDictDir(), db.getDbFileName());
        target.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(DictDatabase.DB_NAME)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SearchHistory.clearSearchHistory(RuntimeEnvironment.getApplication());
        YykSearchActivity search = Robolectric.buildActivity(YykSearchActivity.class, new Intent()).setup().get();
        EditText input = (EditText) search.findViewById(R.id.edit_search_input);
        ListView results = (ListView) search.findViewById(R.id.search_list_result);

        // A word without a match: the prompt says so.
        input.setText("hello");
        Yyk.idle(300);
        TextView prompt = (TextView) search.findViewById(R.id.search_result_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("没有找到这个单词", prompt.getText().toString());

        input.setText("c");
        View row = firstRow(results, "cat");
        // The suggestions' header has no delete button.
        assertEquals(View.GONE, results.findViewById(R.id.header_option).getVisibility());
        row.performClick();
        Yyk.until(() -> search.findViewById(R.id.search_word_detail).getVisibility() == View.VISIBLE);
        // The English-Chinese dictionary is downloaded from the detail, then its senses show.
        search.findViewById(R.id.word_detail_ec_line_option_btn).performClick();
        LinearLayout senses = (LinearLayout) search.findViewById(R.id.word_detail_cixing_line_id);
        Yyk.until(() -> senses.getChildCount() > 1
                && "1. 猫".equals(((TextView) senses.getChildAt(1)).getText().toString()));

        input.setText("猫");
        firstRow(results, "猫").performClick();
        Yyk.until(() -> search.findViewById(R.id.search_word_chinese_detail).getVisibility() == View.VISIBLE);
        // The detail keeps 猫 in the history once its words are listed.
        ListView words = (ListView) search.findViewById(R.id.word_chinese_list_result);
        Yyk.until(() -> words.getAdapter() != null && words.getAdapter().getCount() > 0);

        search.findViewById(R.id.button_clear_input).performClick();
        ListView history = (ListView) search.findViewById(R.id.search_list_history);
        // The screen's own layout shows both rows whole, under the header with its delete button.
        Yyk.until(() -> shownRows(history).containsAll(Arrays.asList("cat", "猫")));
        assertEquals(View.VISIBLE, history.findViewById(R.id.header_option).getVisibility());
    }

    @Test
    public void trimmingTheOldestRowKeepsTheSameWordOfTheOtherType() throws Exception {
        TestDevice.prepare();
        Context context = RuntimeEnvironment.getApplication();
        SearchHistory.clearSearchHistory(context);
        // 猫 typed, 14 other words, 猫 again from the Chinese detail: 16 rows, the typed 猫 oldest.
        SearchHistory.addSearchHistory(context, "猫", "", SearchHistory.TYPE_MANUAL);
        for (int i = 0; i < 14; i++) {
            Thread.sleep(2);
            SearchHistory.addSearchHistory(context, "word" + i, "", SearchHistory.TYPE_MANUAL);
        }
        Thread.sleep(2);
        SearchHistory.addSearchHistory(context, "猫", "", SearchHistory.TYPE_VOICE);
        Thread.sleep(2);
        // The next word trims the typed 猫, beyond the fifteen kept.
        SearchHistory.addSearchHistory(context, "dog", "", SearchHistory.TYPE_MANUAL);
        List<SearchHistory.SearchEntry> entries = SearchHistory.getSearchHistory(context);
        assertEquals("dog", entries.get(0).text);
        assertEquals("猫", entries.get(1).text);
        assertEquals(SearchHistory.TYPE_VOICE, entries.get(1).type);
    }

    /** The words of the rows that the list, as the window lays it out, shows whole. */
    private static List<String> shownRows(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView word = (TextView) list.getChildAt(i).findViewById(R.id.text_search);
            if (word != null && list.getChildAt(i).getBottom() <= list.getHeight()) {
                words.add(word.getText().toString());
            }
        }
        return words;
    }

    /** Waits for a suggestion list whose first row holds text, and returns that row. */
    private static View firstRow(ListView results, String text) throws InterruptedException {
        Yyk.until(() -> {
            Yyk.layout(results);
            for (int i = 0; i < results.getChildCount(); i++) {
                TextView word = (TextView) results.getChildAt(i).findViewById(R.id.text_search);
                if (word != null && text.equals(word.getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; ; i++) {
            TextView word = (TextView) results.getChildAt(i).findViewById(R.id.text_search);
            if (word != null && text.equals(word.getText().toString())) {
                return results.getChildAt(i);
            }
        }
    }
}
