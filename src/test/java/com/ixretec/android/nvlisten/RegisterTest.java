/*
 * Drives RegisterActivity through input checks, a successful registration and its hand-back to
 * LoginActivity, then the reset menu, a taken user name and cancelling. The first test starts
 * registration from the login screen for a result and builds RegisterActivity from the captured
 * intent. It later feeds the register screen's result code and intent back to the login screen,
 * which then logs in as the new user. The fill helper types one value per field in FIELDS order,
 * so every call passes four values. The stored account is checked through the server object of the
 * base class.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.LoginTest.type;
import static com.ixretec.android.nvlisten.SearchTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixretec.android.nvlisten.activity.LoginActivity;
import com.ixretec.android.nvlisten.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {
    /**
     * Field order is account, password, confirmation, email, matching the argument order expected
     * by fill.
     */
    private static final int[] FIELDS = {R.id.register_edittext_account, R.id.register_edittext_password,
            R.id.register_edittext_confirmPassword, R.id.register_edittext_email};

    private static void fill(Activity a, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            // Fewer values than FIELDS would throw ArrayIndexOutOfBoundsException; extra values
            // are ignored.
            type(a, FIELDS[i], values[i]);
        }
    }

    @Test
    public void registersThenLoginLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_register).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();

        a.findViewById(R.id.register_button_register).performClick();
        // With every field empty, the first check reported is the empty account; after filling,
        // the differing passwords abc123 and abc124 are reported instead.
        assertEquals(str(R.string.dialog_message_account_empty), ShadowToast.getTextOfLatestToast());
        fill(a, "newbie", "abc123", "abc124", "newbie@example.com");
        a.findViewById(R.id.register_button_register).performClick();
        assertEquals(str(R.string.dialog_message_different_password), ShadowToast.getTextOfLatestToast());

        type(a, R.id.register_edittext_confirmPassword, "abc123");
        a.findViewById(R.id.register_button_register).performClick();
        // Registration answers asynchronously, so the looper runs until the screen finishes
        // itself; only then are the success toast and the stored email checked.
        idleUntil(a::isFinishing);
        assertEquals(str(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertEquals("newbie@example.com", server.user("newbie").get("email"));

        // Delivers the register screen's result code and intent to the login screen as the system
        // would, which leads it to log in and finish.
        shadowOf(login).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idleUntil(login::isFinishing);
        assertEquals("newbie", MineApp.getUserInfo().getUsername());
    }

    @Test
    public void resetMenuTakenNameAndCancelConfirmation() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(a, "tester", "abc123", "abc123", "t@example.com");
        shadowOf(a).clickMenuItem(R.id.action_reset);
        for (int field : FIELDS) {
            assertEquals("", ((EditText) a.findViewById(field)).getText().toString());
        }

        // the failure dialog shows while the screen is on top
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // The task list is set on the shadow ActivityManager so that this screen is reported as
        // the top activity of the running task.
        top.topActivity = new ComponentName(a, RegisterActivity.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        fill(a, "tester", "abc123", "abc123", "t@example.com");
        a.findViewById(R.id.register_button_register).performClick();
        // The name "tester" is already registered, so the answer is a failure dialog whose message
        // names the taken user name, and the screen stays open.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("用户名已被注册。"));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.register_button_cancel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.dialog_message_canceled_register), shadowOf(dialog).getMessage().toString());
        // Confirming the cancel dialog finishes the screen with RESULT_CANCELED, so no account
        // goes back to a caller.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
