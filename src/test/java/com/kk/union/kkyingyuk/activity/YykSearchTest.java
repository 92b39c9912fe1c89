package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkyingyuk.db.query.DictDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** J24: English search: suggestions for English and Chinese input, detail, history. */
@RunWith(RobolectricTestRunner.class)
public class YykSearchTest {

    @Test
    public void englishThenChineseLookupGoesToHistory() throws Exception {
        TestDevice.prepare();
        // The bundled dictionary, where SplashActivity copies it.
        DictDatabase db = DictDatabase.getInstance();
        File target = new File(db.getDictDir(), db.getDbFileName());
        target.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(DictDatabase.DB_NAME)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        YykSearchActivity search = Robolectric.buildActivity(YykSearchActivity.class, new Intent()).setup().get();
        EditText input = (EditText) search.findViewById(R.id.edit_search_input);
        ListView results = (ListView) search.findViewById(R.id.search_list_result);

        input.setText("app");
        View row = firstRow(results, "apple");
        row.performClick();
        Yyk.until(() -> search.findViewById(R.id.search_word_detail).getVisibility() == View.VISIBLE);

        input.setText("猫");
        firstRow(results, "猫").performClick();
        Yyk.until(() -> search.findViewById(R.id.search_word_chinese_detail).getVisibility() == View.VISIBLE);

        search.findViewById(R.id.button_clear_input).performClick();
        ListView history = (ListView) search.findViewById(R.id.search_list_history);
        Yyk.until(() -> history.getVisibility() == View.VISIBLE && history.getAdapter() != null
                && history.getAdapter().getCount() >= 2);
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
