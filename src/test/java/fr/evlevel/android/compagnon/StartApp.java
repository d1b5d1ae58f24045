package fr.evlevel.android.compagnon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import fr.evlevel.android.standin.Box;

/**
 * The start command (see the README): the host's part only. It starts the stand-in box, points
 * the app at it and opens the launcher on a device that Robolectric plays, starting the screens
 * the app asks for as the system would; then it prints the texts on the screen and writes a
 * picture of it to target/launcher.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Box box = Launcher.box();
        try {
            Activity screen = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
            settle();
            // The screens the app started, on top of one another.
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup().get();
                settle();
            }

            View shown = screen.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                shown = dialog.getWindow().getDecorView();
            }
            System.out.println("Stand-in box " + box.uid + " at " + box.address());
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            for (String text : Launcher.texts(shown)) {
                System.out.println("  " + text);
            }

            Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
            shown.draw(new Canvas(bitmap));
            File out = new File("target/launcher.png");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        } finally {
            box.stop();
        }
    }

    /**
     * Lets the app get its answers from the box and draw them.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
