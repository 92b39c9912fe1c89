/*
 * setUrlParam removes an existing parameter and appends the new value at the end, so page moves
 * after app. addParam appends to a URL that ends in ? and percent-encodes the value as UTF-8.
 */
package com.kk.union.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlUtilTest {

    @Test
    public void setReplacesTheParameterAndAddAppends() {
        String url = UrlUtil.setUrlParam("http://api.example/list.do?page=1&app=kkunion", "page", "2");
        assertEquals("http://api.example/list.do?app=kkunion&page=2", url);
        // Each of the two characters takes 3 UTF-8 bytes, which gives six %XX escapes.
        assertEquals("http://dict.example/cizu/detailType.do?w=%E4%BD%A0%E5%A5%BD",
                UrlUtil.addParam("http://dict.example/cizu/detailType.do?", "w", "你好"));
    }
}
