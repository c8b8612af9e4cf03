/*
 * Shows the apps currently on the whitelist of a class or a child, removes the checked ones, and
 * opens AppListActivity to add more. loadWhiteList asks for the list with flag "1", and
 * loadCallback keeps it in whiteListData for the view. removeClickListener posts the checked items
 * through setWhitelist or openChildAppList, after which removeCallback fetches the list again.
 * editClickListener forwards the same ID, isClass and token extras to AppListActivity, and
 * onActivityResult reloads only when that screen returns RESULT_OK.
 */
package com.norvirio.teacherrecontrol;

import android.content.Intent;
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

public class AppWhiteListActivity extends BaseActivity
{

    /**
     * Request code for starting AppListActivity; it has to match the check in onActivityResult.
     */
    private final int           requestCode = 100;

    /**
     * Id of either a class or a child, depending on classMode; it is also forwarded to
     * AppListActivity as the "ID" extra.
     */
    private String              targetId;

    /**
     * Read from the "isClass" extra with a default of false, which selects the child calls. It is
     * forwarded unchanged when editing.
     */
    private boolean             classMode;

    /**
     * Token from the "token" extra. Here it is sent only with openChildAppList in child mode and
     * is forwarded to AppListActivity.
     */
    private String              authToken;

    private AppListView         appListView;

    /**
     * Null until the first load succeeds; the remove listener then reads its enabled items.
     */
    private ClockListResponse   whiteListData;

