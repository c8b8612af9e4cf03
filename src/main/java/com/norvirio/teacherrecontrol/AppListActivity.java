/*
 * Lists the apps of a class or of a child and sends the checked ones to the server with open_type
 * "1". onCreate reads the target id, the class-or-child mode and an auth token from the intent.
 * loadApps then fetches the list into loadCallback, which keeps the parsed ClockListResponse in
 * appData and shows it. addClickListener builds a JSON array from appData's enabled items and
 * calls setWhitelist for a class or openChildAppList for a child. addCallback then marks the
 * result RESULT_OK and reloads the list, leaving the screen open.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.model.ClockListResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.view.AppListView;
import com.norvirio.teacherrecontrol.view.ChooseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: AppListActivity
 * @Description: 选择应用到白名单界面
 */
public class AppListActivity extends BaseActivity
{

    /**
     * Id of either a class or a child, depending on classMode; both the load call and the add call
     * receive it.
     */
    private String              targetId;

    /**
     * True when the "isClass" extra is set. It defaults to false, which selects the child calls.
     */
    private boolean             classMode;

    /**
     * Token from the "token" extra. Of the calls here, only openChildAppList in child mode sends
     * it.
     */
    private String              authToken;

    /**
     * The list view; loadCallback fills it and the select-all listener drives it.
     */
    private AppListView         appListView;

    /**
     * The last list parsed from a successful load. It stays null until the first load succeeds,
     * which the add listener checks before reading items.
     */
    private ClockListResponse   appData;

