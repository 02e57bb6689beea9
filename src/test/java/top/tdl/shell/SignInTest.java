/*
 * Launches MainActivity and works the sign-in form by clicking its views. It checks the password
 * mode the form opens in, the code mode's hints and input type, and the form's refusal messages.
 * It also checks that both ways of signing in show the suite with the account's first character on
 * the account button.
 */
package top.tdl.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

/** Jobs 1 to 3: the sign-in form, password sign-in and code sign-in. */
public class SignInTest extends ShellCase {
    @Test
    public void opensOnPasswordForm() {
        MainActivity a = launch();
        assertEquals(View.GONE, a.findViewById(R.id.send_code).getVisibility());
        assertEquals("密码", ((EditText) a.findViewById(R.id.field_secret)).getHint().toString());
        assertEquals("", message(a));
    }

    @Test
    public void formModesAndMessages() {
        MainActivity a = launch();
        // An empty account with a filled secret is refused with a fill-in-everything message.
        submit(a, "", "x");
        assertEquals("请填写完整的账号与密码", message(a));

        a.findViewById(R.id.mode_code).performClick();
        EditText account = a.findViewById(R.id.field_account);
        EditText secret = a.findViewById(R.id.field_secret);
        assertEquals(View.VISIBLE, a.findViewById(R.id.send_code).getVisibility());
        assertEquals("手机号或邮箱", account.getHint().toString());
        assertEquals("验证码", secret.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, secret.getInputType());
        account.setText("");
        a.findViewById(R.id.send_code).performClick();
        assertEquals("请先输入手机号或邮箱", message(a));
        // In code mode a plain user name is refused, because only a phone number or an email is
        // taken.
        submit(a, "zhangsan", "123456");
        assertEquals("验证码登录请输入手机号或邮箱", message(a));
    }

    @Test
    public void passwordSignInOpensSuite() {
        MainActivity a = signedIn();
        assertEquals("张", ((Button) a.findViewById(R.id.account_btn)).getText().toString());
        assertEquals("lattice", saved(a).lastProduct);
    }

    @Test
    public void passwordSignInRefusals() {
        MainActivity a = launch();
        submit(a, "zhangsan", "wrong");
        assertEquals("账号或密码不正确", message(a));
        // This account and password are right, but the account is not a CA account, so AuthServer
        // grants no CA session and the app is expected to refuse it.
        submit(a, "wangwu", "Local#2026");
        assertEquals("仅支持 CA 账号登录", message(a));
        assertFalse(suiteShown(a));
    }

    @Test
    public void codeSignInOpensSuite() {
        MainActivity a = launch();
        a.findViewById(R.id.mode_code).performClick();
        ((EditText) a.findViewById(R.id.field_account)).setText("13912345678");
        Button send = a.findViewById(R.id.send_code);
        send.performClick();
        settle(() -> message(a).startsWith("测试验证码："));
        // After a send, the button counts down the 60-second wait and stays disabled meanwhile,
        // matching the minute for which AuthServer refuses a new code.
        assertEquals("60 秒后可重发", send.getText().toString());
        assertFalse(send.isEnabled());

        submit(a, "13912345678", message(a).substring("测试验证码：".length()));
        assertTrue(message(a), suiteShown(a));
        // The button shows the first character of the display name of the account that owns this
        // phone number.
        assertEquals("李", ((Button) a.findViewById(R.id.account_btn)).getText().toString());
    }
}
