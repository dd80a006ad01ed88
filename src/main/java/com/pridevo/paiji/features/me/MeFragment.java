/*
 * Inflates the Me tab, wires each row and button to the presenter, and renders what the presenter
 * binds. Most actions are handed to MainActivity.requireLogin, while avatar and name taps check
 * AuthGate locally. The presenter is created and loaded at the end of onCreateView, loaded again
 * on every onResume, and detached in onDestroyView.
 */
package com.pridevo.paiji.features.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridevo.paiji.PaijiApp;
import com.pridevo.paiji.R;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.service.AuthGate;
import com.pridevo.paiji.util.UiUtil;

/** MVP：「我的」Tab 页。 */
public class MeFragment extends Fragment implements MeContract.View {

    private TextView avatar;
    private TextView name;
    private TextView roleLine;
    private TextView planTitle;
    private TextView planDesc;
    /**
     * Assigned at the end of onCreateView; the click lambdas read this field only when tapped, so
     * wiring them earlier is fine.
     */
    private MePresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        View v = inf.inflate(R.layout.fragment_me, c, false);

        avatar = v.findViewById(R.id.avatar);
        // Logged-out taps ask for login with no follow-up action, unlike entry rows, which pass
        // their action along.
        avatar.setOnClickListener(x -> {
            if (loggedIn()) presenter.openProfile();
            else requireLogin(null);
        });
        v.findViewById(R.id.name).setOnClickListener(x -> {
            if (loggedIn()) presenter.openProfile();
            else requireLogin(null);
        });
        name = v.findViewById(R.id.name);
        roleLine = v.findViewById(R.id.role_line);
        planTitle = v.findViewById(R.id.plan_title);
        planDesc = v.findViewById(R.id.plan_desc);

        // Each entry row shares one sub-layout with icon, label and value views; bindEntry fills
        // the first two, and bindWatermarkName later fills the watermark row's value.
        bindEntry(v.findViewById(R.id.entry_watermark), R.drawable.ic_doc,
                getString(R.string.me_watermark_setting), () -> presenter.openWatermarkSetting());
        bindEntry(v.findViewById(R.id.entry_camera), R.drawable.ic_camera,
                getString(R.string.me_camera_setting), () -> presenter.openCameraSetting());
        bindEntry(v.findViewById(R.id.entry_report), R.drawable.ic_chart,
                getString(R.string.me_report), () -> presenter.openReport());
        bindEntry(v.findViewById(R.id.entry_team), R.drawable.ic_team,
                getString(R.string.me_team), () -> presenter.openTeam());
        bindEntry(v.findViewById(R.id.entry_help), R.drawable.ic_help,
                getString(R.string.me_help), () -> presenter.openHelp());

        v.findViewById(R.id.plan_action).setOnClickListener(x ->
                requireLogin(() -> presenter.openPlan()));
        v.findViewById(R.id.setting).setOnClickListener(x ->
                requireLogin(() -> presenter.openCameraSetting()));
        // Logout is not login-gated; the presenter itself answers a missing token with a toast.
        v.findViewById(R.id.btn_logout).setOnClickListener(x -> presenter.logout());
        v.findViewById(R.id.btn_register).setOnClickListener(x -> {
            // Logged in, the button opens the enterprise upgrade dialog; logged out, it starts
            // registration.
            if (loggedIn()) UpgradeEnterpriseDialog.show(getActivity());
            else presenter.openRegister();
        });

        presenter = new MePresenter();
        presenter.attach(this, requireActivity());
        presenter.load();
        return v;
    }

    private void bindEntry(View row, int icon, String label, Runnable r) {
        ImageView ic = row.findViewById(R.id.icon);
        TextView l = row.findViewById(R.id.label);
        ic.setImageResource(icon);
        l.setText(label);
        row.setOnClickListener(x -> requireLogin(r));
    }

    private void requireLogin(Runnable next) {
        ((MainActivity) requireActivity()).requireLogin(next);
    }

    private boolean loggedIn() { return AuthGate.loggedIn(requireActivity()); }

    /** 重新加载展示内容。 */
    public void reload() {
        // Skipped before onCreateView has created the presenter or once the fragment is detached.
        // onResume also calls this, so load runs twice on first display.
        if (presenter != null && isAdded()) presenter.load();
    }

    @Override public void onResume() {
        super.onResume();
        reload();
    }

    @Override public void bindProfile(String a, String n, String r) {
        avatar.setText(a); name.setText(n); roleLine.setText(r);
        ((MainActivity) requireActivity()).applyTaskTabVisibility();
        View root = getView();
        if (root != null) {
            // Login is inferred from the placeholder name MePresenter.bind passes when no token is
            // stored, so the two strings must stay identical.
            boolean logged = !n.equals("未登录");
            root.findViewById(R.id.btn_logout).setVisibility(logged ? View.VISIBLE : View.GONE);
            // A stored organisation name means registration is done and the button hides. Logged
            // in without one shows the upgrade label; logged out shows the register label.
            boolean registered = logged && !PaijiApp.get().db()
                    .kvGet("org_name", "").isEmpty();
            TextView btn = root.findViewById(R.id.btn_register);
            if (registered) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn.setText(logged ? R.string.me_upgrade_enterprise : R.string.me_register);
            }
        }
    }
    @Override public void bindPlan(String t, String d) { planTitle.setText(t); planDesc.setText(d); }
    @Override public void bindWatermarkName(String n) {
        // Returns without effect when the fragment currently has no view.
        View wm = getView() == null ? null : getView().findViewById(R.id.entry_watermark);
        if (wm == null) return;
        TextView value = wm.findViewById(R.id.value);
        value.setText(n);
    }

    @Override public void setLoggedOut(boolean loggedOut) {
        View root = getView();
        if (root == null) return;
        // One visibility value covers all four sections; each lookup is null-checked, so a layout
        // lacking a section still works.
        int visibility = loggedOut ? View.GONE : View.VISIBLE;
        View profile = root.findViewById(R.id.profile_card);
        View plan = root.findViewById(R.id.plan_card);
        View team = root.findViewById(R.id.entry_team);
        View report = root.findViewById(R.id.entry_report);
        if (profile != null) profile.setVisibility(visibility);
        if (plan != null) plan.setVisibility(visibility);
        if (team != null) team.setVisibility(visibility);
        if (report != null) report.setVisibility(visibility);
    }

    @Override public void toast(String msg) { if (isAdded()) UiUtil.toast(requireContext(), msg); }
    /**
     * Needs both attachment and a view, so it turns false once the view has been destroyed.
     */
    @Override public boolean isAlive() { return isAdded() && getView() != null; }

    @Override public void onDestroyView() {
        if (presenter != null) presenter.detach();
        super.onDestroyView();
    }
}
