/*
 * Nests a school, with its own contact fields and a list of classes, next to the teacher's user
 * and teacher ids. Every value is a string except the class list. SessionManager keeps one
 * instance of this type.
 */
package com.norvirio.teacherrecontrol.model;

import java.util.List;

public class SchoolInfoResponse extends BaseResponse
{
    public class ClassInfo
    {
        public String id;
        public String status;
        public String teacher;
        public String room;
        public String name;
        public String grade;
    }

    public class SchoolInfo
    {
        public String name;
        public String id;
        public String phone;
        public String address;
        public String schoolName;
        public String schoolId;
        public List<ClassInfo> classes;
    }

    public class TeacherInfo
    {
        public String userId;
        public String teacherId;
    }
    public SchoolInfo school;
    public TeacherInfo teacher;


}
