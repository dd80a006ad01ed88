/*
 * Defines the team management contract: the presenter binds team and member data, reports the
 * invite link through onInvited, and handles create and remove requests.
 */
package com.pridevo.paiji.features.team;

import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.mvp.BaseView;

import java.util.List;

/** MVP 契约：团队管理（视图 / 控制） */
public interface TeamContract {

    interface View extends BaseView {
        void bindTeam(Team team);

        void bindMembers(List<Member> members);

        void onInvited(String link);
    }

    interface Presenter {
        void load();

        void invite();

        void createTeam(String name);

        void removeMember(long memberId);
    }
}
