package com.kk.union.net.login;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.Response;
import com.kk.union.net.queue.VolleyQueues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendRule;

/**
 * The account server's login answer, from the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginThirdPartyRequestTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void loginAnswersTheUserOfThatSignIn() throws Exception {
        final Object[] result = new Object[1];
        VolleyQueues.getDiskQueue(RuntimeEnvironment.getApplication());
        new LoginThirdPartyRequest("https://account.example/api/oauth/login.do?appCode=union&thirdType=sina&openId=1&token=2",
                new Response.Listener<ThirdPartyLoginRet>() {
                    @Override
                    public void onResponse(ThirdPartyLoginRet response) {
                        result[0] = response;
                    }
                }, null).execute();
        BackendRule.await(result);

        ThirdPartyLoginRet ret = (ThirdPartyLoginRet) result[0];
        assertEquals(200, ret.getStatus());
        assertEquals("王老师", ret.getData().getNickname());
        assertEquals("token-sina-10003", ret.getData().getToken());
    }
}
