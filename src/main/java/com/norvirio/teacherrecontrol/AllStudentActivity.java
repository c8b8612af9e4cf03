/*
 * Shows the students of one class, taken from the cached school info, and lets the teacher open,
 * refresh, multi-select and unbind them. onCreate resolves the class from the "position" extra,
 * then loadStudents fetches the roster into studentCallback. That callback stores the parsed
 * StudentData in the DataManager singleton and hands the same object to the list. Choose mode is
 * switched by enterChooseMode and exitChooseMode, driven by the toggle button and the back key.
 * Deleting reads the selected flags from that shared StudentData and sends their ids to
 * unbindStudent; on success deleteCallback removes those rows locally instead of fetching the
 * roster again.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.DataManager;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.refresh.RefreshLayout;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.model.StudentData;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.view.ChooseView;
import com.norvirio.teacherrecontrol.view.StudentListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: AllStudentActivity
 * @Description: 年级学生列表界面
 */
public class AllStudentActivity extends BaseActivity
{

    /**
     * Request code for the edit-student screen; onActivityResult reacts only to results that carry
     * this value.
     */
    private final int                      requestCode    = 100;

    /**
     * Index into the cached school's class list, taken from the "position" extra. Refresh and
     * delete look the class up again by this index, so it has to stay within that list's range.
     */
    private int                            position;

    /**
     * Class name, shown as the screen title and forwarded to the edit screen as the "grade" extra.
     */
    private String                         grade;

    /** 学生列表 */
    private StudentListView                studentList;

    /** 多选布局 */
    private LinearLayout                   chooseLayout;

    /** 全选控件 */
    private ChooseView                     chooseAllView;

