/*
 * Wraps AppDatabase for the team screen: reads the team and member list, saves team edits and
 * deletes members by id.
 */
package com.pridevo.paiji.features.team;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.mvp.BaseModel;

import java.util.List;

/** Model：团队与成员的读写，业务边界收敛（禁跨层直接操作）。 */
public class TeamModel extends BaseModel {

    private final AppDatabase db;

    public TeamModel(Context context) {
        super(context);
        this.db = AppDatabase.get(context);
    }

    public Team team() {
        return db.team();
    }

    public List<Member> members() {
        return db.members();
    }

    public void updateTeam(Team team) {
        db.updateTeam(team);
    }

    public void removeMember(long memberId) {
        db.removeMember(memberId);
    }

    public Member pendingMember(long memberId) {
        // Scans a fresh members() read and returns the first member with a matching id, or null
        // when none matches.
        for (Member m : members()) if (m.id == memberId) return m;
        return null;
    }
}
