package top.tdl.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

public class SignInTest extends ShellCase {
    @Test
    public void opensOnPasswordForm() {
        MainActivity a = launch();
        assertEquals(View.GONE, a.findViewById(R.id.send_code).getVisibility());
        assertEquals("密码", ((EditText) a.findViewById(R.id.field_secret)).getHint().toString());
        assertEquals("", message(a));
    }

    @Test
    public void passwordSignInOpensSuite() {
        MainActivity a = launch();
        submit(a, "zhangsan", "Lattice#2026");
        assertTrue(message(a), suiteShown(a));
        assertEquals("张", ((Button) a.findViewById(R.id.account_btn)).getText().toString());
    }
}
