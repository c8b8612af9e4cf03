/*
 * Same shape as ClockListResponse: a list of items, each with a name, a description and an enabled
 * flag.
 */
package com.norvirio.teacherrecontrol.model;

import java.util.List;

public class ScheduleListResponse extends BaseResponse
{
    public class ScheduleItem
    {
        public String name;
        public String description;
        public boolean enabled;
    }
    
    public List<ScheduleItem> items;
}
