/*
 * Exercises the app shell's first screens under Robolectric: splash routing, login, two-step
 * password recovery, password change and About. State passes between steps only through the
 * "SFDoc" preferences and the test server. A login stores guid and exptime, the splash routes on
 * them, and a changed password is proved by logging in with it.
 */
package cn.lanroren.doc.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.Screens;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.web.WebViewAty;
import cn.lanroren.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-5 of the app's shell: start routing, log in, password recovery and change, About. */
@RunWith(RobolectricTestRunner.class)
public class SysJobsTest extends Screens {
    /**
     * An account known to the test server. MOBILE is the same account's phone number, which
     * recovery and login both accept.
     */
    static final String USER = "wangyi", PASSWORD = "abc123", MOBILE = "13800000001";

    /**
     * The preference store that holds guid and exptime after a login; the splash and About screens
     * both depend on it.
     */
    private final ShareUtil share = new ShareUtil(RuntimeEnvironment.getApplication(), "SFDoc");

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Logs in through the login screen; returns the screen it opens next. */
    static String logIn(String user, String password) {
        LoginAty login = open(LoginAty.class, null);
        type(login, R.id.etUserName, user);
        type(login, R.id.etPWD, password);
        click(login, R.id.btnlogin);
        // A refused login starts no screen, so this helper expects credentials that succeed.
        return nextStarted(login).getComponent().getClassName();
    }

    private static String routeFromSplash() {
        LoadingAty splash = open(LoadingAty.class, null);
        String next = nextStarted(splash).getComponent().getClassName();
        // The splash must finish itself, so it never stays beneath the screen it routes to.
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void startRoutesByTheSavedSession() {
        // With no guid the route is login. With a guid and an exptime one minute ahead it is the
        // main screen. With an exptime 1 ms past it is login again, although the guid is still
        // stored.
        assertEquals(LoginAty.class.getName(), routeFromSplash());
        share.setStringValue("guid", "G1");
        share.setLongValue("exptime", System.currentTimeMillis() + 60000);
        assertEquals(MainAty.class.getName(), routeFromSplash());
        share.setLongValue("exptime", System.currentTimeMillis() - 1);
        assertEquals(LoginAty.class.getName(), routeFromSplash());
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordAndStoresTheSession() {
        LoginAty login = open(LoginAty.class, null);
        // With both fields empty, the username check fires first.
        assertEquals(text(R.string.Empty_Username), toastAfter(() -> click(login, R.id.btnlogin)));
        type(login, R.id.etUserName, USER);
        type(login, R.id.etPWD, PASSWORD + "x");
        assertEquals("用户名或密码错误", toastAfter(() -> click(login, R.id.btnlogin)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", share.getStringValue("guid", ""));

        assertEquals(MainAty.class.getName(), logIn(USER, PASSWORD));
        assertTrue(share.getStringValue("guid", "").length() > 0);
        assertTrue(share.getLongValue("exptime", 0) > System.currentTimeMillis());
        open(MainAty.class, null);
    }

    @Test
    public void recoverPasswordWithTheTextedCode() throws Exception {
        FindPwd1Aty one = open(FindPwd1Aty.class, null);
        // Seven digits fail the phone number check before any code is requested.
        type(one, R.id.etMobile, "1380000");
        assertEquals(text(R.string.Message_Mobile), toastAfter(() -> click(one, R.id.btnYZM)));
        type(one, R.id.etMobile, MOBILE);
        click(one, R.id.btnYZM);
        FindPwd2Aty two = open(FindPwd2Aty.class, nextStarted(one));
        // Appending 9 gives a code that differs from the one last sent to MOBILE.
        type(two, R.id.etYZM, StandInServer.lastCode(MOBILE) + "9");
        type(two, R.id.etPassword1, "new1");
        type(two, R.id.etPassword2, "new1");
        // The length check on the new password, then the match check, both run before the wrong
        // code is reported.
        assertEquals(text(R.string.Passwordtip1), toastAfter(() -> click(two, R.id.btnQD)));
        type(two, R.id.etPassword1, "newpass1");
        assertEquals(text(R.string.Message_Password), toastAfter(() -> click(two, R.id.btnQD)));
        type(two, R.id.etPassword2, "newpass1");
        assertEquals("验证码错误", toastAfter(() -> click(two, R.id.btnQD)));
        type(two, R.id.etYZM, StandInServer.lastCode(MOBILE));
        // The accepted password contains '&' and '='. Logging in with it by phone number shows it
        // reached the server intact.
        type(two, R.id.etPassword1, "new&pass=1");
        type(two, R.id.etPassword2, "new&pass=1");
        click(two, R.id.btnQD);
        assertEquals(LoginAty.class.getName(), nextStarted(two).getComponent().getClassName());
        assertEquals(MainAty.class.getName(), logIn(MOBILE, "new&pass=1"));
    }

    @Test
    public void changePasswordChecksTheFieldsThenTheNewOneLogsIn() {
        logIn(USER, PASSWORD);
        ChangePwdAty change = open(ChangePwdAty.class, null);
        TextView message = change.findViewById(R.id.txtMSG);
        // Each row is the old, new and confirmation input plus the name of the string expected in
        // the inline message. The cases are all empty, only the old one, mismatched new ones, and
        // a matching pair that is too short.
        String[][] steps = {{"", "", "", "Passwordtip3"}, {PASSWORD, "", "", "Passwordtip4"},
                {PASSWORD, "abcdef1", "abcdef2", "Passwordtip2"}, {PASSWORD, "abc", "abc", "Passwordtip1"}};
        for (String[] step : steps) {
            type(change, R.id.edtoldpassword, step[0]);
            type(change, R.id.edtnewpassword, step[1]);
            type(change, R.id.edtsurenewpassword, step[2]);
            click(change, R.id.btnOK);
            assertEquals(View.VISIBLE, change.findViewById(R.id.lineMSG).getVisibility());
            // The resource name is turned into an id at run time, so the table can hold plain
            // names.
            assertEquals(text(change.getResources().getIdentifier(step[3], "string", change.getPackageName())), message.getText().toString());
        }
        type(change, R.id.edtoldpassword, PASSWORD + "x");
        type(change, R.id.edtnewpassword, "abc&de=1");
        type(change, R.id.edtsurenewpassword, "abc&de=1");
        // A wrong old password gets the Save_Error text, then a colon, then the server's message.
        assertTrue(toastAfter(() -> click(change, R.id.btnOK)).startsWith(text(R.string.Save_Error) + ":"));
        type(change, R.id.edtoldpassword, PASSWORD);
        assertEquals(text(R.string.Save_Success), toastAfter(() -> click(change, R.id.btnOK)));
        assertTrue(change.isFinishing());
        assertEquals(MainAty.class.getName(), logIn(USER, "abc&de=1"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() {
        share.setStringValue("guid", "G1");
        AboutAty about = open(AboutAty.class, null);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        click(about, R.id.txtAgreement);
        Intent page = nextStarted(about);
        // The agreement URL is the webroot system property plus a fixed path carrying the stored
        // guid G1.
        String url = System.getProperty("cn.lanroren.webroot") + "MT/reg.html?guid=G1&css=phone";
        assertEquals(url, page.getStringExtra("url"));
        WebViewAty web = open(WebViewAty.class, page);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webMain)).getLastLoadedUrl());
    }
}
