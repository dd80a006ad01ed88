/*
 * Team management screen that shows a team summary and a member list built in code, and passes
 * invite, rename and remove actions to a TeamPresenter. The presenter is attached and loaded in
 * onCreate and detached in onDestroy. Each create or remove reloads through the presenter, which
 * rebinds both the team card and the full member list.
 */
package com.pridevo.paiji.features.team;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.util.UiUtil;

import java.util.List;

/**
 * 团队管理页
 * - 团队信息：名称 / 编号 / 人数 / 角色，点击可创建/修改团队名称
 * - 成员列表（含待加入标记）+ 移除成员
 * - 邀请成员：复制邀请链接到剪贴板
 */
public class TeamManageActivity extends AppCompatActivity implements TeamContract.View {

    private TextView teamInfo;
    private LinearLayout membersContainer;
    private TeamPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        teamInfo = findViewById(R.id.team_info);
        membersContainer = findViewById(R.id.members);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // These lambdas read the presenter field when clicked, so it can be assigned a few lines
        // below.
        findViewById(R.id.invite).setOnClickListener(v -> presenter.invite());
        // 点击团队卡片即可创建/修改团队名称
        teamInfo.setOnClickListener(v -> showCreateTeamDialog());

        presenter = new TeamPresenter();
        presenter.attach(this, this);
        presenter.load();
    }

    private void showCreateTeamDialog() {
        EditText et = new EditText(this);
        et.setHint("团队名称");
        // The typed text is passed untrimmed; the presenter rejects blank names and trims the name
        // before saving.
        new AlertDialog.Builder(this)
                .setTitle(R.string.team_create)
                .setView(et)
                .setPositiveButton(R.string.ok, (dialog, which) -> presenter.createTeam(et.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void bindTeam(Team team) {
        // The team name goes on the first line, the code and member count on the second, and the
        // role on the third. The count is the stored memberCount field, not the size of the bound
        // member list.
        teamInfo.setText(team.name + "\n团队编号：" + team.teamCode + "　成员：" + team.memberCount
                + " 人\n我的角色：" + team.role + "（点击修改团队名称）");
    }

    @Override
    public void bindMembers(List<Member> members) {
        // Rows are rebuilt from scratch on every bind, so the old rows and their remove listeners
        // are dropped first.
        membersContainer.removeAllViews();
        for (Member m : members) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiUtil.dp(this, 16), UiUtil.dp(this, 12),
                    UiUtil.dp(this, 16), UiUtil.dp(this, 12));

            TextView name = new TextView(this);
            // Pending members get the pending label in full-width brackets after their name.
            name.setText(m.name + (m.pending ? "（" + getString(R.string.team_pending) + "）" : ""));
            name.setTextSize(14);
            name.setTextColor(0xFF1A1A1A);
            // Zero width with weight 1 lets the name take all the space left, which pushes the
            // role and remove labels to the right end.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(name);

            TextView role = new TextView(this);
            role.setText(m.role);
            role.setTextSize(11);
            role.setTextColor(0xFF8E8E93);
            row.addView(role);

            TextView remove = new TextView(this);
            remove.setText("移除");
            remove.setTextSize(11);
            remove.setTextColor(0xFFFF3B30);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.leftMargin = UiUtil.dp(this, 12);
            remove.setLayoutParams(rp);
            // Removal happens on tap with no confirmation dialog, passing the captured member id
            // to the presenter.
            remove.setOnClickListener(x -> presenter.removeMember(m.id));
            row.addView(remove);

            membersContainer.addView(row);
        }
    }

    @Override
    public void onInvited(String link) {
        UiUtil.toast(this, getString(R.string.team_invite_tip, link));
    }

    @Override
    public void toast(String msg) {
        UiUtil.toast(this, msg);
    }

    @Override
    public boolean isAlive() {
        // Returns false as soon as finishing starts, even before onDestroy runs.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }
}
