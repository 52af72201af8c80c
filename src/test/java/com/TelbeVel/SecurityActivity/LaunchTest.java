/*
 * Builds the start-up activity through its full lifecycle and checks the first dialog it shows:
 * its title, the start of its message and the texts of its positive and neutral buttons. The
 * strings are compared exactly, so a change of wording in the resources fails this test.
 */
package com.TelbeVel.SecurityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app launched as the start launches it: the first screen is the consent dialog. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsConsentDialog() {
        // setup runs create, start, postCreate, resume and visible, so a dialog shown during any
        // of those steps is the latest one.
        Robolectric.buildActivity(InitialLogoActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("服务协议与隐私权政策", shadowOf(dialog).getTitle().toString());
        String text = ((TextView) dialog.findViewById(R.id.lblmsg)).getText().toString();
        assertTrue(text.startsWith("请你审慎阅读并充分理解《服务协议》与《隐私权政策》"));
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("暂不使用", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

}