    /**
     * Toggle button for choose mode; its label switches between the choose and complete string
     * resources as the mode is left or entered.
     */
    private TextView                       completeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allstudent);
        // -1 is the default when the extra is absent, and the check below rejects it.
        position = getIntent().getIntExtra("position", -1);
        SchoolInfoResponse response = SessionManager.getInstance().getSchoolInfo();
        // Rejects a missing extra, missing cached school info, or an index past the end. For
        // example, with 3 classes position 3 fails because size 3 <= 3, while position 2 passes.
        if (position == -1 || response == null || response.school.classes.size() <= position)
        {
            // Tells the user the class could not be found before the screen closes itself.
            Toast.makeText(AllStudentActivity.this, "抱歉，找不到该班级信息", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here skips the listener setup after the if/else, which would otherwise
            // call completeButton while it is still null in this branch.
            return;
        }
        else
        {
            // The class name and the class id below come from the same list entry, so the title
            // and the roster always belong to the same class.
            grade = response.school.classes.get(position).name;
            TextView titleView = (TextView) this.findViewById(R.id.allstudent_title);
            titleView.setText(grade);
            studentList = (StudentListView) this.findViewById(R.id.allstudent_list);
            // Row taps open the edit screen, and select-all changes are reported back through the
            // same listener object.
            studentList.setOnStudentClickListener(studentClickListener);
            studentList.setOnRefreshListener(refreshListener);
            chooseLayout = (LinearLayout) findViewById(R.id.allstudent_chooselayout);
            chooseAllView = (ChooseView) this.findViewById(R.id.allstudent_all);
            completeButton = (TextView) this.findViewById(R.id.allstudent_complete);
            // Each visit starts outside choose mode, so the button shows the choose label and the
            // multi-select bar is hidden before any data arrives.
            exitChooseMode();
            // Loads by class id, while the title above uses the class name.
            loadStudents(response.school.classes.get(position).id);
        }
        // These listeners are attached only on the success path, because the early return above
        // leaves the activity before this point.
        completeButton.setOnClickListener(completeClickListener);
        this.findViewById(R.id.allstudent_delete).setOnClickListener(deleteClickListener);
        this.findViewById(R.id.allstudent_alllayout).setOnClickListener(selectAllClickListener);
        this.findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    /** 学生点击监听 */
    private StudentListView.OnStudentClickListener studentClickListener = new StudentListView.OnStudentClickListener()
                                                        {

                                                            // Inside this method, position is the tapped row of
                                                            // the list, which shadows the class index field. It
                                                            // is passed to the edit screen together with the
                                                            // class name, and the result comes back to
                                                            // onActivityResult under requestCode.
                                                            @Override
                                                            public void onItemClick(int position)
                                                            {
                                                                Intent intent = new Intent(AllStudentActivity.this,
                                                                        EditStudentActivity.class);
                                                                intent.putExtra("position", position);
                                                                intent.putExtra("grade", grade);
                                                                AllStudentActivity.this.startActivityForResult(intent,
                                                                        requestCode);
                                                            }

                                                            // Called by the list when its rows become all
                                                            // selected or stop being so, which keeps the
                                                            // select-all box in step with single-row taps.
                                                            @Override
                                                            public void onSelectAllChanged(boolean isAllChoose)
                                                            {
                                                                chooseAllView.setCheck(isAllChoose);
                                                            }
                                                        };

    private RefreshLayout.RefreshListener    refreshListener      = new RefreshLayout.RefreshListener()
                                                    {

                                                        // Pull-to-refresh reads the cached school info again
                                                        // and reloads the same class by the stored index.
                                                        // Without cached info no request is made.
                                                        @Override
                                                        public void onRefresh(RefreshLayout refreshLayout)
                                                        {
                                                            SchoolInfoResponse response = SessionManager.getInstance()
                                                                    .getSchoolInfo();
                                                            if (response != null)
                                                            {
                                                                loadStudents(response.school.classes.get(position).id);
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadMore(RefreshLayout refreshLayout)
                                                        {
                                                        }
                                                    };

    /**
     * Any result returned under requestCode makes the list call refreshList, whatever the
     * resultCode. No new roster request is made here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode)
        {
            studentList.refreshList();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The list's own choose flag decides whether back leaves choose mode or closes the screen.
        if (studentList.getChoose())
        {
            // 如果处于多选模式，则返回按钮退出多选模式
            exitChooseMode();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /** 加载学生列表 */
    private void loadStudents(String classID)
    {
        // The loading indicator shown here is hidden again by both paths of studentCallback.
        showLoading();
        ApiService apiService = new ApiService();
        // A fresh ApiService is created for each request; the reply arrives in studentCallback.
        apiService.getClassStudents(classID, studentCallback);
    }

    private RequestThread.RequestListener studentCallback = new RequestThread.RequestListener()
                                            {

                                                @Override
                                                public void onStart(String tag)
                                                {
                                                }

                                                // hideLoading and stopRefresh run first, so the
                                                // indicator and the pull-to-refresh spinner clear on
                                                // every outcome, including a malformed body caught
                                                // below.
                                                @Override
                                                public void onSuccess(String tag, String responseString)
                                                {
                                                    hideLoading();
                                                    studentList.stopRefresh();
                                                    try
                                                    {
                                                        JSONObject rootObject = new JSONObject(responseString);
                                                        // getInt throws JSONException when returnCode is
                                                        // absent or not a number, which lands in the catch
                                                        // block. Only the value 200 counts as success.
                                                        int returnCode = rootObject.getInt("returnCode");
                                                        if (returnCode == 200)
                                                        {
                                                            Gson gson = new Gson();
                                                            // Gson maps the whole response body into
                                                            // StudentData, not a sub-object of it.
                                                            StudentData studentData = gson.fromJson(responseString,
                                                                    StudentData.class);
                                                            // Stored before display, so the delete listener and
                                                            // deleteCallback, which read DataManager rather than
                                                            // the view, work on the same object the list was
                                                            // given.
                                                            DataManager.getInstance().setStudentData(studentData);
                                                            studentList.setData(studentData);
                                                        }
                                                        else
                                                        {
                                                            // Uses the server's desc text when the key is
                                                            // present and falls back to a fixed failure message
                                                            // when it is absent.
                                                            String desc = rootObject.optString("desc", null);
                                                            if (desc == null)
                                                            {
                                                                desc = "获取学生数据失败";
                                                            }
                                                            Toast.makeText(AllStudentActivity.this, desc,
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    catch (JSONException e)
                                                    {
                                                        e.printStackTrace();
                                                        // A body that is not valid JSON, or one with no
                                                        // numeric returnCode, ends up here with a generic
                                                        // error toast.
                                                        Toast.makeText(AllStudentActivity.this, "获取学生数据出现错误",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String tag, String error)
                                                {
                                                    hideLoading();
                                                    // The same cleanup as in onSuccess, so a failed
                                                    // refresh does not leave the spinner running.
                                                    studentList.stopRefresh();
                                                    Toast.makeText(AllStudentActivity.this, "网络不给力",
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                            };

    /** 进入多选模式 */
    private void enterChooseMode()
    {
        // Sets the list's choose flag, the toggle button label and the bar visibility together;
        // exitChooseMode reverses all three. The rest of the shown code reads the mode only
        // through studentList.getChoose().
        studentList.setChoose(true);
        String text = getResources().getString(R.string.complete);
        completeButton.setText(text);
        chooseLayout.setVisibility(View.VISIBLE);
    }

    /** 退出多选模式 */
    private void exitChooseMode()
    {
        // Called from onCreate before any data loads, from the back key and the toggle button, and
        // after a successful delete.
        studentList.setChoose(false);
        String text = getResources().getString(R.string.choose);
        completeButton.setText(text);
        chooseLayout.setVisibility(View.GONE);
    }

    /** 完成按钮监听 */
    private View.OnClickListener completeClickListener = new View.OnClickListener()
                                                  {

                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          // The list's own flag, not a field of this activity,
                                                          // is what decides which mode is active.
                                                          if (studentList.getChoose())
                                                          {
                                                              exitChooseMode();
                                                          }
                                                          else
                                                          {
                                                              enterChooseMode();
                                                          }
                                                      }
                                                  };

    /** 全选按钮监听 */
    private View.OnClickListener selectAllClickListener = new View.OnClickListener()
                                                   {

                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // Flips the box and applies the new state to every
                                                           // row. The list reports later row-level changes back
                                                           // through onSelectAllChanged.
                                                           if (chooseAllView.isChecked())
                                                           {
                                                               chooseAllView.setCheck(false);
                                                               studentList.setAllItem(false);
                                                           }
                                                           else
                                                           {
                                                               chooseAllView.setCheck(true);
                                                               studentList.setAllItem(true);
                                                           }
                                                       }
                                                   };

    /** 删除点击监听 */
    private View.OnClickListener deleteClickListener = new View.OnClickListener()
                                                {

                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        // Reads the cached school info again at click time
                                                        // instead of keeping a copy from onCreate.
                                                        SchoolInfoResponse response = SessionManager.getInstance()
                                                                .getSchoolInfo();
                                                        // Class id comes from the same stored index, and the
                                                        // teacher id from the same cached info.
                                                        String classID = response.school.classes.get(position).id;
                                                        String teacherID = response.school.id;
                                                        // Builds a comma-separated id string from the
                                                        // selected rows of the shared StudentData. With ids
                                                        // 7 and 9 selected it becomes "7,9,", and the
                                                        // trailing comma is cut below to give "7,9".
                                                        String ids = "";
                                                        StudentData studentData = DataManager.getInstance().getStudentData();
                                                        for (StudentData.StudentItem student : studentData.students)
                                                        {
                                                            if (student.selected)
                                                            {
                                                                ids += student.id + ",";
                                                            }
                                                        }
                                                        // An empty string means no row was selected, so no
                                                        // request is sent and a toast asks for at least one
                                                        // student.
                                                        if (ids.length() > 0)
                                                        {
                                                            // Drops only the final comma. The length check above
                                                            // guarantees there is at least one character to
                                                            // remove.
                                                            ids = ids.substring(0, ids.length() - 1);
                                                            showLoading();
                                                            ApiService apiService = new ApiService();
                                                            // The class id, the school id and the joined student
                                                            // ids go in one request, and the reply is handled by
                                                            // deleteCallback.
                                                            apiService.unbindStudent(classID, teacherID, ids, deleteCallback);
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(AllStudentActivity.this, "至少选择一名学生",
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                };

    /** 删除回调 */
    private RequestThread.RequestListener   deleteCallback = new RequestThread.RequestListener()
                                            {

                                                @Override
                                                public void onStart(String tag)
                                                {
                                                }

                                                @Override
                                                public void onSuccess(String tag, String responseString)
                                                {
                                                    // Unlike studentCallback there is no stopRefresh
                                                    // here, because this request starts from the delete
                                                    // button and not from pull-to-refresh.
                                                    hideLoading();
                                                    try
                                                    {
                                                        JSONObject rootObject = new JSONObject(responseString);
                                                        int returnCode = rootObject.getInt("returnCode");
                                                        if (returnCode == 200)
                                                        {
                                                            // Sets ClassFragment's static needReload flag after
                                                            // a successful unbind, before the local list is
                                                            // pruned.
                                                            ClassFragment.needReload = true;
                                                            StudentData studentData = DataManager.getInstance().getStudentData();
                                                            // Removes the selected rows in place from the shared
                                                            // StudentData, and i-- checks the same index again
                                                            // after each removal because the next row shifts
                                                            // down into it. For [A selected, B selected, C], A
                                                            // is removed at 0, i steps back to -1, the loop
                                                            // brings it to 0 where B now sits, B is removed, and
                                                            // C is kept.
                                                            for (int i = 0; i < studentData.students.size(); i++)
                                                            {
                                                                if (studentData.students.get(i).selected)
                                                                {
                                                                    studentData.students.remove(i);
                                                                    i--;
                                                                }
                                                            }
                                                            // The view gets the pruned data and the screen
                                                            // leaves choose mode, all without a new roster
                                                            // request.
                                                            studentList.setData(studentData);
                                                            exitChooseMode();
                                                        }
                                                        else
                                                        {
                                                            // A non-200 reply leaves both the rows and choose
                                                            // mode unchanged, so the selection stays in place
                                                            // for another try.
                                                            String desc = rootObject.optString("desc", null);
                                                            if (desc == null)
                                                            {
                                                                desc = "操作失败";
                                                            }
                                                            Toast.makeText(AllStudentActivity.this, desc,
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    catch (JSONException e)
                                                    {
                                                        e.printStackTrace();
                                                        Toast.makeText(AllStudentActivity.this, "操作失败",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String tag, String error)
                                                {
                                                    hideLoading();
                                                    Toast.makeText(AllStudentActivity.this, "网络不给力",
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                            };

    /** 返回按钮点击监听 */
    private View.OnClickListener   backClickListener = new View.OnClickListener()
                                               {

                                                   @Override
                                                   public void onClick(View v)
                                                   {
                                                       // Closes the screen directly, even in choose mode,
                                                       // unlike the system back key handled in
                                                       // onBackPressed.
                                                       finish();
                                                   }
                                               };
}
