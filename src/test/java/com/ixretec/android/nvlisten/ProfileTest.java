/*
 * Checks the profile screen's fields for a logged-in user and for one whose fields are empty or
 * unreadable. shown builds a fresh ProfileActivity and reads the fields in FIELDS order, which is
 * the order the expected lists use.
 */
package com.ixretec.android.nvlisten;

import static com.ixretec.android.nvlisten.SearchTest.str;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixretec.android.nvlisten.activity.ProfileActivity;
import com.ixretec.android.nvlisten.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {
    private static final int[] FIELDS = {R.id.profile_textview_account, R.id.profile_textview_sex,
            R.id.profile_textview_birthday, R.id.profile_textview_email, R.id.profile_textview_qqNumber,
            R.id.profile_textview_author, R.id.profile_textview_registerDate, R.id.profile_textview_lastDate};

    private static List<String> shown() {
        Activity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            texts[i] = ((android.widget.TextView) a.findViewById(FIELDS[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }

    @Test
    public void showsTheLoggedInAccount() {
        login("laozhou", "654321");
        // The register and last-visit dates are expected as today's date in ISO form.
        String today = LocalDate.now().toString();
        assertEquals(Arrays.asList("laozhou", "男", "1975-05-05", "laozhou@example.com", "10002",
                str(R.string.user_type_author), today, today), shown());
    }

    @Test
    public void emptyOrUnreadableFieldsKeepTheirPlaceholder() {
        // Only a name and two dates are set; every other field is left empty.
        UserInfo user = new UserInfo();
        user.setUsername("tester");
        // "0" and "yesterday" are both expected to show the unknown placeholder, like the empty
        // fields.
        user.setRegDate("0");
        user.setLastDate("yesterday");
        MineApp.setUserInfo(user);
        String unknown = str(R.string.unknown);
        // With no type set, the account shows as a normal user.
        assertEquals(Arrays.asList("tester", unknown, unknown, unknown, unknown,
                str(R.string.user_type_normal), unknown, unknown), shown());
    }
}
