package com.ixretec.android.nvlisten.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that shows an image fetched from a URL.
 */
public class InternetImageView extends ImageView {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The address asked for last; a fetch that ends after another call sets nothing, so a
    // recycled list row does not get the cover of the item it showed before.
    private String mUrl;

    public InternetImageView(Context context) {
        super(context);
    }

    public InternetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InternetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An empty or null address clears the image. Otherwise the image is fetched on a
     * background thread and set on the UI thread; a failed fetch keeps the current image.
     */
    public void setImageURL(final String url) {
        mUrl = url;
        if (TextUtils.isEmpty(url)) {
            setImageDrawable(null);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
