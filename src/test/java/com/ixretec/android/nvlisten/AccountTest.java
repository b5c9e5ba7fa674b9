package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixretec.android.nvlisten.module.FileInfo;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.User;
import com.ixretec.android.nvlisten.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J22's account calls: User.info, User.edit and Listen.recommendFile against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /** The texts of each row the list's adapter shows, joined by spaces. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(String.join(" ", texts(adapter.getView(i, null, list))));
        }
        return out;
    }

    @Test
    public void infoEditAndRecommendedProgrammes() {
        UserInfo me = login("tester", "123456");
        User user = user();
        assertEquals("0", await(l -> user.info(app(), l))[0]);
        assertEquals("tester", user.getUserInfo().getUsername());
        assertEquals("tester@example.com", user.getUserInfo().getEmail());
        assertEquals("10001", user.getUserInfo().getQqnum());

        // the current password goes as rawpwd, the new one as newpwd
        me.setNewPassword("abcdef");
        me.setEmail("new@example.com");
        assertEquals("0", await(l -> user.edit(app(), me, l))[0]);
        assertEquals("abcdef", server.user("tester").get("password"));
        assertEquals("new@example.com", server.user("tester").get("email"));
        // a wrong current password is refused and changes nothing
        me.setPassword("wrong");
        me.setNewPassword("zzzzzz");
        assertEquals("原密码错误。", await(l -> user.edit(app(), me, l))[1]);
        assertEquals("abcdef", server.user("tester").get("password"));
        // no user: the user_edit listener itself is told
        assertEquals("用户信息为空，无法编辑用户信息。", await(l -> user.edit(app(), null, l))[1]);

        Listen listen = new Listen(app(), 0);
        assertEquals("0", await(l -> listen.recommendFile(app(), Listen.RecommendType.HOT, 1, 3, l))[0]);
        List<String> names = new ArrayList<String>();
        for (FileInfo f : listen.getFileList()) {
            names.add(f.getName());
        }
        assertEquals(3, names.size());
        assertEquals("月亮船 第3夜", names.get(0));
        assertEquals("3", listen.getPageInfo().get("page_size"));
    }
}
