/*
 * Drives the home screen under Robolectric with native graphics, so views really draw. The first
 * test starts the replacement server and builds MainActivity. It then drains the main looper,
 * walks the window's view tree for the texts on show, prints them and renders the window into a
 * PNG before checking the list size. The second test clicks list rows by position and checks the
 * screens they launch, then delivers a result back. Both tests find rows through
 * MainActivity.TOOLS, so any change to that array's length moves every position they use.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.yinleme.qntpys.R;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.AllFileActivity;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.BindPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (mvn -B test -Dtest=StartAppTest): runs the app with the replacement server on
 * this machine, launches MainActivity, prints the texts on the screen and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startShowsTheHomeList() throws Exception {
        // Started before the activity is built, so the server is already listening when the screen
        // comes up.
        ReplacementServer.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the setup posted to the main looper, so the texts and the list
        // count read below come from the settled screen rather than its first state.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Screen texts: " + String.join(" | ", texts));
        // createBitmap rejects a zero width or height, so this relies on setup having measured and
        // laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // The relative path resolves against the working directory, and mkdirs creates target/
        // when it does not yet exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());

        assertTrue(texts.contains("文档阅读 · 文件列表"));
        assertTrue(texts.contains("文件库"));
        ListView list = a.findViewById(R.id.activity_main_list);
        // The list holds two rows for each tool plus six more; with 5 tools the count must be
        // 5*2+6 = 16.
        assertEquals(MainActivity.TOOLS.length * 2 + 6, list.getCount());
    }

    /**
     * Depth-first walk in child order. isShown is false when the view or any ancestor is not
     * VISIBLE, so a hidden subtree is skipped whole. Empty TextViews are left out, so a blank
     * label never shows up in the joined output.
     */
    private static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void entriesStartTheirScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.activity_main_list);
        ShadowActivity shadow = shadowOf(a);
        // With 5 tools the row index is 5*2-3 = 7.
        int merge = MainActivity.TOOLS.length * 2 - 3;   // "PDF合并 · 全部文件"
        // A null view is allowed here: performItemClick still calls the list's item click listener
        // with this position.
        list.performItemClick(null, merge, 0);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(AllFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pdfmerge", next.getStringExtra("type"));
        // Both extras default to false here, so the check fails if either one is missing, not only
        // if it is false.
        assertTrue(next.getBooleanExtra("isMerge", false) && next.getBooleanExtra("isFrish", false));

        // The second-to-last row; with a count of 16 it is position 14.
        int bind = list.getCount() - 2;
        list.performItemClick(null, bind, 0);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(BindPhoneActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult hands the result to the activity with the request code the launch used.
        // The row's text is then read straight from the adapter, so no relayout is needed for the
        // check.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("phone", "13800000000"));
        assertEquals("绑定手机 (13800000000)", list.getAdapter().getItem(bind));
    }
}
