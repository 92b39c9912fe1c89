package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import org.junit.Test;

import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the dictionary search (StudyMainFragment opens SearchActivity with no extras). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void typingACharacterListsItAndOpensItsDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("中");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
        System.out.println("Search texts: " + DictScreens.texts(results));
        shadowOf(results).performItemClick(0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals('中', next.getIntExtra("id", 0));
    }

    /** The row under a typed character opens CizuResultActivity with the words holding it. */
    @Test
    public void wordsPromptListsTheWordsHoldingTheCharacter() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("人");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("查找包含“人”的词语")));
        shadowOf(results).performItemClick(1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(CizuResultActivity.class.getName(), next.getComponent().getClassName());

        CizuResultActivity words = Robolectric.buildActivity(CizuResultActivity.class, next).setup().get();
        View root = words.getWindow().getDecorView();
        DictScreens.until(() -> DictScreens.texts(root).contains("人口"));
        System.out.println("Cizu result texts: " + DictScreens.texts(root));
        assertTrue(DictScreens.texts(root).containsAll(Arrays.asList("大人", "人口", "好人")));
    }

    /** A character opened from the results is kept in the history, shown when the field is empty. */
    @Test
    public void openedCharacterIsShownInTheHistory() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        EditText input = (EditText) search.findViewById(R.id.edit_search_input);
        input.setText("中");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
        shadowOf(results).performItemClick(0);
        input.setText("");
        ListView history = (ListView) search.findViewById(R.id.dict_list_history);
        assertTrue(DictScreens.until(() -> DictScreens.texts(history).contains("中")));
        System.out.println("History texts: " + DictScreens.texts(history));
    }

    /** Typed pinyin suggests its syllables; a syllable opens PinyinSearchResultActivity with its characters by tone. */
    @Test
    public void typedPinyinListsTheSyllablesCharacters() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("zhong");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("zhong")));
        System.out.println("Pinyin search texts: " + DictScreens.texts(results));
        shadowOf(results).performItemClick(0);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(PinyinSearchResultActivity.class.getName(), next.getComponent().getClassName());

        PinyinSearchResultActivity pinyin = Robolectric.buildActivity(PinyinSearchResultActivity.class, next).setup().get();
        View root = pinyin.getWindow().getDecorView();
        DictScreens.until(() -> DictScreens.texts(root).contains("中"));
        System.out.println("Pinyin result texts: " + DictScreens.texts(root));
        assertTrue(DictScreens.texts(root).containsAll(Arrays.asList("zhōng", "中")));
    }

    /** Several characters typed: the characters row opens HanziListActivity listing each of them. */
    @Test
    public void typedCharactersAreListedOneByOne() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("中国");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("中、国")));
        shadowOf(results).performItemClick(1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(HanziListActivity.class.getName(), next.getComponent().getClassName());

        HanziListActivity list = Robolectric.buildActivity(HanziListActivity.class, next).setup().get();
        View root = list.getWindow().getDecorView();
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
        input.setText("口");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null));
        assertEquals(HanziSearchResultActivity.class.getName(), next[0].getComponent().getClassName());

        HanziSearchResultActivity result = Robolectric.buildActivity(HanziSearchResultActivity.class, next[0]).setup().get();
        View root = result.getWindow().getDecorView();
        DictScreens.idle(5);
        System.out.println("Hanzi result texts: " + DictScreens.texts(root));
        assertTrue(DictScreens.texts(root).contains("口"));
    }
}
