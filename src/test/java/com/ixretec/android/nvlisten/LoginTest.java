/*
 * Tests LoginActivity's field checks, a failed and a successful login against the test server, and
 * MainActivity's automatic login from saved credentials. Empty fields are reported by toast before
 * any request is made. While a request is open the login button stays disabled. Success sets the
 * app-wide user in MineApp, finishes with RESULT_OK and saves both username and password, and a
 * later login screen fills in only the username.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.SearchTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the whole text of the EditText with the given id in one call.
     */
    static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    @Test
    public void loginChecksFieldsSavesCredentialsAndSetsUser() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.login_login).performClick();
        assertEquals(str(R.string.login_username_empty), ShadowToast.getTextOfLatestToast());
        type(a, R.id.login_username, "tester");
        // A password made only of spaces is rejected as empty, the same as no password at all.
        type(a, R.id.login_password, "   ");
        a.findViewById(R.id.login_login).performClick();
        assertEquals(str(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());

        type(a, R.id.login_password, "bad");
        a.findViewById(R.id.login_login).performClick();
        // The button is disabled straight after the click while the answer is pending. It is
        // enabled again once the error dialog has appeared.
        assertFalse(a.findViewById(R.id.login_login).isEnabled());
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户名或密码错误。", shadowOf(dialog).getMessage().toString());
        assertTrue(a.findViewById(R.id.login_login).isEnabled());
        assertFalse(MineApp.isLogin());
        dialog.dismiss();

        type(a, R.id.login_password, "123456");
        a.findViewById(R.id.login_login).performClick();
        // The activity finishes only after the server accepts the credentials, so waiting on
        // isFinishing covers the whole round trip.
        idleUntil(a::isFinishing);
        assertEquals(str(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(MineApp.isLogin());
        assertEquals("tester", MineApp.getUserInfo().getUsername());
        assertEquals("tester", UserInfo.getSavedUsername(app));
        assertEquals("123456", UserInfo.getSavedPassword(app));

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("tester", ((EditText) next.findViewById(R.id.login_username)).getText().toString());
        // The saved password is never put back into the new screen, only the username.
        assertEquals("", ((EditText) next.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void mainScreenLogsInWithSavedCredentials() {
        // Credentials are saved before MainActivity is built, so its startup finds them and logs
        // in without the login screen.
        UserInfo.saveLoginInfo(app, "laozhou", "654321");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(MineApp::isLogin);
        assertEquals("laozhou", MineApp.getUserInfo().getUsername());
    }
}
