/*
 * Drives the account screens end to end under Robolectric against the host TestHost starts:
 * registering, logging in, recovering a password, logging out from two places, feedback, editing
 * the profile and avatar, and changing the password. Each test that needs an account registers a
 * number from TestHost.newPhone, so tests do not share accounts. Screens are built with
 * Robolectric.buildActivity and filled with type and click. Server replies are awaited with
 * waitUntil, and next is given a screen together with the activity class expected to open from it.
 */
package com.iot.tn;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iot.tn.app.MainActivity;
import com.iot.tn.app.user.LoginActivity;
import com.iot.tn.app.user.ProfileActivity;
import com.iot.tn.app.user.RegisterActivity;
import com.iot.tn.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static com.iot.tn.TestHost.click;
import static com.iot.tn.TestHost.next;
import static com.iot.tn.TestHost.type;
import static com.iot.tn.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the host running.
        TestHost.startHost();
    }

    /**
     * Reads a TextView's current text as a String; the id must be on the current screen, or
     * findViewById returns null.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void registerOpensMainAndTakenPhoneShowsServerMessage() throws Exception {
        // The same phone is registered twice: the first attempt succeeds, opens MainActivity and
        // stores the user, and the second shows the server's message and stays open.
        String phone = TestHost.newPhone();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.editPhone, phone);
        type(register, R.id.editPass, "secret1");
        type(register, R.id.editRePass, "secret1");
        click(register, R.id.btnRegister);
        // Registration closes the screen only after the server replies, so the test waits on
        // isFinishing.
        waitUntil(register::isFinishing);
        next(register, MainActivity.class);
        assertEquals(phone, Preference.getUserLogin(register).getPhone());

        // Logging out first makes the second registration start from a logged-out state.
        new com.iot.tn.app.user.UserManager(register).logout();
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.editPhone, phone);
        type(again, R.id.editPass, "other");
        type(again, R.id.editRePass, "other");
        click(again, R.id.btnRegister);
        waitUntil(() -> text(again, R.id.tvNotify).length() > 0);
        // The message shown is the server's own text, not a string resource.
        assertEquals("This phone number is already registered", text(again, R.id.tvNotify));
        // A failed registration leaves the screen open.
        assertTrue(!again.isFinishing());
    }

    @Test
    public void loginShowsUserInDrawerAndWrongPasswordShowsMessage() throws Exception {
        String phone = TestHost.newPhone();
        TestHost.register(phone, "pass12");
        // Logging out after TestHost.register makes LoginActivity show the login form; for a
        // logged-in user its onCreate forwards to MainActivity and finishes.
        new com.iot.tn.app.user.UserManager(org.robolectric.RuntimeEnvironment.getApplication()).logout();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editPhone, phone);
        type(login, R.id.editPass, "wrong");
        click(login, R.id.btnLogin);
        waitUntil(() -> text(login, R.id.tvNotify).length() > 0);
        // The wrong-password text comes from the server, so the test waits for it.
        assertEquals("Wrong password", text(login, R.id.tvNotify));

        // The same screen is reused: typing replaces only the password, and the phone stays as
        // entered.
        type(login, R.id.editPass, "pass12");
        click(login, R.id.btnLogin);
        waitUntil(login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(phone, ((TextView) header.findViewById(R.id.tvUserPhone)).getText().toString());
        // The drawer panel must be as tall as the drawer layout that holds it.
        assertEquals(main.findViewById(R.id.drawer_layout).getHeight(), main.findViewById(R.id.nav_view).getHeight());
    }

    @Test
    public void forgotPasswordSetsNewPasswordThenLoginWorks() throws Exception {
        String phone = TestHost.newPhone();
        TestHost.register(phone, "old111");
        new com.iot.tn.app.user.UserManager(org.robolectric.RuntimeEnvironment.getApplication()).logout();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btnForgotPassword);
        // btnContact exists only once the forgot-password screen is showing.
        waitUntil(() -> login.findViewById(R.id.btnContact) != null);
        type(login, R.id.editPhone, "123");
        click(login, R.id.btnNext);
        // This is checked without waiting because the phone check runs locally, before any
        // request.
        assertEquals(login.getString(R.string.phone_not_true), text(login, R.id.tvNotify));

        type(login, R.id.editPhone, phone);
        click(login, R.id.btnNext);
        // A known number moves on to the new-password step, which has the repeat field.
        waitUntil(() -> login.findViewById(R.id.editRePass) != null);
        type(login, R.id.editPass, "new222");
        type(login, R.id.editRePass, "new222");
        click(login, R.id.btnNext);
        waitUntil(() -> login.findViewById(R.id.btnLogin) != null);
        // Back from the login screen reached after the reset finishes the activity instead of
        // returning to the reset steps.
        login.onBackPressed();
        assertTrue(login.isFinishing());

        // A new LoginActivity is built because the old one is finishing; only the new password is
        // tried.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.editPhone, phone);
        type(again, R.id.editPass, "new222");
        click(again, R.id.btnLogin);
        waitUntil(again::isFinishing);
        next(again, MainActivity.class);
    }

    @Test
    public void logoutFromDrawerAndFromAccountTab() throws Exception {
        TestHost.register(TestHost.newPhone(), "pw1234");
        // MainActivity is built directly because the user is still logged in after
        // TestHost.register.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logging out from the drawer clears the login and opens LoginActivity.
        assertFalse(Preference.isLogin(main));
        next(main, LoginActivity.class);

        TestHost.register(TestHost.newPhone(), "pw1234");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) again.findViewById(R.id.lvMenu)).performItemClick(null, 3, 3);
        // Item 3 of the account tab's menu list logs out as well.
        assertFalse(Preference.isLogin(again));
        next(again, LoginActivity.class);
    }

    @Test
    public void feedbackOpensMessengerLink() throws Exception {
        TestHost.register(TestHost.newPhone(), "pw1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // The feedback item starts an ACTION_VIEW whose link uses the fb-messenger scheme.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("fb-messenger", intent.getData().getScheme());
    }

    @Test
    public void profileShowsUserAndEditSavesNameAndAvatar() throws Exception {
        String phone = TestHost.newPhone();
        TestHost.register(phone, "pw1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer header is taken now so the test can later check that it follows edits made on
        // the profile screen.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        ProfileActivity profile = next(main, ProfileActivity.class);
        // The profile screen fills in the phone after loading, so the test waits for it.
        waitUntil(() -> phone.equals(text(profile, R.id.tvUserPhone)));

        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_edit);
        // Idling the main looper lets the edit view appear before anything is typed into it.
        ShadowLooper.idleMainLooper();
        type(profile, R.id.editUserName, " ");
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_save);
        // A name of only a space counts as empty, and saving is refused with the pls_name toast.
        assertEquals(profile.getString(R.string.pls_enter_name), ShadowToast.getTextOfLatestToast());

        // A 64 × 64 all-red PNG written to the cache directory is the picture that gets picked.
        File picture = new File(profile.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granting storage read makes chooseFile open the picker at once instead of asking for the
        // permission.
        Shadows.shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(profile, R.id.ivAvatar);
        // The positive button of the dialog leads to the gallery intent that is peeked next.
        TestHost.clickPositive();
        ShadowLooper.idleMainLooper();
        Intent gallery = Shadows.shadowOf(profile).peekNextStartedActivity();
        // peekNextStartedActivity leaves the intent in place, and receiveResult answers it with
        // the picture's file URI.
        Shadows.shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The avatar changes only once the picked file has been loaded, so the test polls.
        waitUntil(() -> isRed(profile.findViewById(R.id.ivAvatar)));
        // One second of main-looper time is run so that delayed work after the pick finishes
        // before typing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        type(profile, R.id.editUserName, "Alice");
        // Saving switches to the view mode with the new name and keeps the red avatar.
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_save);
        waitUntil(() -> profile.findViewById(R.id.tvUserName) != null && "Alice".equals(text(profile, R.id.tvUserName))
                && isRed(profile.findViewById(R.id.ivAvatar)));

        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_edit);
        // Opening edit again must still show the saved avatar.
        waitUntil(() -> profile.findViewById(R.id.editUserName) != null && isRed(profile.findViewById(R.id.ivAvatar)));
        type(profile, R.id.editUserName, "Bob");
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_save);
        // A second save must replace the name that was saved first.
        waitUntil(() -> profile.findViewById(R.id.tvUserName) != null && "Bob".equals(text(profile, R.id.tvUserName)));
        // The drawer header captured earlier must also show the new name and the red avatar.
        waitUntil(() -> "Bob".equals(((TextView) header.findViewById(R.id.tvUserName)).getText().toString())
                && isRed(header.findViewById(R.id.ivAvatar)));

        // The camera, started without an output location, hands back only a small picture.
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_edit);
        waitUntil(() -> profile.findViewById(R.id.editUserName) != null);
        click(profile, R.id.ivAvatar);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // receiveResult is matched to a camera intent, and the small picture arrives as the "data"
        // extra.
        Shadows.shadowOf(profile).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The exact bitmap from the result is shown, the same object rather than a reloaded image.
        assertSame(photo, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.ivAvatar)).getDrawable()).getBitmap());
    }

    @Test
    public void profileEditAndPasswordAskToLogInWhenLoggedOut() throws Exception {
        // No account is registered first, so the profile screen opens without a logged-in user.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_edit);
        ShadowLooper.idleMainLooper();
        type(profile, R.id.editUserName, "Alice");
        type(profile, R.id.editUserPhone, "0123456789");
        // Clearing earlier toasts makes the check below see only the toast from saving.
        ShadowToast.reset();
        Shadows.shadowOf(profile).clickMenuItem(R.id.menu_save);
        // Saving an edit while logged out shows the pls_login toast.
        assertEquals(profile.getString(R.string.pls_login), ShadowToast.getTextOfLatestToast());

        // Back leaves the edit view for the profile view, where btnChangePass is.
        profile.onBackPressed();
        ShadowLooper.idleMainLooper();
        click(profile, R.id.btnChangePass);
        ShadowLooper.idleMainLooper();
        type(profile, R.id.editOldPass, "first1");
        type(profile, R.id.editNewPass, "second2");
        type(profile, R.id.editReNewPass, "second2");
        ShadowToast.reset();
        click(profile, R.id.btnNext);
        // The password change also asks the user to log in instead of sending anything.
        assertEquals(profile.getString(R.string.pls_login), ShadowToast.getTextOfLatestToast());
    }

    /** The picture an ImageView shows is the picked one, red, even after a JPEG round trip. */
    private static boolean isRed(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is sampled. The thresholds allow for colour shift: pure red 255,
        // 0, 0 passes, and so does 230, 20, 15 after compression.
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    @Test
    public void changePasswordChecksOldAndMatchingNewPassword() throws Exception {
        String phone = TestHost.newPhone();
        TestHost.register(phone, "first1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Here the user is logged in, so the change-password form opens from the profile screen.
        click(profile, R.id.btnChangePass);
        ShadowLooper.idleMainLooper();

        type(profile, R.id.editOldPass, "first1");
        type(profile, R.id.editNewPass, "second2");
        type(profile, R.id.editReNewPass, "second3");
        click(profile, R.id.btnNext);
        // A mismatch between the new passwords is caught locally, so no wait is needed.
        assertEquals(profile.getString(R.string.pass_not_match), text(profile, R.id.tvNotify));

        type(profile, R.id.editOldPass, "wrong");
        // The repeat now matches, so only the old password is wrong and the server's own text
        // appears.
        type(profile, R.id.editReNewPass, "second2");
        click(profile, R.id.btnNext);
        waitUntil(() -> "Old password is wrong".equals(text(profile, R.id.tvNotify)));

        type(profile, R.id.editOldPass, "first1");
        click(profile, R.id.btnNext);
        // On success the screen returns to the profile view, where btnChangePass is.
        waitUntil(() -> profile.findViewById(R.id.btnChangePass) != null);

        // After the change, only the new password logs in.
        assertFalse(TestHost.login(phone, "first1"));
        assertTrue(TestHost.login(phone, "second2"));
    }
}
