/*
 * Handles team screen actions over TeamModel. load binds the team and its members, and invite
 * copies a join link built from the team code to the clipboard. Create and remove write through
 * the model, then call load to refresh the screen.
 */
package com.pridevo.paiji.features.team;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.mvp.BasePresenter;

/** Presenter：团队管理业务，依赖 TeamModel 读写本地数据。 */
public class TeamPresenter extends BasePresenter<TeamContract.View> implements TeamContract.Presenter {

    private TeamModel model;

    @Override
    protected void onCreateView(TeamContract.View view) {
        model = new TeamModel(activity());
    }

    @Override
    public void load() {
        if (!isAttached()) return;
        view().bindTeam(model.team());
        view().bindMembers(model.members());
    }

    @Override
    public void invite() {
        Team team = model.team();
        // 邀请链接：固定前缀 + 团队编号
        String link = "https://paiji.example/join/" + team.teamCode;
        // 复制到剪贴板，方便用户粘贴发出去
        ClipboardManager cm = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is skipped, but onInvited still shows the link.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("邀请链接", link));
        }
        if (isAttached()) view().onInvited(link);
    }

    @Override
    public void createTeam(String name) {
        // Null, empty or whitespace-only input is rejected. Otherwise the name is trimmed, so "
        // Alpha " is saved as "Alpha".
        if (name == null || name.trim().isEmpty()) {
            toast("请输入团队名称");
            return;
        }
        Team team = model.team();
        team.name = name.trim();
        model.updateTeam(team);
        toast("团队已创建：" + team.name);
        load();
    }

    @Override
    public void removeMember(long memberId) {
        model.removeMember(memberId);
        toast("已移除成员");
        load();
    }
}
