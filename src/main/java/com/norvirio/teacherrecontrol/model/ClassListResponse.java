/*
 * Holds a list of classes, each with its name and its children listed by phone, name and id.
 */
package com.norvirio.teacherrecontrol.model;

import java.util.List;

public class ClassListResponse extends BaseResponse
{
    public class ChildItem
    {
        public String phone;
        public String name;
        public String id;
    }
    
    public class ClassItem
    {
        public String name;
        public List<ChildItem> children;
    }
    
    public List<ClassItem> classes;

}
