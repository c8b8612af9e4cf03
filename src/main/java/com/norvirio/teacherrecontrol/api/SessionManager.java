/*
 * Keeps one process-wide SchoolInfoResponse, which callers set and read through a shared instance
 * created lazily on first use.
 */
package com.norvirio.teacherrecontrol.api;

import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;

public class SessionManager
{
    private static SessionManager instance = null;
    private SchoolInfoResponse schoolInfo;

    public static SessionManager getInstance()
    {
        if(instance == null)
        {
            instance = new SessionManager();
        }
        return instance;
    }

    public SchoolInfoResponse getSchoolInfo()
    {
        // Null until setSchoolInfo is first called.
        return schoolInfo;
    }

    public void setSchoolInfo(SchoolInfoResponse schoolInfo)
    {
        this.schoolInfo = schoolInfo;
    }
}
