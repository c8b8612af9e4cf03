/*
 * Tests RetrieveActivity, the password reset screen. A code sent to a registered phone resets the
 * stored password, compared through the base class's saved(), and logging in with the new password
 * then succeeds. The second test walks the checks in the order the screen applies them: empty
 * phone, phone length, empty password, password length, empty code, wrong code, and finally an
 * unregistered phone on send.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.EditText;


import org.junit.Test;

import backend.BackendServer;

public class RetrieveTest extends AppTestCase {

    /**
     * Fills all three fields and submits, returning the same activity.
     */
    private static RetrieveActivity fill(RetrieveActivity retrieve, String phone, String password, String code) {
        ((EditText) retrieve.findViewById(R.id.retrieve_phone)).setText(phone);
        ((EditText) retrieve.findViewById(R.id.retrieve_password)).setText(password);
        ((EditText) retrieve.findViewById(R.id.retrieve_verificationcode)).setText(code);
        retrieve.findViewById(R.id.retrieve_ok).performClick();
        return retrieve;
    }

    @Test
    public void codeSentToThePhoneResetsThePasswordWhichThenLogsIn() {
        RetrieveActivity retrieve = start(RetrieveActivity.class);
        ((EditText) retrieve.findViewById(R.id.retrieve_phone)).setText(PHONE);
        Button send = retrieve.findViewById(R.id.retrieve_send);
        send.performClick();
        // Sending disables the button and starts a 60-second countdown in its label.
        await(() -> !send.isEnabled());
        assertEquals("发送验证码(60)", send.getText().toString());
        fill(retrieve, PHONE, "654321", BackendServer.lastCode(PHONE));
        awaitToast("密码修改成功");
        // saved() gives the stored form of a password, so equality shows the new one replaced the
        // old.
        assertEquals(saved("654321"), BackendServer.state().getAsJsonArray("teachers")
                .get(0).getAsJsonObject().get("password").getAsString());

        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_password)).setText("654321");
        login.findViewById(R.id.login_l).performClick();
        await(login::isFinishing);
        next(login, MainActivity.class);
    }

    @Test
    public void resetChecksPhonePasswordAndCode() {
        RetrieveActivity retrieve = start(RetrieveActivity.class);
        // Each call fixes one more field, so each toast is the next failing check in turn.
        fill(retrieve, "", "654321", "1");
        awaitToast("手机号码不可为空");
        fill(retrieve, "1380000000", "654321", "1");
        awaitToast("手机号码长度不正确");
        fill(retrieve, PHONE, "", "1");
        awaitToast("密码不可为空");
        fill(retrieve, PHONE, "65432", "1");
        awaitToast("密码长度不能少于6位");
        fill(retrieve, PHONE, "654321", "");
        awaitToast("请填写验证码");
        fill(retrieve, PHONE, "654321", "000000");
        awaitToast("验证码错误");
        ((EditText) retrieve.findViewById(R.id.retrieve_phone)).setText("13900000000");
        retrieve.findViewById(R.id.retrieve_send).performClick();
        // An unregistered phone is rejected at send, and the screen stays open.
        awaitToast("该手机号未注册");
        assertFalse(retrieve.isFinishing());
    }
}