    /**
     * Select-all box; the select-all listener both reads it and flips it.
     */
    private ChooseView          allChooseView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);
        targetId = this.getIntent().getStringExtra("ID");
        classMode = this.getIntent().getBooleanExtra("isClass", false);
        authToken = this.getIntent().getStringExtra("token");
        appListView = (AppListView) this.findViewById(R.id.applist_list);
        // appListView is looked up before this call because loadCallback writes into it when the
        // reply arrives.
        loadApps();
        allChooseView = (ChooseView) this.findViewById(R.id.applist_all);
        this.findViewById(R.id.applist_alllayout).setOnClickListener(selectAllClickListener);
        this.findViewById(R.id.applist_add).setOnClickListener(addClickListener);
        this.findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    /** 载入应用列表 */
    private void loadApps()
    {
        // Shown here and hidden in each loadCallback path.
        showLoading();
        if (classMode)
        {
            // This screen passes "0" to getStudentApps/getChildAppList, while AppWhiteListActivity
            // passes "1" to the same calls.
            new ApiService().getStudentApps(targetId, "0", loadCallback);
        }
        else
        {
            // Child mode lists apps by the same targetId and the same "0" flag, but through
            // getChildAppList.
            new ApiService().getChildAppList(targetId, "0", loadCallback);
        }
    }

    /** 载入回调 */
    private RequestThread.RequestListener loadCallback = new RequestThread.RequestListener()
                                         {

                                             @Override
                                             public void onStart(String tag)
                                             {
                                             }

                                             @Override
                                             public void onSuccess(String tag, String responseString)
                                             {
                                                 // Hidden before parsing, so the indicator clears
                                                 // whether the body parses or not.
                                                 hideLoading();
                                                 try
                                                 {
                                                     JSONObject rootObject = new JSONObject(responseString);
                                                     // getInt throws JSONException when returnCode is
                                                     // missing or not a number, which is handled in the
                                                     // catch block; only 200 is treated as success.
                                                     int returnCode = rootObject.getInt("returnCode");
                                                     if (returnCode == 200)
                                                     {
                                                         Gson gson = new Gson();
                                                         // The whole body is mapped to ClockListResponse and
                                                         // replaces appData, so the add button works on the
                                                         // list last shown.
                                                         appData = gson.fromJson(responseString, ClockListResponse.class);
                                                         appListView.setData(appData);
                                                     }
                                                     else
                                                     {
                                                         // Uses the server's desc when the key is present,
                                                         // otherwise a fixed message about failing to load
                                                         // the app list.
                                                         String desc = rootObject.optString("desc", null);
                                                         if (desc == null)
                                                         {
                                                             desc = "获取应用列表失败";
                                                         }
                                                         Toast.makeText(AppListActivity.this, desc, Toast.LENGTH_SHORT)
                                                                 .show();
                                                     }
                                                 }
                                                 catch (JSONException e)
                                                 {
                                                     e.printStackTrace();
                                                     Toast.makeText(AppListActivity.this, "获取应用列表出现错误",
                                                             Toast.LENGTH_SHORT).show();
                                                 }
                                             }

                                             @Override
                                             public void onFailure(String tag, String error)
                                             {
                                                 hideLoading();
                                                 // A network failure only hides the indicator and
                                                 // shows a toast; appData keeps its previous value.
                                                 Toast.makeText(AppListActivity.this, "网络不给力", Toast.LENGTH_SHORT)
                                                         .show();
                                             }

                                         };

    /** 添加到白名单按钮监听 */
    private View.OnClickListener addClickListener  = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // Every item whose enabled flag is true becomes one
                                                      // object, for example {"bag_name": item.name,
                                                      // "app_name": item.description, "open_type": "1"}.
                                                      // The whole array is then sent as a single JSON
                                                      // string.
                                                      JSONArray array = new JSONArray();
                                                      // While appData is still null the array stays empty,
                                                      // and the toast below is shown.
                                                      if (appData != null)
                                                      {
                                                          for (ClockListResponse.ClockItem item : appData.items)
                                                          {
                                                              if (item.enabled)
                                                              {
                                                                  JSONObject object = new JSONObject();
                                                                  try
                                                                  {
                                                                      object.put("bag_name", item.name);
                                                                      object.put("app_name", item.description);
                                                                      object.put("open_type", "1");
                                                                  }
                                                                  catch (JSONException e)
                                                                  {
                                                                      e.printStackTrace();
                                                                  }
                                                                  array.put(object);
                                                              }
                                                          }
                                                      }
                                                      // Nothing is sent for an empty selection.
                                                      if (array.length() == 0)
                                                      {
                                                          Toast.makeText(AppListActivity.this, "至少选择一个应用",
                                                                  Toast.LENGTH_SHORT).show();
                                                      }
                                                      else
                                                      {
                                                          // The indicator is shown only once a request is
                                                          // actually going out.
                                                          showLoading();
                                                          // Class mode posts to setWhitelist with no token;
                                                          // child mode posts to openChildAppList along with
                                                          // authToken.
                                                          if (classMode)
                                                          {
                                                              new ApiService().setWhitelist(targetId, array.toString(),
                                                                      addCallback);
                                                          }
                                                          else
                                                          {
                                                              new ApiService().openChildAppList(targetId, array.toString(), authToken,
                                                                      addCallback);
                                                          }
                                                      }
                                                  }
                                              };

    private RequestThread.RequestListener   addCallback     = new RequestThread.RequestListener()
                                              {

                                                  @Override
                                                  public void onStart(String tag)
                                                  {
                                                  }

                                                  @Override
                                                  public void onSuccess(String tag, String responseString)
                                                  {
                                                      // Hides the indicator first; on success loadApps
                                                      // shows it again for the follow-up request.
                                                      hideLoading();
                                                      try
                                                      {
                                                          JSONObject rootObject = new JSONObject(responseString);
                                                          int returnCode = rootObject.getInt("returnCode");
                                                          if (returnCode == 200)
                                                          {
                                                              // RESULT_OK is what AppWhiteListActivity waits for
                                                              // before it reloads its whitelist. The screen stays
                                                              // open and reloads its own list afterwards.
                                                              AppListActivity.this.setResult(RESULT_OK);
                                                              loadApps();
                                                          }
                                                          else
                                                          {
                                                              // The server's desc is shown when present, otherwise
                                                              // a fixed message about failing to add to the
                                                              // whitelist.
                                                              String desc = rootObject.optString("desc", null);
                                                              if (desc == null)
                                                              {
                                                                  desc = "添加白名单失败";
                                                              }
                                                              Toast.makeText(AppListActivity.this, desc,
                                                                      Toast.LENGTH_SHORT).show();
                                                          }
                                                      }
                                                      catch (JSONException e)
                                                      {
                                                          e.printStackTrace();
                                                          Toast.makeText(AppListActivity.this, "添加白名单出现错误",
                                                                  Toast.LENGTH_SHORT).show();
                                                      }
                                                  }

                                                  @Override
                                                  public void onFailure(String tag, String error)
                                                  {
                                                      hideLoading();
                                                      Toast.makeText(AppListActivity.this, "网络不给力",
                                                              Toast.LENGTH_SHORT).show();
                                                  }

                                              };

    /**
     * Toggles every row together with the select-all box.
     */
    private View.OnClickListener   selectAllClickListener
                                              = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // The box is flipped first and then read back, so
                                                      // the list gets the new state. An unchecked box
                                                      // becomes checked, and every row is set as chosen.
                                                      allChooseView.setCheck(!allChooseView.isChecked());
                                                      appListView.setAllChoose(allChooseView.isChecked());
                                                  }
                                              };

    /**
     * Closes the screen. If an add already succeeded, the RESULT_OK set earlier stays in effect;
     * otherwise no result is set.
     */
    private View.OnClickListener   backClickListener
                                              = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      AppListActivity.this.finish();
                                                  }
                                              };

}
