/*
 * Holds a list of clock entries, each with a name, a description and an enabled flag.
 */
package com.norvirio.teacherrecontrol.model;

import java.util.List;

public class ClockListResponse extends BaseResponse
{
    public class ClockItem
    {
        public String description;
        public String name;
        public boolean enabled;
    }

    public List<ClockItem> items;
}
