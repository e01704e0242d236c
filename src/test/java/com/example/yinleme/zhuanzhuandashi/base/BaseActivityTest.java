/*
 * Robolectric tests that drive two screens: UnZipListActivity is used to check the hint dialog's
 * text, buttons and closing, and OpenVipActivity to check EventBus registration across its life.
 * The first test opens three hint dialogs in turn on one screen, reading each back through
 * ShadowDialog right after it is shown. The second follows a subscribing screen from setup,
 * through an "exit" event, to destroy.
 */
package com.example.yinleme.zhuanzhuandashi.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.UnZipListActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unnamed.MainEvent;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void hintDialogShowsHtmlAndButtonsCallListeners() {
        File dir = new File(App.APP_UNZIP_PATH + "doc");
        // The folder is made before the screen starts so that the "path" extra names a directory
        // that exists during setup.
        dir.mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnZipListActivity.class).putExtra("path", dir.getAbsolutePath());
        // setup() takes the screen through create, start and resume, so the dialog calls below act
        // on a fully started screen.
        UnZipListActivity screen = Robolectric.buildActivity(UnZipListActivity.class, intent).setup().get();
        // A screen without @Subscribe methods is not registered (register would throw).
        assertFalse(EventBus.getDefault().isRegistered(screen));

        // One recorder is shared by all three dialogs, so the "okcancel" check later also proves
        // the second dialog's cancel ran after the first dialog's confirm.
        StringBuilder calls = new StringBuilder();
        // The "<br />" in the message must show as a line break in the dialog text, as the next
        // assertion checks.
        screen.showHintDialog("第一行<br />第二行", v -> calls.append("ok"), v -> calls.append("cancel"));
        // getLatestDialog returns the dialog shown most recently, so it is read right after each
        // showHintDialog call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("第一行\n第二行", ((TextView) dialog.findViewById(R.id.dialog_hint_text)).getText().toString());
        dialog.findViewById(R.id.dialog_hint_ok).performClick();
        assertEquals("ok", calls.toString());
        // Confirm both runs its listener and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // A null confirm listener with a non-null cancel listener still shows the cancel button;
        // pressing it must reach only the cancel listener.
        screen.showHintDialog("提示", null, v -> calls.append("cancel"));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_hint_cancel).performClick();
        assertEquals("okcancel", calls.toString());

        // Without a second listener the notice has only its confirm button.
        screen.showHintDialog("提示", null, null);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_hint_cancel).getVisibility());
        dialog.findViewById(R.id.dialog_hint_ok).performClick();
        // Confirm still closes the dialog when no listener is given.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void subscriberScreenGetsEventsWhileAliveAndIsUnregisteredAfterDestroy() {
        // The screen must already be registered by the time setup() returns.
        ActivityController<OpenVipActivity> controller = Robolectric.buildActivity(OpenVipActivity.class).setup();
        OpenVipActivity screen = controller.get();
        assertTrue(EventBus.getDefault().isRegistered(screen));
        // The check runs straight after post, so the "exit" event has to be handled, and the
        // screen made to finish, before post returns.
        EventBus.getDefault().post(new MainEvent("exit"));
        assertTrue(screen.isFinishing());
        // destroy() runs pause, stop and destroy, after which the bus must no longer hold the
        // screen.
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(screen));
    }
}
