/*
 * Drives the author application form through Robolectric against the test API server. A user with
 * no author record fills and submits the form, and the result is checked both in the server's
 * stored record and in the app's cached user info. Logging in again opens the same form in edit
 * mode, with a status dialog, and submitting edits that same record. A second account that already
 * holds an accepted record sees the passed dialog. Each test logs in before open(), because the
 * prefilled fields and the dialog follow the user logged in when the form is built.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixretec.android.nvlisten.activity.AuthorActivity;
import com.ixretec.android.nvlisten.module.AuthorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J15: the author application form. */
@RunWith(RobolectricTestRunner.class)
public class AuthorTest extends AppTestBase {

    private static AuthorActivity open() {
        return Robolectric.buildActivity(AuthorActivity.class).setup().get();
    }

    private static EditText field(Activity form, int id) {
        return (EditText) form.findViewById(id);
    }

    /**
     * Reads only the newest AlertDialog, so it has to be called straight after open(), before
     * anything else shows a dialog.
     */
    private static String statusDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void applyThenEditUnderReview() {
        login("tester", "123456");
        AuthorActivity form = open();
        // With every field empty, the expected toast concerns the name; once the name is set, it
        // concerns the full name. So each click reports one missing field, in form order.
        form.findViewById(R.id.author_button_author).performClick();
        assertEquals("请填写主播名称", ShadowToast.getTextOfLatestToast());
        field(form, R.id.author_edittext_account).setText("夜读人");
        form.findViewById(R.id.author_button_author).performClick();
        assertEquals(form.getString(R.string.dialog_message_fullname_empty), ShadowToast.getTextOfLatestToast());

        field(form, R.id.author_edittext_fullname).setText("张三");
        field(form, R.id.author_edittext_description).setText("夜里读小说");
        field(form, R.id.author_edittext_mobile).setText("13800000000");
        form.findViewById(R.id.author_button_author).performClick();
        // The form finishes itself once the submit has been answered, so waiting on isFinishing
        // ensures the server has stored the record before it is read below.
        idleUntil(form::isFinishing);
        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
        Map<String, String> author = server.author("tester");
        assertEquals("夜读人", author.get("author_name"));
        assertEquals("张三", author.get("fullname"));
        // author_add fills the record through fillAuthor, which sets status to 0 on every call,
        // and author() returns every value as text, hence "0" rather than 0.
        assertEquals("0", author.get("status"));
        AuthorInfo mine = MineApp.getUserInfo().getAuthorInfo();
        assertTrue(mine.isAuthor());
        assertEquals(0, mine.getStatus());

        // at the next login the user is an author under review: the form opens filled, with the status
        // dialog, and edits the record
        login("tester", "123456");
        AuthorActivity edit = open();
        assertEquals("您的主播申请正在审核中。", statusDialog());
        assertEquals("修改主播资料", edit.getTitle().toString());
        assertEquals("13800000000", field(edit, R.id.author_edittext_mobile).getText().toString());
        field(edit, R.id.author_edittext_description).setText("夜里读武侠");
        edit.findViewById(R.id.author_button_author).performClick();
        idleUntil(edit::isFinishing);
        assertEquals("夜里读武侠", server.author("tester").get("author_desc"));
        // author_edit requires the author_id the account already holds and refills that Author
        // object in place, so the id must not change between the two submits.
        assertEquals(author.get("author_id"), server.author("tester").get("author_id"));
    }

    @Test
    public void passedAuthorSeesThePassedDialog() {
        login("laozhou", "654321");
        AuthorActivity form = open();
        // Only fillAuthor sets status 0. Records read from catalog.txt keep Author's initial
        // status of 1, and that is the status expected to produce the passed dialog here.
        assertEquals("您的主播申请已通过审核。", statusDialog());
        assertEquals("老周说书", field(form, R.id.author_edittext_account).getText().toString());
    }
}
