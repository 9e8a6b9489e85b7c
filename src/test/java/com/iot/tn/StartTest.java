/*
 * Checks the launcher path with nobody logged in, since this class has no setUp that registers a
 * phone. MainActivity finishes and starts LoginActivity exactly once, and that screen, built from
 * the same intent, shows its phone field and login button.
 */
package com.iot.tn;

import android.content.Intent;
import android.widget.EditText;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoggedOutEndsOnLoginForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Once the looper idles, no second activity may have been started.
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // Built from the very intent MainActivity sent, as the system would start it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText phone = login.findViewById(R.id.editPhone);
        assertNotNull(phone);
        assertTrue(phone.isShown());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }
}
