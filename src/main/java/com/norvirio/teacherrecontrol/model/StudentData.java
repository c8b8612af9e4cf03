package com.norvirio.teacherrecontrol.model;

import java.util.List;

/**
 * The class-students reply, parsed whole by Gson; the field names are the reply's keys.
 */
public class StudentData extends BaseResponse
{
    public class StudentItem
    {
        public String id;
        public String name;
        public String avatar;
        /** "1" is a girl. */
        public String sex;
        /** "1" is online. */
        public String online;
        /** "1" is under control. */
        public String control;
        public String mac;
        public boolean selected;
    }

    public List<StudentItem> students;
}