    /**
     * Select-all box; the select-all listener both reads it and flips it.
     */
    private ChooseView          allChooseView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appwhitelist);
        targetId = this.getIntent().getStringExtra("ID");
        classMode = this.getIntent().getBooleanExtra("isClass", false);
        authToken = this.getIntent().getStringExtra("token");
        appListView = (AppListView) this.findViewById(R.id.appwhitelist_list);
        // appListView is looked up before this call because loadCallback writes into it.
        loadWhiteList();
        allChooseView = (ChooseView) this.findViewById(R.id.appwhitelist_all);
        this.findViewById(R.id.appwhitelist_alllayout).setOnClickListener(selectAllClickListener);
        this.findViewById(R.id.appwhitelist_remove).setOnClickListener(removeClickListener);
        this.findViewById(R.id.appwhitelist_edit).setOnClickListener(editClickListener);
        this.findViewById(R.id.back).setOnClickListener(backClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // AppListActivity sets RESULT_OK only after a successful add. Backing out without adding
        // leaves the default RESULT_CANCELED, and the reload is skipped.
        if (requestCode == this.requestCode && resultCode == RESULT_OK)
        {
            loadWhiteList();
        }
    }

    private void loadWhiteList()
    {
        // Shown here and hidden in each loadCallback path. This method is also called again after
        // a remove or an add, so the indicator reappears for each reload.
        showLoading();
        if (classMode)
        {
            // This screen passes "1" to getStudentApps/getChildAppList, while AppListActivity passes
            // "0" to the same calls.
            new ApiService().getStudentApps(targetId, "1", loadCallback);
        }
        else
        {
            // Child mode lists the same "1" flag by targetId, but through getChildAppList.
            new ApiService().getChildAppList(targetId, "1", loadCallback);
        }
    }

    private RequestThread.RequestListener loadCallback      = new RequestThread.RequestListener()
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
                                                              // Replaces whiteListData with the freshly parsed
                                                              // list, which is what the next remove will read.
                                                              whiteListData = gson.fromJson(responseString,
                                                                      ClockListResponse.class);
                                                              appListView.setData(whiteListData);
                                                          }
                                                          else
                                                          {
                                                              // Uses the server's desc when the key is present,
                                                              // otherwise a fixed message about failing to load
                                                              // the whitelist.
                                                              String desc = rootObject.optString("desc", null);
                                                              if (desc == null)
                                                              {
                                                                  desc = "获取白名单数据失败";
                                                              }
                                                              Toast.makeText(AppWhiteListActivity.this, desc,
                                                                      Toast.LENGTH_SHORT).show();
                                                          }
                                                      }
                                                      catch (JSONException e)
                                                      {
                                                          e.printStackTrace();
                                                          Toast.makeText(AppWhiteListActivity.this, "获取白名单数据出现错误",
                                                                  Toast.LENGTH_SHORT).show();
                                                      }
                                                  }

                                                  @Override
                                                  public void onFailure(String tag, String error)
                                                  {
                                                      hideLoading();
                                                      // A network failure only hides the indicator and
                                                      // shows a toast; whiteListData keeps its previous
                                                      // value.
                                                      Toast.makeText(AppWhiteListActivity.this, "网络不给力",
                                                              Toast.LENGTH_SHORT).show();
                                                  }

                                              };

    /** 从白名单中移除按钮监听 */
    private View.OnClickListener   removeClickListener
                                              = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // Builds one JSON object for each checked item with
                                                      // open_type "0". Removal uses the same
                                                      // setWhitelist/openChildAppList calls as
                                                      // AppListActivity's add, which sends "1".
                                                      JSONArray array = new JSONArray();
                                                      // With no data loaded yet the array stays empty, and
                                                      // the toast below is shown.
                                                      if (whiteListData != null)
                                                      {
                                                          for (ClockListResponse.ClockItem item : whiteListData.items)
                                                          {
                                                              // The enabled flag of each item is what marks it as
                                                              // checked for removal.
                                                              if (item.enabled)
                                                              {
                                                                  JSONObject object = new JSONObject();
                                                                  try
                                                                  {
                                                                      object.put("bag_name", item.name);
                                                                      object.put("app_name", item.description);
                                                                      object.put("open_type", "0");
                                                                  }
                                                                  catch (JSONException e)
                                                                  {
                                                                      e.printStackTrace();
                                                                  }
                                                                  array.put(object);
                                                              }
                                                          }
                                                      }
                                                      // No request is sent for an empty selection.
                                                      if (array.length() == 0)
                                                      {
                                                          Toast.makeText(AppWhiteListActivity.this, "至少选择一个应用",
                                                                  Toast.LENGTH_SHORT).show();
                                                      }
                                                      else
                                                      {
                                                          // The indicator is shown only once a request is
                                                          // actually going out; removeCallback hides it.
                                                          showLoading();
                                                          // The endpoint choice matches AppListActivity:
                                                          // setWhitelist for a class, or openChildAppList with
                                                          // authToken for a child.
                                                          if (classMode)
                                                          {
                                                              new ApiService().setWhitelist(targetId, array.toString(),
                                                                      removeCallback);
                                                          }
                                                          else
                                                          {
                                                              new ApiService().openChildAppList(targetId, array.toString(), authToken,
                                                                      removeCallback);
                                                          }
                                                      }
                                                  }
                                              };

    /** 移除白名单回调 */
    private RequestThread.RequestListener   removeCallback  = new RequestThread.RequestListener()
                                              {

                                                  @Override
                                                  public void onStart(String tag)
                                                  {
                                                  }

                                                  @Override
                                                  public void onSuccess(String tag, String responseString)
                                                  {
                                                      // Hidden first; on success loadWhiteList shows it
                                                      // again for the follow-up request.
                                                      hideLoading();
                                                      try
                                                      {
                                                          JSONObject rootObject = new JSONObject(responseString);
                                                          int returnCode = rootObject.getInt("returnCode");
                                                          if (returnCode == 200)
                                                          {
                                                              // On success the list is fetched again rather than
                                                              // edited locally, so the view shows what the server
                                                              // now returns.
                                                              loadWhiteList();
                                                          }
                                                          else
                                                          {
                                                              // A non-200 reply keeps the current list and checks,
                                                              // and shows the server's desc or a fixed removal
                                                              // failure message.
                                                              String desc = rootObject.optString("desc", null);
                                                              if (desc == null)
                                                              {
                                                                  desc = "移除白名单数据失败";
                                                              }
                                                              Toast.makeText(AppWhiteListActivity.this, desc,
                                                                      Toast.LENGTH_SHORT).show();
                                                          }
                                                      }
                                                      catch (JSONException e)
                                                      {
                                                          e.printStackTrace();
                                                          Toast.makeText(AppWhiteListActivity.this, "移除白名单数据出现错误",
                                                                  Toast.LENGTH_SHORT).show();
                                                      }
                                                  }

                                                  @Override
                                                  public void onFailure(String tag, String error)
                                                  {
                                                      hideLoading();
                                                      // A network failure only hides the indicator and
                                                      // shows a toast; the list and its checks stay as
                                                      // they were.
                                                      Toast.makeText(AppWhiteListActivity.this, "网络不给力",
                                                              Toast.LENGTH_SHORT).show();
                                                  }

                                              };

    /** 全选按钮监听 */
    private View.OnClickListener   selectAllClickListener
                                              = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // The box is flipped first and then read back, so
                                                      // the list receives the new state. A checked box
                                                      // becomes unchecked, and every row is cleared.
                                                      allChooseView.setCheck(!allChooseView.isChecked());
                                                      appListView.setAllChoose(allChooseView.isChecked());
                                                  }
                                              };

    /** 编辑白名单按钮监听 */
    private View.OnClickListener   editClickListener
                                              = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // Passes the three extras AppListActivity reads in
                                                      // onCreate, so it works on the same target in the
                                                      // same mode. Its result comes back to
                                                      // onActivityResult under requestCode.
                                                      Intent intent = new Intent(AppWhiteListActivity.this,
                                                              AppListActivity.class);
                                                      intent.putExtra("ID", targetId);
                                                      intent.putExtra("isClass", classMode);
                                                      intent.putExtra("token", authToken);
                                                      AppWhiteListActivity.this.startActivityForResult(intent,
                                                              requestCode);
                                                  }
                                              };

    /** 返回按钮点击监听 */
    private View.OnClickListener   backClickListener
                                              = new View.OnClickListener()
                                              {

                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // Closes the screen without setting a result.
                                                      AppWhiteListActivity.this.finish();
                                                  }
                                              };

}
