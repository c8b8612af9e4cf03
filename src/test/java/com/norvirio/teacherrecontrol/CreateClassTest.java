/*
 * Exercises the create-class screen. Filling both fields and confirming creates the class on the
 * stub backend, swaps the inputs for read-only text, and shows a QR code. The main list then lists
 * the new class once the result is handed back. qr and classes are static helpers that
 * EditClassTest and EditStudentTest reuse. The second test checks that blank names, a
 * whitespace-only name and a failed call all leave the backend's two seeded classes untouched.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.view.ClassListView;

import org.junit.Test;

import backend.BackendServer;

public class CreateClassTest extends AppTestCase {

    /** The text a scanner reads from the QR code the view shows (unset pixels are transparent). */
    static String qr(View view) throws Exception {
        // The view is assumed to hold a BitmapDrawable; any other drawable makes the cast throw.
        Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // Transparent pixels come back as 0, which the luminance source would read as black.
            // Turning them into -1 (0xFFFFFFFF, opaque white) keeps the background light, so only
            // the code's set modules read as dark.
            px[i] = px[i] == 0 ? -1 : px[i];
        }
        // decode throws when no QR code is found, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    static JsonArray classes() {
        // The first teacher's class array, read live from the backend. It starts with two entries,
        // as the size checks show.
        return BackendServer.state().getAsJsonArray("teachers").get(0).getAsJsonObject().getAsJsonArray("classes");
    }

    private static CreateClassActivity create(CreateClassActivity c, String name, String teacher) {
        ((EditText) c.findViewById(R.id.createclass_classnameedit)).setText(name);
        ((EditText) c.findViewById(R.id.createclass_teachernameedit)).setText(teacher);
        // Returns the same screen, so several attempts can be made on one activity.
        c.findViewById(R.id.createclass_sure).performClick();
        return c;
    }

    @Test
    public void createdClassIsSavedListedAndShowsItsQrCode() throws Exception {
        ClassFragment.needReload = false;
        logIn();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.escort_add).performClick();
        // The request intent is only peeked, so it can be handed to receiveResult once the create
        // screen closes.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        CreateClassActivity c = create(next(main, CreateClassActivity.class), "二年级一班", "赵老师");
        await(() -> c.findViewById(R.id.createclass_qrlayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.findViewById(R.id.createclass_classnameedit).getVisibility());
        assertEquals("二年级一班", ((TextView) c.findViewById(R.id.createclass_classnametext)).getText().toString());
        assertEquals("赵老师", ((TextView) c.findViewById(R.id.createclass_teachernametext)).getText().toString());
        // The QR text ends in the new class id and name, joined by underscores; 5000 matches the
        // id stored on the backend below.
        assertEquals("acmeco_11_5000_二年级一班", qr(c.findViewById(R.id.createclass_qr)));
        // Index 2, because the new class is appended after the two seeded ones.
        JsonObject k = classes().get(2).getAsJsonObject();
        assertEquals("5000 二年级一班 赵老师", k.get("id").getAsString() + " " + k.get("name").getAsString() + " " + k.get("teacherName").getAsString());

        c.findViewById(R.id.back).performClick();
        // The result is not routed back automatically, so the create screen's result code is
        // delivered to main by hand, which makes the list reload.
        shadowOf(main).receiveResult(asked, shadowOf(c).getResultCode(), null);
        ListView list = ((ClassListView) main.findViewById(R.id.escort_list)).getRefreshableView();
        await(() -> list.getChildCount() == 3);
        assertEquals("二年级一班", ((TextView) list.getChildAt(2).findViewById(R.id.escort_item_title)).getText().toString());
    }

    @Test
    public void emptyFieldsServerRefusalAndFailedCallAreToasted() {
        logIn();
        CreateClassActivity c = start(CreateClassActivity.class);
        create(c, "", "赵老师");
        awaitToast("班级名称不可为空！");
        create(c, "二年级一班", "");
        awaitToast("老师名称不可为空！");
        // A whitespace-only name is refused as well. The expected toast lacks the trailing mark
        // that the empty-name toast has.
        create(c, "  ", "赵老师");
        awaitToast("班级名称不可为空");
        offline(() -> {
            create(c, "二年级一班", "赵老师");
            awaitToast("网络不给力");
        });
        // None of the refused or failed attempts added a class, and the screen never reported
        // RESULT_OK.
        assertEquals(2, classes().size());
        assertFalse(shadowOf(c).getResultCode() == Activity.RESULT_OK);
    }
}
