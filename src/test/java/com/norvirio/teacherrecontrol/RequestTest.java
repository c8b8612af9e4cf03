/*
 * Exercises RequestThread's GET mode against BackendServer. A rename containing a space and an
 * ampersand must arrive intact, and with the network off the listener's onFailure must run.
 */
package com.norvirio.teacherrecontrol;

import static org.junit.Assert.assertEquals;

import com.norvirio.teacherrecontrol.net.RequestThread;

import org.junit.Test;

import backend.BackendServer;

public class RequestTest extends AppTestCase {

    /** Renames the seed teacher through a GET request; returns the reply, or "failed". */
    private static String renameByGet(String name) {
        // A single-slot array lets the listener store the reply. The await ends only once
        // onSuccess or onFailure sets it.
        String[] reply = new String[1];
        RequestThread thread = new RequestThread("business/teacher/updatename");
        thread.setMethod("GET");
        thread.addParam("teacher_id", "1001");
        thread.addParam("teacher_name", name);
        thread.setListener(new RequestThread.RequestListener() {
            public void onStart(String methodName) {
            }

            public void onSuccess(String methodName, String responseObj) {
                reply[0] = responseObj;
            }

            public void onFailure(String methodName, String responseObj) {
                // A fixed marker lets the test tell a failure apart from any reply body.
                reply[0] = "failed";
            }
        });
        thread.execute();
        await(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void getSendsAnEncodedQueryAndReportsAFailedCall() {
        // The name arrives whole only if it is URL-encoded, because a raw & would split the query.
        renameByGet("王 & 明");
        assertEquals("王 & 明", BackendServer.state().getAsJsonArray("teachers").get(0).getAsJsonObject().get("name").getAsString());
        offline(() -> assertEquals("failed", renameByGet("王明")));
    }
}
