/*
 * Builds a screen of five clickable rows that open other screens, share the app, or log out.
 * Sharing needs a JPEG of the launcher icon on storage. The first share writes it under
 * StorageDirs.imageDir, and later shares reuse the existing file without checking storage
 * permission again. On Android M and later, a missing write permission is requested and the share
 * is dropped, so the user must tap again after granting it. Logout blanks the saved password
 * preference, opens the login screen, finishes the host activity and clears the school info held
 * by SessionManager.
 */
package com.norvirio.teacherrecontrol.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.norvirio.teacherrecontrol.AboutActivity;
import com.norvirio.teacherrecontrol.InformationManageActivity;
import com.norvirio.teacherrecontrol.LoginActivity;
import com.norvirio.teacherrecontrol.MessageActivity;
import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.util.AppUtils;
import com.norvirio.teacherrecontrol.util.StorageDirs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MineFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root returns the layout unattached, and the fragment framework
        // attaches the returned view. Layout parameters on the layout's root are not resolved
        // against container.
        View view = inflater.inflate(R.layout.fragment_mine, null);
        view.findViewById(R.id.mine_phone).setOnClickListener(infoListener);
        view.findViewById(R.id.mine_message).setOnClickListener(messageListener);
        view.findViewById(R.id.mine_share).setOnClickListener(shareListener);
        view.findViewById(R.id.mine_about).setOnClickListener(aboutListener);
        view.findViewById(R.id.mine_logout).setOnClickListener(logoutListener);
        return view;
    }

    /**
     * The listeners are instance fields created with the fragment, so every time onCreateView
     * rebuilds the view it reuses the same objects.
     */
    private View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), InformationManageActivity.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener messageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareApp();
        }
    };

    private View.OnClickListener aboutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //清除掉登录的标识
            AppUtils.putPreference(getActivity(),"loginPassword","");
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            // Finishing the host activity after starting the login screen removes it from the back
            // stack, so Back from login does not return here.
            getActivity().finish();
            SessionManager.getInstance().setSchoolInfo(null);
        }
    };

    /**
     * The icon file works as a cache: when it exists, sharing skips both the permission check and
     * the write. When it is missing, a denied permission or a failed write shows a toast and
     * returns before OnekeyShare is built.
     */
    private void shareApp() {
        String savePath = StorageDirs.imageDir;
        File imgFile = new File(savePath, "icon.jpg");
        if (!imgFile.exists()) {
            if (!checkStoragePermission()) {
                Toast.makeText(getActivity(), "请开启文件读写权限", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean saveFinish = saveShareImage(imgFile);
            if (!saveFinish) {
                Toast.makeText(getActivity(), "抱歉，生成分享图片出现问题，请重实验", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The title URL, link and site URL all point at the same guide page. The image is the
        // local file prepared above.
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        //一级标题或微信标题
        oks.setTitle("爱熊宝--引导孩子健康合理玩手机和平板电脑。");
        oks.setTitleUrl("https://app.example/guide/index.html");
        //二级标题或微信正文
        oks.setText("我正在使用爱熊宝，引导孩子健康合理玩手机和平板电脑，一起来使用爱熊宝吧！");
        oks.setImagePath(imgFile.getPath());
        oks.setUrl("https://app.example/guide/index.html");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("https://app.example/guide/index.html");
        //启动分享GUI
        oks.show(getActivity());
    }

    /**
     * Below API 23 it returns true at once, because storage permission is granted at install. From
     * API 23 it checks each permission in the array. At the first missing one, it asks for the
     * whole array with request code 101 and returns false without waiting. The request goes
     * through the activity, so the answer arrives in the activity's onRequestPermissionsResult,
     * and shareApp does not wait for it.
     */
    private boolean checkStoragePermission() {
        //动态申请sd卡读写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (String perm : permissions) {
                if (PackageManager.PERMISSION_GRANTED != getActivity().checkSelfPermission(perm)) {
                    getActivity().requestPermissions(permissions, 101);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the parent directories, decodes the launcher icon and writes it as JPEG at quality
     * 90. Returns true only when compress, flush and close all finish without an exception.
     */
    private boolean saveShareImage(File imgFile) {
        FileOutputStream fos = null;
        try {
            imgFile.getParentFile().mkdirs();
            fos = new FileOutputStream(imgFile);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // 关闭并删除写了一半的图片，下次分享重新生成
            try {
                // fos is non-null here because the constructor can only throw
                // FileNotFoundException, so any IOException comes after the stream opened.
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            imgFile.delete();
        }
        return false;
    }
}
