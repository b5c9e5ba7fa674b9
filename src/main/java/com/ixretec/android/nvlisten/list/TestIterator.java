/*
 * Resolves entries whose song value is already a full URI string and reports it parsed, or no
 * address when it is empty. update does nothing.
 */
package com.ixretec.android.nvlisten.list;

import android.net.Uri;

public class TestIterator extends AbsIterator {

    public TestIterator() {
        type = DataItem.Type.LOCAL;
    }

    @Override
    public void get(DataItem data, AbsList.Callback callback) {
        if (data == null) {
            feedback(callback, data, null);
            return;
        }
        String address = data.getSong();
        if (address != null && !address.equals("")) {
            // Unlike LocalIterator, the song text is parsed as a URI, not made into a file path.
            feedback(callback, data, Uri.parse(address));
            return;
        }
        feedback(callback, data, null);
    }

    @Override
    public void update(DataItem data, String username, String uid, String accessToken) {

    }
}
