/*
 * Turns each teacher-side operation into one server call and returns nothing, so results reach the
 * caller only through the listener, callback or handler passed in. Most methods follow the same
 * sequence on a fresh RequestThread: a path relative to the server root, debug on, the listener,
 * one addParam per form field under the exact key the server expects, the method string
 * "HTTPS_POST", then execute. updateStudent instead hands a multipart upload to UploadTask with a
 * full URL. getVersionInfo posts fixed parameters through ApiClient. The class holds no fields, so
 * one instance can serve every caller.
 */
package com.norvirio.teacherrecontrol.api;

import com.loopj.android.http.RequestParams;
import com.norvirio.teacherrecontrol.model.AlarmData;
import com.norvirio.teacherrecontrol.net.ApiClient;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.net.TextResponseHandler;
import com.norvirio.teacherrecontrol.net.UploadTask;

import java.util.HashMap;

public class ApiService
{
    /**
     * Nothing to set up, since every method builds its own request objects.
     */
    public ApiService()
    {

    }

    /**
     * 发送手机认证码
     * */
    public void sendValidateCode(String phone, String messageType, RequestThread.RequestListener listener)
    {
        // messageType is passed through unchanged, so the caller picks its value. saveTeacher and
        // resetPassword each post a validateCode under the key "validate".
        RequestThread thread = new RequestThread("business/msg/msgvalidate");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("phone", phone);
        thread.addParam("type", messageType);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }

    /**
     * 注册老师账号
     *  teacher_phone:"",
     *  teacher_name:"",
     *  validate:"",
     *  teacher_password:"",
     *  teacher_school:"",
     *  ppid:"",
     * */
    public void saveTeacher(String phone, String name, String validateCode, String password, String school, String ppid, RequestThread.RequestListener listener)
    {
        // All six fields are strings passed through as given. No checks are made here, so empty or
        // malformed input is left for the server to reject.
        RequestThread thread = new RequestThread("business/teacher/save");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("teacher_phone", phone);
        thread.addParam("teacher_name", name);
        thread.addParam("validate", validateCode);
        thread.addParam("teacher_password", password);
        thread.addParam("teacher_school", school);
        thread.addParam("ppid", ppid);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }

    
    /*
     * 老师登录
     * 
     * teacher_phone:"",
     * teacher_password:""
     */
    public void loginTeacher(String phone, String password, RequestThread.RequestListener listener)
    {
        // Phone and password go under the same teacher_ keys that saveTeacher uses, so
        // registration values can be reused as they are.
        RequestThread thread = new RequestThread("business/teacher/teacherlogin");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("teacher_phone", phone);
        thread.addParam("teacher_password", password);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 重置密码
     * 
     * teacher_phone:"",
     * validate:"",
     * teacher_password:""
     * 
     * */
    public void resetPassword(String phone, String validateCode, String password, RequestThread.RequestListener listener)
    {
        // Unlike revisePassword, no old password is sent. The validate code is sent instead, and
        // teacher_password carries the new password.
        RequestThread thread = new RequestThread("business/teacher/teacherforgotpassword");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("teacher_phone", phone);
        thread.addParam("validate", validateCode);
        thread.addParam("teacher_password", password);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 新建班级
     * class_name:"",
     * class_number:"",
     * class_teachername:"",
     * teacher_id:""
     * 
     * */
    public void saveClass(String name, String teacherName, String teacherId, RequestThread.RequestListener listener)
    {
        // class_number is always sent as an empty string. The caller can't set it, and the server
        // receives the key with no value rather than no key at all.
        RequestThread thread = new RequestThread("business/classt/save");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_name", name);
        thread.addParam("class_number", "");
        thread.addParam("class_teachername", teacherName);
        thread.addParam("teacher_id", teacherId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 解绑班级
     * class_id:"",
     * teacher_id:""
     * */
    public void unbindClass(String classId, String teacherId, RequestThread.RequestListener listener)
    {
        // Names the link to remove by class_id and teacher_id. unbindStudent uses the same path
        // prefix with child_id added.
        RequestThread thread = new RequestThread("business/classt/unbindclasst");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_id", classId);
        thread.addParam("teacher_id", teacherId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }

    /**
     * 更新班级信息
     * class_name:""
     * class_teachername:""
     * class_id:""
     * */
    public void updateClass(String className, String classTeacherName, String classId, RequestThread.RequestListener listener)
    {
        // Keys match saveClass, except that the class is named by class_id instead of teacher_id
        // and class_number is not sent.
        RequestThread thread = new RequestThread("business/classt/updateclasst");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_name", className);
        thread.addParam("class_teachername", classTeacherName);
        thread.addParam("class_id", classId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 查看班级所有学生
     * class_id:""
     * */
    public void getClassStudents(String classId, RequestThread.RequestListener listener)
    {
        // The only filter is class_id. The student list comes back through the listener.
        RequestThread thread = new RequestThread("business/classt/selestudent");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_id", classId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 学生批量开关
     * classid:""
     * status:""
     * */
    public void controlStudents(String classId, String status, RequestThread.RequestListener listener)
    {
        // Keys here are classid and status, without the underscore that the classt paths use.
        // status goes through unchanged, so its allowed values are set by the caller and the
        // server.
        RequestThread thread = new RequestThread("business/students/controll");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("classid", classId);
        thread.addParam("status", status);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 学生单独开关
     * childid:""
     * status:""
     * */
    public void controlSingleStudent(String childId, String status, RequestThread.RequestListener listener)
    {
        // Same as controlStudents, but for one student, keyed by childid.
        RequestThread thread = new RequestThread("business/students/singlecontroll");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("childid", childId);
        thread.addParam("status", status);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 学生解绑
     * class_id:""
     * teacher_id:""
     * child_id:""
     * */
    public void unbindStudent(String classId, String teacherId, String childId, RequestThread.RequestListener listener)
    {
        // All three ids are sent, even though the path shares the classt prefix with unbindClass,
        // which sends only two.
        RequestThread thread = new RequestThread("business/classt/unbind");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_id", classId);
        thread.addParam("teacher_id", teacherId);
        thread.addParam("child_id", childId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 编辑学生信息
     * */
    public void updateStudent(String filePath, String name, String sex, String childId, UploadTask.UploadCallback callback)
    {
        // UploadRequest is a non-static inner class, so it has to be created through this task
        // instance before the task runs it.
        UploadTask task = new UploadTask(callback);
        UploadTask.UploadRequest req = task.new UploadRequest();
        req.url = System.getProperty("nanny.baseUrl", "https://server.example/nanny/") + "business/students/updatestudents";
        // A null or empty path is allowed. UploadTask then sends a single space as the upload part
        // instead of a file.
        req.filePath = filePath;
        // Raw HashMap: UploadTask casts every key and value to String, so only String entries may
        // go in.
        req.params = new HashMap();
        req.params.put("students_name", name);
        req.params.put("students_sex", sex);
        req.params.put("childid", childId);
        // Only one request is passed, and UploadTask reads just the first element of its
        // arguments.
        task.execute(req);
    }
    
    /**
     * 获取资讯列表
     * phone:00000000000,
     * phoneType:1,
     * pageSize:10,
     * number:pageIndex
     * */
    public void getNewsList(String phone, int pageIndex, RequestThread.RequestListener listener)
    {
        // Page size is fixed at 10 and phoneType at "1". Only the page index varies, and it goes
        // through addIntParam as "number". For example, pageIndex 3 asks for the third or fourth
        // block of 10 items, depending on where the server starts counting.
        RequestThread thread = new RequestThread("api/news/getList");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("phone", phone);
        thread.addParam("phoneType", "1");
        thread.addParam("pageSize", "10");
        thread.addIntParam("number", pageIndex);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 消息中心
     * teacher_id:00000000000,
     * number:pageIndex,
     * pageSize:10
     * */
    public void getTeacherMessages(String teacherId, int pageIndex, RequestThread.RequestListener listener)
    {
        // Same paging scheme as getNewsList: number is the page index and pageSize is fixed at 10,
        // so getting more items means requesting further pages.
        RequestThread thread = new RequestThread("business/teacher/getmymessage");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("teacher_id", teacherId);
        thread.addIntParam("number", pageIndex);
        thread.addParam("pageSize", "10");
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 获取班级闹钟
     * class_id:""
     * */
    public void getClockList(String classId, RequestThread.RequestListener listener)
    {
        // Fetches class-wide alarms by class_id. getChildClock reads one student's alarms instead,
        // keyed by childId in camel case.
        RequestThread thread = new RequestThread("business/classtclock/getclocklist");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_id", classId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 获取班级学生的闹钟
     * childId:""
     * */
    public void getChildClock(String childId, RequestThread.RequestListener listener)
    {
        RequestThread thread = new RequestThread("business/clock/childclock");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("childId", childId);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 更新班级闹钟
     * method:""
     * class_id:""
     * id:""
     * clockName:""
     * beginTime:""
     * endTime:""
     * mon:""
     * tues:""
     * wed:""
     * thur:""
     * fri:""
     * sat:""
     * sun:""
     * state:""
     * */
    public void sendClassClock(AlarmData.AlarmItem data, String classId, String updateType, RequestThread.RequestListener listener)
    {
        // updateType is sent as "method", so one endpoint serves every kind of change. Every
        // AlarmItem field, with one key per weekday, is copied on each call, so the whole alarm is
        // sent each time, not only the changed fields.
        RequestThread thread = new RequestThread("business/classtclock/update");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("method", updateType);
        thread.addParam("class_id", classId);
        thread.addParam("id", data.id);
        thread.addParam("clockName", data.name);
        thread.addParam("beginTime", data.startTime);
        thread.addParam("endTime", data.endTime);
        thread.addParam("mon", data.monday);
        thread.addParam("tues", data.tuesday);
        thread.addParam("wed", data.wednesday);
        thread.addParam("thur", data.thursday);
        thread.addParam("fri", data.friday);
        thread.addParam("sat", data.saturday);
        thread.addParam("sun", data.sunday);
        thread.addParam("state", data.status);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 设置学生闹钟
     * method:""
     * childId:""
     * id:""
     * clockName:""
     * beginTime:""
     * endTime:""
     * mon:""
     * tues:""
     * wed:""
     * thur:""
     * fri:""
     * sat:""
     * sun:""
     * state:""
     * token:""
     * */
    public void sendChildClock(AlarmData.AlarmItem data, String childId, String updateType, String token, RequestThread.RequestListener listener)
    {
        // Same fields as sendClassClock, keyed by childId instead of class_id, plus token.
        RequestThread thread = new RequestThread("business/clock/setClock");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("method", updateType);
        thread.addParam("childId", childId);
        thread.addParam("id", data.id);
        thread.addParam("clockName", data.name);
        thread.addParam("beginTime", data.startTime);
        thread.addParam("endTime", data.endTime);
        thread.addParam("mon", data.monday);
        thread.addParam("tues", data.tuesday);
        thread.addParam("wed", data.wednesday);
        thread.addParam("thur", data.thursday);
        thread.addParam("fri", data.friday);
        thread.addParam("sat", data.saturday);
        thread.addParam("sun", data.sunday);
        thread.addParam("state", data.status);
        thread.addParam("token", token);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 获取儿童应用开关列表
     * class_id:""
     * open_type:""
     * */
    public void getStudentApps(String classId, String type, RequestThread.RequestListener listener)
    {
        // type goes out under the key open_type. getChildAppList sends its choice under the plain
        // key "type".
        RequestThread thread = new RequestThread("business/studentsapp/getstudentsapp");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_id", classId);
        thread.addParam("open_type", type);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 获取学生应用列表
     * child_id:""
     * type:""
     * */
    public void getChildAppList(String childId, String type, RequestThread.RequestListener listener)
    {
        RequestThread thread = new RequestThread("business/childapplis/getApplist");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("child_id", childId);
        thread.addParam("type", type);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 课堂管理开关应用
     * class_id:""
     * bag_date:""
     * */
    public void setWhitelist(String classId, String bagDate, RequestThread.RequestListener listener)
    {
        // bag_date is one string passed through unchanged, so whatever list format it holds is
        // built by the caller. openChildAppList sends the same key for a single child.
        RequestThread thread = new RequestThread("business/studentsapp/setwhitelist");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("class_id", classId);
        thread.addParam("bag_date", bagDate);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 开启学生应用
     * child_id:""
     * bag_date:""
     * token:""
     * */
    public void openChildAppList(String childId, String bagDate, String token, RequestThread.RequestListener listener)
    {
        // Same keys as setWhitelist, but scoped to one child_id and with a token added.
        RequestThread thread = new RequestThread("business/childapplis/openApplist");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("child_id", childId);
        thread.addParam("bag_date", bagDate);
        thread.addParam("token", token);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 获取学校信息与班级
     * */
    public void getSchoolInfo(RequestThread.RequestListener listener)
    {
        // Sends no form fields at all, only the path and the listener.
        RequestThread thread = new RequestThread("business/teacher/getschool");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 修改老师姓名 
     * teacher_id:00000000000,
     * teacher_name:""
     * */
    public void updateTeacherName(String teacherId, String teacherName, RequestThread.RequestListener listener)
    {
        // Renames by teacher_id, whereas revisePassword identifies the teacher by phone.
        RequestThread thread = new RequestThread("business/teacher/updatename");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("teacher_id", teacherId);
        thread.addParam("teacher_name", teacherName);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }
    
    /**
     * 修改密码 
     * teacher_phone:"",
     * teacher_password:"",
     * new_password:""
     * */
    public void revisePassword(String phone, String oldPassword, String newPassword, RequestThread.RequestListener listener)
    {
        // The current password goes under teacher_password, the same key that loginTeacher uses,
        // and the new one goes under new_password.
        RequestThread thread = new RequestThread("business/teacher/revisepwd");
        thread.setDebug(true);
        thread.setListener(listener);
        thread.addParam("teacher_phone", phone);
        thread.addParam("teacher_password", oldPassword);
        thread.addParam("new_password", newPassword);
        thread.setMethod("HTTPS_POST");
        thread.execute();
    }

    /**
     * 查询版本信息
     * type:"5",
     * device_type:"1"
     * */
    public void getVersionInfo(TextResponseHandler handler)
    {
        // Goes through ApiClient and RequestParams rather than RequestThread, so the response
        // arrives at a TextResponseHandler. type and device_type are fixed, and no per-call input
        // is sent.
        RequestParams params = new RequestParams();
        params.put("type", "5");
        params.put("device_type", "1");
        ApiClient.post("business/version/seleEdition", params, handler);
    }

}
