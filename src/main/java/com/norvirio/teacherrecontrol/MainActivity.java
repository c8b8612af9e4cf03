/*
 * Main screen hosting three fragments in one container, with a RadioGroup choosing which one is
 * visible. A tab change hides the current fragment and shows the chosen one in a single
 * transaction. Each fragment is added, under a fixed tag, the first time its tab is picked. After
 * the activity is recreated, the fragment fields are pointed at the instances the FragmentManager
 * restored by those tags. Each creation also registers the phone saved by LoginActivity as a push
 * tag.
 */
package com.norvirio.teacherrecontrol;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.norvirio.teacherrecontrol.fragment.ClassFragment;
import com.norvirio.teacherrecontrol.fragment.FindFragment;
import com.norvirio.teacherrecontrol.fragment.MineFragment;
import com.norvirio.teacherrecontrol.util.AppUtils;
import com.norvirio.teacherrecontrol.util.FileLogger;

import java.util.LinkedHashSet;
import java.util.Set;

public class MainActivity extends BaseActivity {

    private FragmentManager fragmentManager = getFragmentManager();
    /**
     * All three fragments are created eagerly. Only home is attached in onCreate; the other two
     * wait until their tab is first chosen.
     */
    private ClassFragment homeFragment = new ClassFragment();
    private FindFragment educationFragment = new FindFragment();
    private MineFragment mineFragment = new MineFragment();
    /**
     * The fragment to hide on the next tab change. It is always one of the three fields above.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On a fresh start, only home is added, under the tag "home".
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_content, homeFragment, "home");
            transaction.commit();
        } else { // 重建时系统已恢复添加过的页面，沿用它们而不再重复添加
            // These tags must match the ones used in the add calls. Otherwise the fields would
            // hold new, unattached instances, and the isAdded checks in the tab listener would add
            // duplicates alongside the restored ones.
            homeFragment = (ClassFragment) fragmentManager.findFragmentByTag("home");
            if (fragmentManager.findFragmentByTag("education") != null) {
                educationFragment = (FindFragment) fragmentManager.findFragmentByTag("education");
            }
            if (fragmentManager.findFragmentByTag("mine") != null) {
                mineFragment = (MineFragment) fragmentManager.findFragmentByTag("mine");
            }
        }
        // After recreation this also starts at home, whichever tab was visible before.
        currentFragment = homeFragment;
        RadioGroup group = (RadioGroup) findViewById(R.id.main_group);
        // The listener is attached before the home button is checked. If that check changes the
        // button's state, onCheckedChanged runs and shows home.
        group.setOnCheckedChangeListener(tabCheckListener);
        RadioButton button = (RadioButton) findViewById(R.id.main_escort);
        button.setChecked(true);
        // Uses the phone LoginActivity saved; the default is an empty string.
        String phone = AppUtils.getPreference(this, "teacherPhone", "");
        setPushTag(phone);
    }

    private OnCheckedChangeListener tabCheckListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The previous fragment is hidden first, then the chosen one is shown, so only one is
            // visible after the commit.
            transaction.hide(currentFragment);
            switch (checkedId) {
                // The default branch covers main_escort and any other id. It can show home without
                // adding it, because onCreate always adds or restores home.
                default:
                    transaction.show(homeFragment);
                    currentFragment = homeFragment;
                    break;
                case R.id.main_education:
                    // The isAdded check keeps a second tap from adding the fragment twice. On the
                    // first visit, add and show go into the same transaction.
                    if (!educationFragment.isAdded()) {
                        transaction.add(R.id.main_content, educationFragment, "education");
                    }
                    transaction.show(educationFragment);
                    currentFragment = educationFragment;
                    break;
                case R.id.main_mine:
                    if (!mineFragment.isAdded()) {
                        transaction.add(R.id.main_content, mineFragment, "mine");
                    }
                    transaction.show(mineFragment);
                    currentFragment = mineFragment;
                    break;
            }
            transaction.commit();
        }
    };

    // 推送绑定结果回调
    private TagAliasCallback tagAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
            FileLogger.logInfo("MainActivity", "JPushrBReceiver tagAliasCallback arg0: " + responseCode + " arg1: " + alias + " arg2: " + tags);
            // As in LoginActivity, 0 is logged as success and any other code as failure.
            if (responseCode == 0) {
                System.out.println("aaa---sure");
            } else {
                System.out.println("aaa---fiale");
            }

        }
    };

    private void setPushTag(String userId) {
        Set<String> set = new LinkedHashSet<String>();
        set.add(userId);
        JPushInterface.setTags(getApplicationContext(), set, tagAliasCallback);
    }

}
