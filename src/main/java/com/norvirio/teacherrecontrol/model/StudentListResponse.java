/*
 * Holds a list of students, each with name, class id, id, avatar and sex, all kept as strings.
 */
package com.norvirio.teacherrecontrol.model;

import java.util.List;

public class StudentListResponse extends BaseResponse
{
    public class StudentItem
    {
        public String name;
        public String classId;
        public String id;
        public String avatar;
        public String sex;
    }

    public List<StudentItem> items;
}
