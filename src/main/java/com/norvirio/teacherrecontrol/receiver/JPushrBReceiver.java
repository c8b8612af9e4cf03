/*
 * Receives push broadcasts from the JPush SDK, takes the JSON payload from either a displayed
 * notification's alert text or a custom message's body, and hands it to processMessage. The
 * payload's type field picks the reaction: type 8 posts a local notification that opens
 * MainActivity, types 5 and 14 are only logged, and other types are ignored. Every action and raw
 * payload is written to FileLogger, and a payload that fails to parse is logged as an error
 * instead of being thrown.
 */
package com.norvirio.teacherrecontrol.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.norvirio.teacherrecontrol.MainActivity;
import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushrBReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        FileLogger.logInfo("JPushrBReceiver", "ACTION: " + intent.getAction());

        // The registration-ID broadcast is only logged above, and this branch never reads bundle.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 注册ID不做处理
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // A displayed notification carries its payload in the alert text, and a custom message
            // carries it in the message body. Either way the payload must be JSON.
            String message = bundle.getString(JPushInterface.EXTRA_ALERT);
            processMessage(context, message);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            processMessage(context, message);
        }
    }

    /**
     * Requires the keys type, taskId and msg. A missing key or non-JSON text throws JSONException,
     * which the catch turns into an error log, so no notification is shown. For example
     * {"type":8,"taskId":3,"msg":"hi"} posts a notification reading hi, while
     * {"type":8,"msg":"hi"} only logs the parse error.
     */
    private void processMessage(Context context, String message) {
        FileLogger.logInfo("JPushrBReceiver", "Message: " + message);
        JSONObject json;
        try {
            json = new JSONObject(message);
            //推送类型
            int type = json.getInt("type");
            int taskId = json.getInt("taskId");
            // The substring check means a payload without crte is not rejected by getLong, but a
            // crte value that is present and not numeric still throws.
            if(message.contains("crte")){
                long crte = json.getLong("crte");
            }
            //服务器发送的消息
            String msg = json.getString("msg");
            switch(type) {
                case 8:
                    //离线消息通知
                    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
                    // The notification is posted below under the fixed id 1, so each new type 8
                    // message replaces the previous one in the shade instead of stacking.
                    Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setContentText(msg)
                            .setAutoCancel(true).setContentTitle("爱熊宝提醒您").setContentIntent(contentIntent).build();
                    //在通知栏上点击此通知之后自动清除此通知
                    manager.notify(1, notification);

                    FileLogger.logInfo("JPushrBReceiver","离线通知: " + msg);
                    break;
                case 5:
                    //绑定通知
                    FileLogger.logInfo("JPushrBReceiver","绑定通知: " + msg);
                    break;
                case 14:
                    //解绑通知
                    FileLogger.logInfo("JPushrBReceiver","解绑通知: " + msg);
                    break;
                default:
                    break;
            }

        } catch (JSONException e) {
            FileLogger.logError("JPushrBReceiver","analysis Error: " + e.toString() + "\n message: " + message);
        }
    }
}
