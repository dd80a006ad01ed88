/*
 * Hosts four pages in a ViewPager driven by a custom bottom strip, and guards them with privacy
 * consent, permissions, organization membership and login. Every page change passes through
 * onTabChanged, which may redirect to another page and records the accepted page in lastPosition.
 * Child pages call jumpTab, goCheckin and requireLogin. The activity reaches the fragments through
 * TabAdapter's own list, which follows the instances the pager shows, to reload them or pass on
 * permission and check-in events.
 */
package com.pridevo.paiji.features.main;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.album.AlbumFragment;
import com.pridevo.paiji.features.me.MeFragment;
import com.pridevo.paiji.features.shoot.ShootFragment;
import com.pridevo.paiji.features.task.TaskFragment;
import com.pridevo.paiji.service.AuthGate;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页：底部 4 个 Tab —— 拍摄 / 任务 / 相册 / 我的。
 * 首次进入引导隐私政策与权限说明，并申请相机/定位/存储权限。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These constants are page indices and must match both the adapter's fragment order and the
     * child order of tab_strip.
     */
    public static final int TAB_SHOOT = 0;
    public static final int TAB_TASK = 1;
    public static final int TAB_ALBUM = 2;
    public static final int TAB_ME = 3;

    private ViewPager pager;
    private LinearLayout tabStrip;
    /**
     * Holds the page accepted by the previous onTabChanged call and decides where to send the user
     * when the task page is hidden.
     */
    private int lastPosition = TAB_SHOOT;
    private final List<TextView> tabTexts = new ArrayList<>();
    private final List<ImageView> tabIcons = new ArrayList<>();
    private final int[] tabIconRes = new int[]{
            R.drawable.ic_camera, R.drawable.ic_task, R.drawable.ic_album, R.drawable.ic_me};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppDatabase.get(this); // 提前初始化本地库

        pager = findViewById(R.id.pager);
        tabStrip = findViewById(R.id.tab_strip);

        pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        // A limit of 3 keeps all four pages created next to the current one.
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabStyle(position);
                onTabChanged(position);
            }
        });

        String[] names = {getString(R.string.tab_shoot), getString(R.string.tab_task),
                getString(R.string.tab_album), getString(R.string.tab_me)};
        // Assumes tab_strip has at least four children, each holding tab_name and tab_icon;
        // tapping child i switches to page i without animation.
        for (int i = 0; i < 4; i++) {
            View tab = tabStrip.getChildAt(i);
            TextView tv = tab.findViewById(R.id.tab_name);
            ImageView icon = tab.findViewById(R.id.tab_icon);
            tv.setText(names[i]);
            icon.setImageResource(tabIconRes[i]);
            tabTexts.add(tv);
            tabIcons.add(icon);
            final int pos = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(pos, false));
        }
        // onPageSelected does not fire for the initial page, so the styling and guards for the
        // shooting page are applied here by hand.
        updateTabStyle(TAB_SHOOT);
        onTabChanged(TAB_SHOOT);
        applyTaskTabVisibility();

        showPrivacyThenRequestPermissions();
    }

    /** 任务 Tab：未关联机构（org_name 为空）时隐藏，否则显示。返回是否已隐藏。 */
    public boolean applyTaskTabVisibility() {
        // A missing org_name reads as the empty default, so a user with no stored organization
        // sees no task tab.
        boolean noOrg = AppDatabase.get(this).kvGet("org_name", "").isEmpty();
        tabStrip.getChildAt(TAB_TASK).setVisibility(noOrg ? View.GONE : View.VISIBLE);
        return noOrg;
    }

    /** 首次启动：隐私政策与权限说明（同意后记录并申请权限），已同意直接申请。 */
    private void showPrivacyThenRequestPermissions() {
        AppDatabase db = AppDatabase.get(this);
        // Once consent is stored, the dialog is skipped. The dialog cannot be cancelled, so the
        // user either agrees, which stores the flag before requesting permissions, or declines,
        // which finishes the activity.
        if (db.kvGetBool("privacy_agreed", false)) {
            requestBasePermissions();
            return;
        }
        String msg = "为提供「真实时间 + 真实地点 + 不可篡改」的拍照留痕服务，拍记水印相机需要使用：\n\n"
                + "· 相机：拍摄带水印照片\n"
                + "· 定位：记录拍摄地点、校验打卡范围\n"
                + "· 相册：保存成片、读取样张\n\n"
                + "照片默认仅保存在本机，上传前需你确认。继续使用即表示同意《隐私政策》。";
        new AlertDialog.Builder(this)
                .setTitle("隐私政策与权限说明")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("同意并继续", (d, w) -> {
                    db.kvSet("privacy_agreed", "1");
                    requestBasePermissions();
                })
                .setNegativeButton("暂不同意", (d, w) -> finish())
                .show();
    }

    private void requestBasePermissions() {
        List<String> perms = new ArrayList<>();
        perms.add(android.Manifest.permission.CAMERA);
        perms.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Storage write permission is only requested on Android 9 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> need = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                need.add(p);
            }
        }
        // Only permissions not yet granted are requested, under code 100. When all are already
        // granted, no request is made and onRequestPermissionsResult is not called.
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The shooting page is notified whatever the outcome, including when some permissions were
        // refused.
        if (requestCode == 100) {
            // 权限变化后通知拍摄页
            Fragment f = findCurrentFragment(TAB_SHOOT);
            if (f instanceof ShootFragment) ((ShootFragment) f).onPermissionsChanged();
        }
    }

    private Fragment findCurrentFragment(int position) {
        if (pager.getAdapter() instanceof TabAdapter) {
            // Returns the instance the pager shows (see TabAdapter.instantiateItem); the position
            // must be between 0 and 3.
            return ((TabAdapter) pager.getAdapter()).fragments.get(position);
        }
        return null;
    }

    private void onTabChanged(int position) {
        // 拍摄页隐藏底部导航；其他 Tab 显示导航
        tabStrip.setVisibility(position == TAB_SHOOT ? View.GONE : View.VISIBLE);
        // Task tab visibility is refreshed on every switch, so a change to org_name is picked up
        // at the next page change.
        boolean noOrg = applyTaskTabVisibility();

        // 任务 Tab 被隐藏却处于该 Tab → 兜底跳到相邻 Tab
        if (noOrg && position == TAB_TASK) {
            // Example: coming from album (2) or me (3), lastPosition >= 1 sends the user to
            // shooting (0); coming from shooting, it moves on to album (2). setCurrentItem fires
            // onPageSelected again, so the target page goes through these checks too.
            int to = lastPosition >= TAB_TASK ? TAB_SHOOT : TAB_ALBUM;
            pager.setCurrentItem(to, false);
            updateTabStyle(to);
            lastPosition = to;
            return;
        }
        // 非拍摄 Tab 需登录：未登录拦回拍摄页并弹登录，登录完返回原 Tab
        if (position != TAB_SHOOT && !AuthGate.loggedIn(this)) {
            pager.setCurrentItem(TAB_SHOOT, false);
            updateTabStyle(TAB_SHOOT);
            // The callback moves back to the requested page, which re-enters onTabChanged through
            // onPageSelected now that the user is logged in.
            AuthGate.showLogin(this, () -> {
                pager.setCurrentItem(position, false);
                updateTabStyle(position);
            });
            return;
        }
        // Reaching this point means the page is allowed, so the matching fragment reloads its data
        // each time it is selected.
        if (position == TAB_TASK) {
            Fragment f = findCurrentFragment(TAB_TASK);
            if (f instanceof TaskFragment) ((TaskFragment) f).reload();
        } else if (position == TAB_ALBUM) {
            Fragment f = findCurrentFragment(TAB_ALBUM);
            if (f instanceof AlbumFragment) ((AlbumFragment) f).reload();
        } else if (position == TAB_ME) {
            Fragment f = findCurrentFragment(TAB_ME);
            if (f instanceof MeFragment) ((MeFragment) f).reload();
        }
        lastPosition = position;
    }

    /** 供子页调用：要求登录，完成后刷新「我」并执行后续动作 */
    public void requireLogin(Runnable after) {
        // The me page is reloaded before after runs, so after sees the refreshed page; a null
        // after is accepted.
        AuthGate.require(this, () -> {
            Fragment f = findCurrentFragment(TAB_ME);
            if (f instanceof MeFragment) ((MeFragment) f).reload();
            if (after != null) after.run();
        });
    }

    private void updateTabStyle(int position) {
        for (int i = 0; i < tabTexts.size(); i++) {
            // The selected index gets the highlight color on both its text and icon, and every
            // other tab gets the neutral color.
            int color = (i == position) ? 0xFFFF7A00 : 0xFF86868B;
            tabTexts.get(i).setTextColor(color);
            tabIcons.get(i).setColorFilter(color);
        }
    }

    /** 供子页调用：主动跳转 Tab */
    public void jumpTab(int position) {
        // A real page change goes through onPageSelected just like a tap, so the login and
        // organization guards still apply. The call does nothing before pager is set.
        if (pager != null) pager.setCurrentItem(position, false);
    }

    /** 去打卡：通知拍摄页进入打卡拍摄态，并切到拍摄 Tab */
    public void goCheckin(long taskId, long templateId) {
        // Check-in mode is set on the shooting fragment before the switch, so it is already in
        // place when that page shows.
        Fragment f = findCurrentFragment(TAB_SHOOT);
        if (f instanceof ShootFragment) {
            ((ShootFragment) f).enterCheckinMode(taskId, templateId);
        }
        jumpTab(TAB_SHOOT);
    }

    @Override
    public void onBackPressed() {
        // 非拍摄 Tab 先回拍摄页；已在拍摄页则询问退出
        if (pager != null && pager.getCurrentItem() != TAB_SHOOT) {
            pager.setCurrentItem(TAB_SHOOT, false);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.exit, (d, w) -> finish())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Tab 适配器 */
    static class TabAdapter extends FragmentPagerAdapter {
        final List<Fragment> fragments = new ArrayList<>();

        TabAdapter(FragmentManager fm) {
            // With this behavior only the current page's fragment is resumed, while the other
            // pages stay at most started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragments.add(new ShootFragment());
            fragments.add(new TaskFragment());
            fragments.add(new AlbumFragment());
            fragments.add(new MeFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /** After a recreate the pager reuses the fragments the FragmentManager restored; the list follows them. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, f);
            return f;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
