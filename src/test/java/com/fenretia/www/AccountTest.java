/*
 * Robolectric tests that drive the account screens through their views against the backend that
 * TestEnv starts: email and phone registration, login, password recovery by email and by phone,
 * settings and logout. Each test types into fields, clicks buttons, and then waits through
 * TestEnv.until for a toast or for the screen to finish. It then checks MyApplication's static
 * isLogin and UID and the account files read back through FileUtils. When one screen starts
 * another, the next one is built by hand from the Intent the first one recorded, and results are
 * fed back with receiveResult.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenretia.www.activity.AboutFenretiaActivity;
import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.FenretiaRegisterActivity;
import com.fenretia.www.activity.FenretiaSettingActivity;
import com.fenretia.www.activity.FindPasswordActivity;
import com.fenretia.www.activity.UserDetailActivity;
import com.fenretia.www.fragment.FenretiaMyFragment;
import com.fenretia.www.utils.FileUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Register, log in, find password, settings and log out, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The backend must be up before any screen sends a request; later calls to TestEnv.backend()
     * are used to read its outbox.
     */
    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    @Before
    public void loggedOut() {
        // These statics outlive each test, so every test starts logged out with an empty UID.
        MyApplication.isLogin = false;
        MyApplication.UID = "";
    }

    /**
     * The cast to TextView lets any EditText be filled; an id missing from the layout ends in a
     * NullPointerException.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // performClick runs the click listener at once, so a toast raised by local validation can
        // be read on the very next line without waiting.
        a.findViewById(id).performClick();
    }

    static String toast() {
        // This is null when no toast has been shown since the last ShadowToast.reset.
        return ShadowToast.getTextOfLatestToast();
    }

    static void untilToast(final String text) {
        // The match is exact, and text must not be null because equals is called on it.
        TestEnv.until(() -> text.equals(toast()));
    }

    static String file(String name) {
        // Reads an app file by name; after logout each of these files is expected to read as the
        // empty string.
        return FileUtils.readFile(RuntimeEnvironment.getApplication(), name);
    }

    /** Logs in through the login screen; returns the screen after the stand-in answered. */
    static FenretiaLoginActivity login(String name, String password) {
        // setup() runs create, start and resume, so the fields exist before typing.
        final FenretiaLoginActivity a = Robolectric.buildActivity(FenretiaLoginActivity.class).setup().get();
        type(a, R.id.activity_login_username, name);
        type(a, R.id.activity_login_password, password);
        // Clearing first stops a toast left over from an earlier step from ending the wait below.
        ShadowToast.reset();
        click(a, R.id.activity_login_button);
        // The wait ends on either outcome: success finishes the screen, while a refusal leaves it
        // open with a toast, and callers tell the two apart with isFinishing.
        TestEnv.until(() -> a.isFinishing() || toast() != null);
        return a;
    }

    /** The 我的 tab, hosted as MainActivity hosts it. */
    static ActivityController<FragmentActivity> myTab() {
        // A bare FragmentActivity is enough to host the fragment in android.R.id.content.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FenretiaMyFragment.newInstance()).commit();
        // Running the commit now makes the fragment's views findable as soon as this returns.
        c.get().getSupportFragmentManager().executePendingTransactions();
        return c;
    }

    /** Reads the code the stand-in "sent" to phone, once the screen holds its MD5. */
    static String smsCode(String phone, Object screen) {
        // The private authCode field is read by reflection; once it is non-null the reply has come
        // back, so the outbox already holds the message.
        TestEnv.until(() -> ReflectionHelpers.getField(screen, "authCode") != null);
        // Each outbox entry is {recipient, body}, and the newest one must have gone to phone.
        String[] last = TestEnv.backend().outbox.get(TestEnv.backend().outbox.size() - 1);
        assertEquals(phone, last[0]);
        // The first run of six digits in the body is taken as the code.
        Matcher m = Pattern.compile("\\d{6}").matcher(last[1]);
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void registerByEmail() {
        FenretiaLoginActivity login = Robolectric.buildActivity(FenretiaLoginActivity.class).setup().get();
        click(login, R.id.home_bar_right_tv);
        // The login screen starts registration for a result, and this recorded Intent is used both
        // to build the register screen and later to deliver the result back.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        final FenretiaRegisterActivity r = Robolectric.buildActivity(FenretiaRegisterActivity.class, intent).setup().get();
        click(r, R.id.register_email);
        assertEquals(View.VISIBLE, r.findViewById(R.id.fenretia_register_email).getVisibility());

        // Empty fields are refused first and a password mismatch second, both locally, which is
        // why these toasts need no wait; only the third attempt reaches the backend.
        click(r, R.id.activity_register_button);
        assertEquals("信息填写不完整!", toast());
        type(r, R.id.activity_register_email, "lily@example.com");
        type(r, R.id.activity_register_password, "abc123");
        type(r, R.id.activity_register_password_again, "abc124");
        click(r, R.id.activity_register_button);
        assertEquals("两次密码不一致!", toast());
        type(r, R.id.activity_register_password_again, "abc123");
        click(r, R.id.activity_register_button);
        untilToast("该邮箱已被注册");

        type(r, R.id.activity_register_email, "new@example.com");
        click(r, R.id.activity_register_button);
        // On success the screen finishes with RESULT_OK, the user is logged in, and the email,
        // password and user record are written to files.
        TestEnv.until(r::isFinishing);
        assertEquals("注册成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertTrue(MyApplication.isLogin);
        assertFalse(MyApplication.UID.isEmpty());
        assertEquals("new@example.com", file("email"));
        assertEquals("abc123", file("password"));
        assertTrue(file("userBase").contains("new@example.com"));

        // Passing RESULT_OK back to the login screen makes it finish too.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerByPhone() throws Exception {
        final FenretiaRegisterActivity r = Robolectric.buildActivity(FenretiaRegisterActivity.class).setup().get();
        // Five digits fail the local phone format check, so no code is requested.
        type(r, R.id.activity_register_phone, "12345");
        click(r, R.id.get_auth_btn);
        assertEquals("号码格式不正确", toast());

        type(r, R.id.activity_register_phone, "17700000001");
        click(r, R.id.get_auth_btn);
        String code = smsCode("17700000001", r);
        // A seven-digit entry can never match the six-digit code that was sent, so it is refused
        // locally with no wait.
        type(r, R.id.activity_register_auth, "1234567");
        type(r, R.id.activity_register_password_type, "pass12");
        click(r, R.id.activity_register_button);
        assertEquals("验证码不正确", toast());

        type(r, R.id.activity_register_auth, code);
        click(r, R.id.activity_register_button);
        TestEnv.until(r::isFinishing);
        assertEquals("注册成功", toast());
        // Only the attempt with the right code sends the phone registration request.
        assertEquals(1, TestEnv.sent("user/register_by_phone", "data[phone]"));
        assertTrue(MyApplication.isLogin);
        // The phone number is saved in the same "email" file that email accounts use.
        assertEquals("17700000001", file("email"));
        assertEquals("pass12", file("password"));
    }

    @Test
    public void loginFromProfileGate() throws Exception {
        ActivityController<FragmentActivity> tab = myTab();
        FragmentActivity host = tab.get();
        // While logged out, tapping the information row starts login for a result.
        host.findViewById(R.id.fenretia_my_information_tv).performClick();
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(FenretiaLoginActivity.class.getName(), intent.getComponent().getClassName());

        final FenretiaLoginActivity a = Robolectric.buildActivity(FenretiaLoginActivity.class, intent).setup().get();
        // An empty username is refused before the password is checked, and both checks are local;
        // a wrong password, in contrast, is refused by the backend reply.
        click(a, R.id.activity_login_button);
        assertEquals("用户名不能为空!", toast());
        type(a, R.id.activity_login_username, "lily@example.com");
        click(a, R.id.activity_login_button);
        assertEquals("密码不能为空!", toast());
        type(a, R.id.activity_login_password, "wrong1");
        click(a, R.id.activity_login_button);
        untilToast("用户名或密码错误");
        assertFalse(MyApplication.isLogin);

        type(a, R.id.activity_login_password, "lily123");
        click(a, R.id.activity_login_button);
        TestEnv.until(a::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals(1, TestEnv.sent("user/login", "data[password]"));
        assertEquals("1", MyApplication.UID);
        assertEquals("lily@example.com", file("email"));

        // After a result comes back, the tab starts UserDetailActivity even with RESULT_CANCELED,
        // because the user is now logged in.
        shadowOf(host).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(UserDetailActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming reruns the tab's resume path, so it redraws with the logged-in
        // user's name and hides the login entry.
        tab.pause().resume();
        assertTrue(TestEnv.texts(host.getWindow().getDecorView()).contains("李莉"));
        assertEquals(View.GONE, host.findViewById(R.id.fenretia_my_login).getVisibility());
    }

    @Test
    public void savedAccountLogsInAtStart() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Saving credentials and calling onCreate again acts as a cold start with a saved account;
        // 13800138000 maps to UID 2.
        FileUtils.saveToFile(app, "email", "13800138000");
        FileUtils.saveToFile(app, "password", "zhang123");
        app.onCreate();
        TestEnv.until(() -> "2".equals(MyApplication.UID));
        assertTrue(MyApplication.isLogin);
        assertTrue(file("userBase").contains("张伟"));

        // A wrong saved password makes the start-up login fail and leaves isLogin false.
        FileUtils.saveToFile(app, "password", "wrong1");
        app.onCreate();
        TestEnv.until(() -> !MyApplication.isLogin);

        FileUtils.saveToFile(app, "password", "zhang123");
        // Run inside TestEnv.unreachable, even the correct saved password must end logged out.
        TestEnv.unreachable(() -> {
            app.onCreate();
            TestEnv.until(() -> !MyApplication.isLogin);
        });
    }

    @Test
    public void findPasswordByEmail() {
        final FindPasswordActivity f = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        // The checks run in order: empty account, then a malformed one (both local), then an
        // unregistered email refused by the backend.
        click(f, R.id.find_passwd_next);
        assertEquals("账号不能为空!", toast());
        type(f, R.id.find_passwd_username, "abc");
        click(f, R.id.find_passwd_next);
        assertEquals("账号不合法", toast());
        type(f, R.id.find_passwd_username, "nobody@example.com");
        click(f, R.id.find_passwd_next);
        untilToast("该邮箱未注册");

        type(f, R.id.find_passwd_username, "wang@example.com");
        click(f, R.id.find_passwd_next);
        TestEnv.until(() -> f.findViewById(R.id.find_passwd_remind).getVisibility() == View.VISIBLE);
        assertEquals("已向您的邮箱wang@example.com发送了找回密码邮件,请登录邮箱并重置密码.",
                ((TextView) f.findViewById(R.id.find_passwd_remind)).getText().toString());
        // The newest outbox entry is the reset mail; its first eight-digit run is used as the
        // password in the login that follows.
        String[] mail = TestEnv.backend().outbox.get(TestEnv.backend().outbox.size() - 1);
        assertEquals("wang@example.com", mail[0]);
        Matcher m = Pattern.compile("\\d{8}").matcher(mail[1]);
        assertTrue(m.find());
        assertTrue(login("wang@example.com", m.group()).isFinishing());
    }

    @Test
    public void findPasswordByPhone() {
        final FindPasswordActivity f = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        // A phone account moves the screen to the phone step with the number filled in; the test
        // then types a different number before asking for the code.
        type(f, R.id.find_passwd_username, "13800138000");
        click(f, R.id.find_passwd_next);
        assertEquals("13800138000", ((TextView) f.findViewById(R.id.find_passwd_phone)).getText().toString());
        type(f, R.id.find_passwd_phone, "15912345678");
        click(f, R.id.find_passwd_get_auth);
        String code = smsCode("15912345678", f);
        type(f, R.id.find_passwd_auth, "1234567");
        // A wrong code is refused locally with an immediate toast, and the right code reveals the
        // new-password fields.
        click(f, R.id.find_passwd_next);
        assertEquals("验证码错误", toast());
        type(f, R.id.find_passwd_auth, code);
        click(f, R.id.find_passwd_next);
        assertEquals(View.VISIBLE, f.findViewById(R.id.find_passwd_new_passwd_layout).getVisibility());

        type(f, R.id.find_passwd_new_passwd, "chen456");
        type(f, R.id.find_passwd_verify_new_password, "chen457");
        click(f, R.id.find_passwd_next);
        assertEquals("两次密码不一致", toast());
        type(f, R.id.find_passwd_verify_new_password, "chen456");
        click(f, R.id.find_passwd_next);
        TestEnv.until(f::isFinishing);
        assertEquals("修改成功,请登录!", toast());

        // After the change the old password chen123 is refused, and the new one logs in as UID 4.
        assertFalse(login("15912345678", "chen123").isFinishing());
        assertEquals("用户名或密码错误", toast());
        assertTrue(login("15912345678", "chen456").isFinishing());
        assertEquals("4", MyApplication.UID);
    }

    @Test
    public void settingsAboutAndLogout() {
        // Logging in first makes the tab show the user's name as soon as it is built.
        assertTrue(login("lily@example.com", "lily123").isFinishing());
        ActivityController<FragmentActivity> tab = myTab();
        FragmentActivity host = tab.get();
        assertTrue(TestEnv.texts(host.getWindow().getDecorView()).contains("李莉"));
        host.findViewById(R.id.fenretia_my_setting_tv).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        FenretiaSettingActivity s = Robolectric.buildActivity(FenretiaSettingActivity.class, intent).setup().get();

        click(s, R.id.activity_fenretia_setting_about);
        Intent about = shadowOf(s).getNextStartedActivity();
        AboutFenretiaActivity a = Robolectric.buildActivity(AboutFenretiaActivity.class, about).setup().get();
        // The about screen loads a page bundled in the app's assets.
        assertEquals("file:///android_asset/html/about.html",
                shadowOf((WebView) a.findViewById(R.id.activity_about_webview)).getLastLoadedUrl());

        // Logout finishes the settings screen, clears the static login state and empties all four
        // account files; their joined text being empty shows that each one is.
        click(s, R.id.activity_fenretia_setting_logout);
        assertTrue(s.isFinishing());
        assertFalse(MyApplication.isLogin);
        assertEquals("", MyApplication.UID);
        assertEquals("", file("email") + file("password") + file("userBase") + file("userScore"));
        tab.pause().resume();
        assertEquals(View.VISIBLE, host.findViewById(R.id.fenretia_my_login).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.fenretia_my_username).getVisibility());

        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // With the files emptied, a fresh app start has no account to log in with.
        assertFalse(MyApplication.isLogin);
    }
}
