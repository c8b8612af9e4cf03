/*
 * Covers the login screen. The right phone and password open main, store the phone and the saved
 * form of the password, and produce a log line from the push tag callback. Empty fields, a wrong
 * password and a failed call are each refused with a toast, and no session is created.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    private LoginActivity typeAndLogin(String phone, String password) {
        // Each call starts a fresh login screen, so the cases share no typed input.
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_l).performClick();
        return login;
    }

    @Test
    public void rightPasswordOpensMainSavesCredentialsAndSetsPushTag() {
        LoginActivity login = typeAndLogin(PHONE, PASSWORD);
        await(login::isFinishing);
        next(login, MainActivity.class);
        assertEquals("王老师", SessionManager.getInstance().getSchoolInfo().school.name);
        assertEquals(PHONE, AppUtils.getPreference(app(), "teacherPhone", ""));
        // The password is stored in the same saved form that LaunchTest and ClassListTest write
        // before starting.
        assertEquals(saved(PASSWORD), AppUtils.getPreference(app(), "loginPassword", ""));
        // The log line records the push callback, with the phone number as its tag.
        await(() -> logFile().contains("LoginActivity: JPushrBReceiver tagAliasCallback arg0: 0 arg1: null arg2: [" + PHONE + "]"));
    }

    @Test
    public void emptyFieldsWrongPasswordAndFailedCallAreRefused() {
        typeAndLogin("", PASSWORD);
        awaitToast("手机号码不可为空");
        typeAndLogin(PHONE, "");
        awaitToast("密码不可为空");
        LoginActivity login = typeAndLogin(PHONE, "654321");
        awaitToast("密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        // A wrong password leaves no session, and no screen is started.
        assertNull(SessionManager.getInstance().getSchoolInfo());
        offline(() -> {
            typeAndLogin(PHONE, PASSWORD);
            awaitToast("网络不给力");
        });
    }
}
