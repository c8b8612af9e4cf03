package com.norvirio.teacherrecontrol.api;

import com.norvirio.teacherrecontrol.model.StudentData;

/**
 * Holds the pupils of the class last loaded, shared by the pupil list and the pupil editor.
 */
public class DataManager
{
    private static DataManager instance = null;
    /**
     * Null until setStudentData is called.
     */
    private StudentData studentData;

    public static DataManager getInstance()
    {
        if(instance == null)
        {
            instance = new DataManager();
        }
        return instance;
    }

    public StudentData getStudentData()
    {
        return studentData;
    }

    public void setStudentData(StudentData studentData)
    {
        this.studentData = studentData;
    }
}
