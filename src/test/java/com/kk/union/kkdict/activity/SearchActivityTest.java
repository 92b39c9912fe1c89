package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import org.junit.Test;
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
}
