/*
 * Checks that a brand-new application object, created after a real log-in against the test server,
 * still reports the same session id and stored credentials. It also checks that EntryActivity then
 * goes straight to HomeActivity.
 */
package com.evrinix.trandr;

import android.content.Context;
import android.content.ContextWrapper;

import com.evrinix.trandr.model.AuthToken;
import com.evrinix.trandr.presentation.activity.EntryActivity;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.tool.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EvriNixTest {
    @Test
    public void sessionAndAuthTokenSurviveANewStart() {
        String email = Backend.newEmail("restart");
        Backend.addUser(email, "secret1", "nickname", "Restart");
        Backend.logIn(email, "secret1");
        String session = SessionManager.getSessionId();

        EvriNix restarted = new EvriNix();
        // attachBaseContext is protected in ContextWrapper, so reflection hands the new object the
        // running application's base context before onCreate, as the framework would at process
        // start.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();

        // onCreate must make the new object the singleton that getInstance returns.
        assertSame(restarted, EvriNix.getInstance());
        assertEquals(session, SessionManager.getSessionId());
        AuthToken token = EvriNix.getAuthenManager().getAuthToken();
        assertEquals(email, token.getEmail());
        // The token holds the MD5 of the password, not the password itself.
        assertEquals(MD5Util.getMD5_32("secret1"), token.getPwd());
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }
}
