/*
 * Drives the dictionary search screen under Robolectric. Each test prepares the device with
 * TestDevice.prepare, installs dictionary packages through DictScreens.install, types into
 * edit_search_input and waits on DictScreens.until for results. It then clicks a row and builds
 * the activity named by the next started intent to check what that screen shows. Some tests close
 * CharDictDatabase and delete its file first, so lookups go to the server through BackendRule
 * rather than to a zi package an earlier test in the same JVM left installed. The history tests
 * also write SearchHistory rows straight through UnionProvider and read them back through
 * SearchHistory.
 */
package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.data2.SearchHistory;
import com.kk.union.provider.UnionProvider;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendRule;

/** The dictionary search (StudyMainFragment opens SearchActivity with no extras). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * JUnit applies this rule around each test; the lookups answered by the server below depend on
     * it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * A typed character opens its detail, whose 注解 shows its explanation: from the server
     * without the zi package (字典离线包), then from the installed package.
     */
    @Test
    public void typingACharacterListsItAndOpensItsDetail() throws Exception {
        TestDevice.prepare();
        // kkunion_zidian.db is installed in every dictionary test here; kkunion_zi.db, the zi
        // package, is added only where a test wants its entries from a local package.
        DictScreens.install("kkunion_zidian.db");
        // Not installed (an earlier test in this JVM may have installed it).
        CharDictDatabase.getInstance().close();
        // The singleton is closed before its file is deleted, so no open handle outlives the file
        // and the next lookups find no package.
        new File(CharDictDatabase.getInstance().getDictDir() + CharDictDatabase.getInstance().getDbFileName()).delete();
        // With the package gone, both lookups take their explanation from the server; the first
        // also checks the header texts: character, pinyin, radical, structure and stroke count.
        List<String> shown = openDetailOf("晓", "天刚亮的时候");
        assertTrue(shown.containsAll(Arrays.asList("晓", "[xiǎo]", "日", "左右结构", "10画")));
        openDetailOf("海", "比洋小的大片水域");
        // Installing kkunion_zi.db repeats the same two lookups, now expected to read the same
        // explanations from the local package.
        DictScreens.install("kkunion_zi.db");
        openDetailOf("晓", "天刚亮的时候");
        openDetailOf("海", "比洋小的大片水域");
    }

    /** Types the character, opens its detail from the results and expands 注解; returns the detail's texts. */
    private static List<String> openDetailOf(String character, String explanation) throws Exception {
        // A fresh SearchActivity per call, so rows from an earlier lookup never linger in the
        // result list.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText(character);
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        // Waits for the adapter to exist and hold a row; the assertion fails if DictScreens.until
        // reports the condition never held.
        assertTrue(DictScreens.until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
        System.out.println("Search texts: " + DictScreens.texts(results));
        // the lookup entries (拼音/部首/笔画查字) give way to the results
        assertFalse(search.findViewById(R.id.dict_search_pinyin_cha).isShown());
        // Row 0 is the typed character itself; clicking it records a DetailActivity intent that
        // Robolectric keeps instead of launching.
        shadowOf(results).performItemClick(0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The id extra holds the character's char value widened to an int, so for 晓 it is that
        // character's UTF-16 code unit; 0 would mean the extra was absent.
        assertEquals(character.charAt(0), next.getIntExtra("id", 0));

        // DetailActivity is built from the captured intent, so it receives exactly the extras
        // SearchActivity sent.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        View root = detail.getWindow().getDecorView();
        ToggleButton zhujie = (ToggleButton) root.findViewById(R.id.dict_detail_shiyi_togglebutton_header_zhujie_id);
        assertTrue(DictScreens.until(() -> zhujie.isShown()));
        // Clicked only when checked, so the 注解 section ends in its expanded state whichever state
        // it starts in.
        if (zhujie.isChecked()) {
            zhujie.performClick();
        }
        // The character is the failure message, telling which lookup timed out; the explanation is
        // searched in the joined page texts from DetailActivityTest.pages.
        assertTrue(character, DictScreens.until(() -> DetailActivityTest.pages(root).toString().contains(explanation)));
        // Read only after the explanation has appeared, so the caller's header checks see the
        // loaded detail.
        List<String> shown = DictScreens.texts(root);
        System.out.println("Detail texts: " + shown + " pages: " + DetailActivityTest.pages(root));
        return shown;
    }

    /**
     * The row under a typed character opens CizuResultActivity with the words holding it, from the
     * server (wtype 3) without the zi package.
     */
    @Test
    public void wordsPromptListsTheWordsHoldingTheCharacter() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        // Not installed (an earlier test in this JVM may have installed it).
        CharDictDatabase.getInstance().close();
        new File(CharDictDatabase.getInstance().getDictDir() + CharDictDatabase.getInstance().getDbFileName()).delete();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("人");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        // Waits for the prompt row that offers the words containing 人, which sits under the
        // character's own row.
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("查找包含“人”的词语")));
        // Position 1 is that prompt; position 0, as the first test shows, opens the character's
        // detail instead.
        shadowOf(results).performItemClick(1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(CizuResultActivity.class.getName(), next.getComponent().getClassName());

        CizuResultActivity words = Robolectric.buildActivity(CizuResultActivity.class, next).setup().get();
        View root = words.getWindow().getDecorView();
        // Its boolean is not asserted; the containsAll check below fails on its own if the list
        // never loads.
        DictScreens.until(() -> DictScreens.texts(root).contains("人口"));
        System.out.println("Cizu result texts: " + DictScreens.texts(root));
        // 共3条 is the count line, followed by the three words the server returns for 人.
        assertTrue(DictScreens.texts(root).containsAll(Arrays.asList("共3条", "大人", "人口", "好人")));
    }

    /**
     * A character opened from the results is kept in the history, shown when the field is empty;
     * the typed text is dark on the input's light box, and 清空记录 clears the history.
     */
    @Test
    public void openedCharacterIsShownInTheHistory() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        EditText input = (EditText) search.findViewById(R.id.edit_search_input);
        input.setText("中");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
        // Opening the character is what adds the history entry; the detail activity itself is
        // never built here.
        shadowOf(results).performItemClick(0);
        // Emptying the field turns the screen from the results to the history list.
        input.setText("");
        ListView history = (ListView) search.findViewById(R.id.dict_list_history);
        assertTrue(DictScreens.until(() -> DictScreens.texts(history).contains("中")));
        System.out.println("History texts: " + DictScreens.texts(history));
        // Luminance runs from 0 to 1; below 0.3 the typed text counts as dark against the light
        // input box.
        assertTrue(Color.luminance(input.getCurrentTextColor()) < 0.3f);
        TextView clear = (TextView) search.findViewById(R.id.dict_text_history_clear_all);
        assertEquals("清空记录", clear.getText().toString());
        clear.performClick();
        // The confirmation is the latest dialog, the one opened by the click on 清空记录.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(DictScreens.texts(dialog).contains("确定清空全部搜索记录吗？"));
        dialog.findViewById(R.id.button_ok).performClick();
        // After confirming, the emptied history list is no longer shown.
        assertFalse(history.isShown());
    }

    /** Past 20 rows the oldest row goes, but not a newer row with the same text of another type. */
    @Test
    public void trimmingTheHistoryKeepsANewerRowOfTheSameText() throws Exception {
        TestDevice.prepare();
        Context context = RuntimeEnvironment.getApplication();
        // Starts from an empty table, so the counts below depend only on the rows written here.
        SearchHistory.clearHistory(context);
        // the oldest row 中 of one type, 19 others, then the newest 中 of another type
        for (int i = 0; i <= 20; i++) {
            ContentValues row = new ContentValues();
            row.put(SearchHistory.COLUMN_SEARCH_STRING, i == 0 || i == 20 ? "中" : "字" + i);
            row.put(SearchHistory.COLUMN_SEARCH_TYPE, i == 0 ? SearchHistory.TYPE_1 : SearchHistory.TYPE_2);
            // Times 1000 to 1020 make row 0 the oldest and row 20 the newest.
            row.put(SearchHistory.COLUMN_SEARCH_TIME, 1000L + i);
            context.getContentResolver().insert(UnionProvider.DICT_SEARCH_HISTORY_URI, row);
        }
        // 21 rows inserted plus this one make 22; the list read back must hold 21, so exactly one
        // row has gone.
        SearchHistory.addHistory(context, "人", SearchHistory.TYPE_2);
        List<SearchHistory.HistoryItem> items = SearchHistory.getHistoryList(context);
        assertEquals(21, items.size());
        // The list is expected newest first: index 0 is 人 and index 1 the 中 of time 1020, which a
        // trim removing every row with the oldest row's text would also delete.
        assertEquals("中", items.get(1).text);
        assertEquals(SearchHistory.TYPE_2, items.get(1).type);
    }

    /**
     * Typed pinyin suggests its syllables; a syllable opens PinyinSearchResultActivity, whose
     * character cells open their detail. The 拼音查字 entry opens PinyinActivity, whose syllable
     * lists its characters in PinyinResultActivity.
     */
    @Test
    public void typedPinyinListsTheSyllablesCharacters() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("da");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        // The results list the syllable da that the typed pinyin matched.
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("da")));
        System.out.println("Pinyin search texts: " + DictScreens.texts(results));
        // Row 0 is the syllable suggestion, which opens PinyinSearchResultActivity rather than a
        // character's detail.
        shadowOf(results).performItemClick(0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(PinyinSearchResultActivity.class.getName(), next.getComponent().getClassName());

        PinyinSearchResultActivity pinyin = Robolectric.buildActivity(PinyinSearchResultActivity.class, next).setup().get();
        View root = pinyin.getWindow().getDecorView();
        DictScreens.until(() -> DictScreens.texts(root).contains("大"));
        System.out.println("Pinyin result texts: " + DictScreens.texts(root));
        // LookupScreensTest.find picks the cell showing 大, and DictScreens.opensDetail checks that
        // it leads to that character's detail.
        DictScreens.opensDetail(pinyin, LookupScreensTest.find(root, "大"), '大');

        // The same search screen is reused; its 拼音查字 entry starts the syllable table activity.
        search.findViewById(R.id.dict_search_pinyin_cha).performClick();
        next = shadowOf(search).getNextStartedActivity();
        PinyinActivity syllables = Robolectric.buildActivity(PinyinActivity.class, next).setup().get();
        // Tapping the d initial fills the abcde expand view, given a few idle rounds before da is
        // looked up in it.
        syllables.findViewById(R.id.dict_pinyin_button_syllable_d).performClick();
        DictScreens.idle(3);
        LookupScreensTest.find(syllables.findViewById(R.id.dict_pinyin_expand_view_abcde), "da").performClick();
        next = shadowOf(syllables).getNextStartedActivity();
        assertEquals(PinyinResultActivity.class.getName(), next.getComponent().getClassName());
        PinyinResultActivity result = Robolectric.buildActivity(PinyinResultActivity.class, next).setup().get();
        View list = result.findViewById(R.id.dict_pinyin_result_list_id);
        assertTrue(DictScreens.until(() -> DictScreens.texts(list).contains("大")));
    }

    /** Several characters typed: the characters row opens HanziListActivity listing each of them. */
    @Test
    public void typedCharactersAreListedOneByOne() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("中国");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        // The two typed characters are joined as 中、国 in the row at position 1, the row clicked
        // next.
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("中、国")));
        shadowOf(results).performItemClick(1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(HanziListActivity.class.getName(), next.getComponent().getClassName());

        HanziListActivity list = Robolectric.buildActivity(HanziListActivity.class, next).setup().get();
        View root = list.getWindow().getDecorView();
        // Not asserted; waits until 国, the later character, appears, and containsAll then checks
        // both.
        DictScreens.until(() -> DictScreens.texts(root).contains("国"));
        System.out.println("Hanzi list texts: " + DictScreens.texts(root));
        assertTrue(DictScreens.texts(root).containsAll(Arrays.asList("中", "国")));
    }

    /** The search key pressed on one character before its suggestions arrive opens HanziSearchResultActivity. */
    @Test
    public void searchKeyOpensTheCharacterResult() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        EditText input = (EditText) search.findViewById(R.id.edit_search_input);
        // an empty search asks for input
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入要查的字词", ShadowToast.getTextOfLatestToast());
        input.setText("口");
        // Sent straight after the text is set, before any wait lets the suggestions arrive.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals; getNextStartedActivity removes the intent it returns,
        // so the first hit must be kept.
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null));
        assertEquals(HanziSearchResultActivity.class.getName(), next[0].getComponent().getClassName());

        HanziSearchResultActivity result = Robolectric.buildActivity(HanziSearchResultActivity.class, next[0]).setup().get();
        View root = result.getWindow().getDecorView();
        // A fixed idle of five rounds instead of a wait on a condition; the check below then
        // expects 口 among the texts.
        DictScreens.idle(5);
        System.out.println("Hanzi result texts: " + DictScreens.texts(root));
        assertTrue(DictScreens.texts(root).contains("口"));
    }
}
