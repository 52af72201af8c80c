/*
 * Launches the app under Robolectric, with native graphics, for a look at its first screen. It
 * starts LabelService, then takes InitialLogoActivity through its full lifecycle. It then chooses
 * the latest AlertDialog's window if that dialog is showing, else the activity's window.
 * printTexts walks that view tree and prints the texts it finds. The same view is then measured,
 * laid out, drawn into a bitmap and written as a PNG. The service is stopped in a finally block,
 * so its port is freed even when drawing or writing fails.
 */
package com.TelbeVel.SecurityActivity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import labelservice.LabelService;

/**
 * The start: Robolectric hosts the app as a device would. It starts the label service replacement,
 * launches the launcher activity, prints what the screen in front shows and saves it as
 * target/start.png. Run with the README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // 18765 is the same number as LabelService.PORT, the port the app's calls are expected on.
        LabelService service = LabelService.start(18765);
        try {
            InitialLogoActivity activity = Robolectric.buildActivity(InitialLogoActivity.class).setup().get();
            // getLatestAlertDialog gives the last AlertDialog created, even one already dismissed,
            // which is why isShowing is checked next.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            System.out.println("== " + (dialog != null ? "dialog: " : "screen: ") + activity.getClass().getSimpleName());
            printTexts(screen);
            // Width is fixed at 720 px, and the height is left unspecified, so the view takes the
            // full height of its content rather than a screen's height.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Layout must follow measure so that getWidth and getHeight are set.
            // Bitmap.createBitmap throws on a width or height of 0.
            screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream fails if target
            // does not exist there.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/start.png");
        } finally {
            service.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown also needs every ancestor to be visible, so text inside hidden containers is
        // skipped, and empty texts are skipped too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited in index order, depth first, so texts print in the order of the
        // view tree.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
