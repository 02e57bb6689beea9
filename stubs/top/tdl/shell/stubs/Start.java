/*
 * The start: Robolectric is the host here, so this launches MainActivity under it as a phone's
 * launcher would, with the sign-in services stand-in and the device key store in place, lets it
 * settle, and prints what the screen shows (the texts and hints of the visible views, in order),
 * also into target/screen.txt. Run: mvn -q test -Dtest=Start
 */
package top.tdl.shell.stubs;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import top.tdl.shell.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AuthServer.shared();
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        StringBuilder screen = new StringBuilder();
        show(activity.getWindow().getDecorView(), screen);
        Files.write(Paths.get("target", "screen.txt"), screen.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(screen);
    }

    private static void show(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean empty = field.getText().length() == 0;
            screen.append("[输入框] ").append(empty ? "（" + field.getHint() + "）" : field.getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(view instanceof Button ? "[按钮] " : "").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i), screen);
        }
    }
}
