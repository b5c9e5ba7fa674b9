package com.ixretec.android.nvlisten;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command (not part of the test run): the app as on a fresh install, from
 * LauncherActivity through the first-run screen's OK button to the home screen, against the API
 * stand-in; prints the texts on screen and writes target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Activity first = startNext(launcher);
        first.findViewById(R.id.first_button_ok).performClick();
        final Activity main = startNext(first);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LinearLayout categories = (LinearLayout) main.findViewById(R.id.main_category);
                ListView albums = (ListView) main.findViewById(R.id.recommend_list);
                return categories.getChildCount() > 0 && albums.getAdapter() != null
                        && albums.getAdapter().getCount() > 0;
            }
        });
        View screen = main.getWindow().getDecorView();
        // a second more for the covers, which load on their own threads
        final long covers = System.currentTimeMillis() + 1000;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > covers;
            }
        });
        for (String text : texts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start-screenshot.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start-screenshot.png");
    }
}
