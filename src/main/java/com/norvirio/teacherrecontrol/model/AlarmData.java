package com.norvirio.teacherrecontrol.model;

import java.io.Serializable;
import java.util.List;

/**
 * The plan-list reply, parsed whole by Gson; an AlarmItem travels in an Intent extra.
 */
public class AlarmData extends BaseResponse implements Serializable
{
    /**
     * Inner, not static, so creating one needs an AlarmData instance. Day flags and status are
     * "1" or "0".
     */
    public class AlarmItem implements Serializable
    {
        public String id;
        public String name;
        public String startTime;
        public String endTime;
        public String monday;
        public String tuesday;
        public String wednesday;
        public String thursday;
        public String friday;
        public String saturday;
        public String sunday;
        public String status;
    }

    public List<AlarmItem> alarms;
}
