/*
 * Robolectric tests of registration. The flow runs through ChooseSchoolActivity (a name plus a
 * school from a dialog list), RegisterActivity (the phone) and VerificationCodeActivity (a code
 * with a 60-second resend countdown). It then goes to SetPasswordActivity and back to
 * LoginActivity, which logs the new teacher in. Results are checked in BackendServer's state and
 * against the last code it sent to each phone. The second test triggers each screen's validation
 * toast with bad input. The third test adds forty schools so the picker list scrolls, and checks
 * that recycled rows do not carry a stale checked mark.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.view.ChooseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

public class RegisterTest extends AppTestCase {
    /**
     * A phone no teacher has. PHONE is already registered, as the 该手机号已注册 toast shows.
     */
    private static final String NEW = "13900000000";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newTeacherPicksAFreeSchoolConfirmsTheResentCodeAndIsLoggedIn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.login_register).performClick();
        // Pausing and stopping login lets the later restart and resume run the path that finishes
        // it and opens MainActivity.
        login.pause().stop();
        ChooseSchoolActivity choose = next(login.get(), ChooseSchoolActivity.class);
        // The school list loads behind a progress dialog. Waiting for it to close keeps the picker
        // click from racing the load.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(choose, R.id.chooseschool_name, "赵老师");
        choose.findViewById(R.id.chooseschool_schoollayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.chooseschool_list);
        // Two schools are listed. The second row is tapped and confirmed, which fills the school
        // field.
        assertEquals(2, list.getChildCount());
        assertEquals("示例第二小学", ((TextView) list.getChildAt(0).findViewById(R.id.school_item_name)).getText());
        list.getChildAt(1).performClick();
        dialog.findViewById(R.id.chooseschool_sure).performClick();
        assertEquals("示例外国语学校", text(choose, R.id.chooseschool_school));
        choose.findViewById(R.id.chooseschool_next).performClick();

        RegisterActivity register = next(choose, RegisterActivity.class);
        type(register, R.id.register_phone, NEW);
        register.findViewById(R.id.register_next).performClick();
        // Register finishes itself once the phone is accepted and opens the code screen.
        await(register::isFinishing);
        VerificationCodeActivity verify = next(register, VerificationCodeActivity.class);
        Button resend = verify.findViewById(R.id.verificationcode_tip);
        // The resend button starts disabled and counts down from 60. Advancing the clock 60
        // seconds re-enables it and restores the plain label.
        assertEquals("重新发送(60)", resend.getText().toString());
        assertFalse(resend.isEnabled());
        pass(Duration.ofSeconds(60));
        assertEquals("重新发送", resend.getText().toString());
        // Resending must send a different code, and the fresh one is the one typed in.
        String first = BackendServer.lastCode(NEW);
        resend.performClick();
        await(() -> !resend.isEnabled());
        assertEquals("重新发送(60)", resend.getText().toString());
        String code = BackendServer.lastCode(NEW);
        assertFalse(code.equals(first));
        type(verify, R.id.verificationcode_verificationcode, code);
        verify.findViewById(R.id.verificationcode_next).performClick();

        SetPasswordActivity password = next(verify, SetPasswordActivity.class);
        type(password, R.id.setpassword_password, "abcdef");
        password.findViewById(R.id.setpassword_into).performClick();
        await(password::isFinishing);
        // Restarting and resuming the stopped login screen makes it finish and open MainActivity
        // with the new teacher's session.
        login.restart().resume();
        await(login.get()::isFinishing);
        next(login.get(), MainActivity.class);
        assertEquals("赵老师", SessionManager.getInstance().getSchoolInfo().school.name);
        assertEquals("示例外国语学校", SessionManager.getInstance().getSchoolInfo().school.schoolName);
        // Index 4 is the chosen school in the backend's school array, which is now enabled.
        JsonObject school = BackendServer.state().getAsJsonArray("schools").get(4).getAsJsonObject();
        assertTrue(school.get("enabled").getAsBoolean());
    }

    @Test
    public void registrationChecksSchoolListNamePhoneCodeAndPassword() {
        // A one-element array lets the activity started inside the offline lambda be handed back.
        ChooseSchoolActivity[] opened = new ChooseSchoolActivity[1];
        offline(() -> {
            opened[0] = start(ChooseSchoolActivity.class);
            awaitToast("网络不给力");
        });
        ChooseSchoolActivity choose = opened[0];
        choose.findViewById(R.id.chooseschool_schoollayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with no row picked is refused.
        dialog.findViewById(R.id.chooseschool_sure).performClick();
        awaitToast("请选择学校");
        dialog.findViewById(R.id.back).performClick();
        choose.findViewById(R.id.chooseschool_next).performClick();
        awaitToast("姓名不可为空");
        type(choose, R.id.chooseschool_name, "赵老师");
        choose.findViewById(R.id.chooseschool_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        choose.findViewById(R.id.chooseschool_next).performClick();
        awaitToast("请选择学校");

        RegisterActivity register = start(RegisterActivity.class);
        // Ten digits fail the length check.
        type(register, R.id.register_phone, "1390000000");
        register.findViewById(R.id.register_next).performClick();
        awaitToast("手机号码长度不正确");
        type(register, R.id.register_phone, PHONE);
        register.findViewById(R.id.register_next).performClick();
        awaitToast("该手机号已注册");

        // Starts the code screen directly with the extras it reads, skipping the earlier steps.
        Intent sent = new Intent().putExtra("phone", NEW).putExtra("teacherName", "赵老师").putExtra("schoolName", "示例第二小学").putExtra("ppId", "示例第二小学");
        VerificationCodeActivity verify = start(VerificationCodeActivity.class, sent);
        type(verify, R.id.verificationcode_verificationcode, "654321");
        verify.findViewById(R.id.verificationcode_next).performClick();
        SetPasswordActivity password = next(verify, SetPasswordActivity.class);
        // The code is checked only here, after the password length, so "abcde" fails on length and
        // "abcdef" then meets 验证码错误.
        type(password, R.id.setpassword_password, "abcde");
        password.findViewById(R.id.setpassword_into).performClick();
        awaitToast("密码长度不能少于6位");
        type(password, R.id.setpassword_password, "abcdef");
        password.findViewById(R.id.setpassword_into).performClick();
        awaitToast("验证码错误");
        // Both failures leave the single seeded teacher as the only one.
        assertEquals(1, BackendServer.state().getAsJsonArray("teachers").size());
    }

    @Test
    public void schoolPickerChecksOnlyTheTappedRowAfterTheListScrolled() {
        // Forty extra disabled schools make the dialog list long enough to scroll and recycle
        // rows.
        for (int i = 0; i < 40; i++) {
            JsonObject school = new JsonObject();
            school.addProperty("id", "9" + i);
            school.addProperty("name", "示例学校" + i);
            school.addProperty("enabled", false);
            BackendServer.state().getAsJsonArray("schools").add(school);
        }
        ChooseSchoolActivity choose = start(ChooseSchoolActivity.class);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        choose.findViewById(R.id.chooseschool_schoollayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.chooseschool_list);
        list.getChildAt(0).performClick();
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After scrolling away and back, the rows are rebuilt from recycled views. Only the newly
        // tapped row may show as checked.
        list.getChildAt(1).performClick();
        int checked = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            checked += ((ChooseView) list.getChildAt(i).findViewById(R.id.school_item_choose)).isChecked() ? 1 : 0;
        }
        assertEquals(1, checked);
    }
}
