package jp.miletra.ugokasutonaru;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher icon does: -Dlaunch=MainActivity (the default) or SetActivity.
 * Prints what the screen shows and writes target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Start {
    @Test
    public void launch() throws Exception {
        Android.addTiltSensors();
        Android.service();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if ("SetActivity".equals(System.getProperty("launch"))) {
            Robolectric.buildActivity(SetActivity.class, intent.setClass(Android.app(), SetActivity.class)).setup();
            intent = shadowOf(Android.app()).getNextStartedActivity();
        } else {
            intent.setClass(Android.app(), MainActivity.class);
        }
        MainActivity screen = Android.launch(intent).get();

        View root = screen.getWindow().getDecorView();
        print(screen.findViewById(android.R.id.content));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        String state = view.isEnabled() ? "" : "(disabled) ";
        if (view instanceof CompoundButton) {
            System.out.println(state + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(state + ((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            System.out.println(state + "bar " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax());
        } else {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
