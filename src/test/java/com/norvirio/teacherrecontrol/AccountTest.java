/*
 * Drives the account screens against BackendServer after a login. The first test reads the phone,
 * renames the teacher and changes the password, checking both the server's stored teacher and the
 * app's saved state. The second walks through the refusals in the order the screens check them.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.util.AppUtils;

import org.junit.Test;

import backend.BackendServer;

public class AccountTest extends AppTestCase {

    /**
     * Reads the first teacher record from BackendServer's live state, the record these tests
     * expect to change.
     */
    private static JsonObject teacher() {
        return BackendServer.state().getAsJsonArray("teachers").get(0).getAsJsonObject();
    }

    private static void change(ModifyPasswordActivity modify, String old, String now) {
        ((EditText) modify.findViewById(R.id.modifypassword_oldpassword)).setText(old);
        ((EditText) modify.findViewById(R.id.modifypassword_newpassword)).setText(now);
        modify.findViewById(R.id.modifypassword_sure).performClick();
    }

    @Test
    public void accountShowsThePhoneRenamesTheTeacherAndChangesThePassword() {
        logIn();
        InformationManageActivity manage = start(InformationManageActivity.class);
        assertEquals(PHONE, ((TextView) manage.findViewById(R.id.informationnamage_phone)).getText().toString());
        manage.findViewById(R.id.informationnamage_user).performClick();
        InformationEditActivity edit = next(manage, InformationEditActivity.class);
        EditText name = edit.findViewById(R.id.informationedit_name);
        assertEquals("王老师", name.getText().toString());
        assertEquals("示例实验小学", ((TextView) edit.findViewById(R.id.informationedit_school)).getText());
        name.setText("王明");
        edit.findViewById(R.id.informationedit_sure).performClick();
        awaitToast("修改成功");
        // The rename must reach both the server record and the in-memory session's school info.
        assertEquals("王明", teacher().get("name").getAsString());
        assertEquals("王明", SessionManager.getInstance().getSchoolInfo().school.name);

        manage.findViewById(R.id.informationnamage_password).performClick();
        ModifyPasswordActivity modify = next(manage, ModifyPasswordActivity.class);
        change(modify, PASSWORD, "654321");
        // The screen finishes on success, so waiting for that also waits for the reply.
        await(modify::isFinishing);
        // The preference and the server both keep the salted digest from saved, never the plain
        // text.
        assertEquals(saved("654321"), AppUtils.getPreference(app(), "loginPassword", ""));
        assertEquals(saved("654321"), teacher().get("password").getAsString());
    }

    @Test
    public void emptyNameShortOrWrongPasswordAndFailedCallAreRefused() {
        logIn();
        InformationEditActivity edit = start(InformationEditActivity.class);
        ((EditText) edit.findViewById(R.id.informationedit_name)).setText("");
        edit.findViewById(R.id.informationedit_sure).performClick();
        awaitToast("名称不可为空格");

        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class);
        // Each call reuses the same screen. The expected toasts follow the checks in order: empty
        // old password, empty new password, a five-character new one, then an old password that
        // does not match.
        change(modify, "", "654321");
        awaitToast("旧密码不可为空");
        change(modify, PASSWORD, "");
        awaitToast("新密码不可为空");
        change(modify, PASSWORD, "65432");
        awaitToast("密码长度不能少于6位");
        change(modify, "000000", "654321");
        awaitToast("原密码错误");
        // None of the refusals may touch the saved password or the stored name.
        assertEquals(saved(PASSWORD), AppUtils.getPreference(app(), "loginPassword", ""));
        assertEquals("王老师", teacher().get("name").getAsString());

        // With the base url on a closed port, the call itself fails and gives the network toast.
        offline(() -> {
            change(modify, PASSWORD, "654321");
            awaitToast("网络不给力");
        });
    }
}
