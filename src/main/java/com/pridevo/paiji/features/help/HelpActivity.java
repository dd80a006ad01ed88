/*
 * Shows a fixed FAQ list built in code, plus a feedback dialog whose input goes to HelpPresenter.
 * onCreate fills faq_container from the FAQ table, then creates and attaches the presenter. The
 * presenter answers through onFeedbackSent, toast and isAlive, and onDestroy detaches it.
 */
package com.pridevo.paiji.features.help;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.util.UiUtil;

/**
 * 帮助与反馈：常见问题 + 反馈入口（反馈通过 SyncService 发送，失败时存入本地）。
 */
public class HelpActivity extends AppCompatActivity implements HelpContract.View {

    private HelpPresenter presenter;
    private LinearLayout faqContainer;

    /**
     * Each row pairs a question string resource (index 0) with its answer resource (index 1), so
     * adding a row adds one more pair to the page.
     */
    private final int[][] FAQ = {
            {R.string.help_q1, R.string.help_a1},
            {R.string.help_q2, R.string.help_a2},
            {R.string.help_q3, R.string.help_a3},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        faqContainer = findViewById(R.id.faq_container);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.feedback).setOnClickListener(v -> showFeedbackDialog());

        // Views are added in table order: a bold question with space above, then its answer with
        // space below, so each pair stays visually grouped.
        for (int[] qa : FAQ) {
            TextView qView = new TextView(this);
            qView.setText(getString(qa[0]));
            qView.setTextSize(14);
            qView.setTextColor(0xFF1A1A1A);
            qView.setTypeface(null, android.graphics.Typeface.BOLD);
            qView.setPadding(0, UiUtil.dp(this, 10), 0, UiUtil.dp(this, 4));
            faqContainer.addView(qView);

            TextView aView = new TextView(this);
            aView.setText(getString(qa[1]));
            aView.setTextSize(12);
            aView.setTextColor(0xFF8E8E93);
            aView.setLineSpacing(UiUtil.dp(this, 2), 1f);
            aView.setPadding(0, 0, 0, UiUtil.dp(this, 8));
            faqContainer.addView(aView);
        }

        // 末尾提示反馈入口
        TextView tip = new TextView(this);
        tip.setText(getString(R.string.help_feedback_entry));
        tip.setTextSize(12);
        tip.setTextColor(0xFF8E8E93);
        tip.setGravity(android.view.Gravity.CENTER);
        tip.setPadding(0, UiUtil.dp(this, 16), 0, 0);
        // The tip needs full width so that its centered gravity centers it across the container
        // and not inside a box only as wide as the text.
        tip.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        faqContainer.addView(tip);

        // The presenter is created after the views exist, and clicks can only arrive after
        // onCreate returns, so it is set before any feedback click.
        presenter = new HelpPresenter();
        presenter.attach(this, this);
    }

    /**
     * Builds the dialog content in code and passes both fields untrimmed; trimming and the
     * empty-content check happen in the presenter.
     */
    private void showFeedbackDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtil.dp(this, 20);
        box.setPadding(pad, UiUtil.dp(this, 8), pad, 0);

        EditText content = new EditText(this);
        content.setHint(R.string.help_feedback_hint);
        content.setMinLines(3);
        content.setGravity(android.view.Gravity.TOP);
        box.addView(content);

        EditText contact = new EditText(this);
        contact.setHint("联系方式（选填，便于回访）");
        contact.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = UiUtil.dp(this, 10);
        contact.setLayoutParams(clp);
        box.addView(contact);

        // The positive button always closes the dialog, even when the presenter then rejects empty
        // content with a toast.
        new AlertDialog.Builder(this)
                .setTitle(R.string.help_feedback)
                .setView(box)
                .setPositiveButton(R.string.ok, (d, w) -> presenter.sendFeedback(
                        content.getText().toString(), contact.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onFeedbackSent() {
        UiUtil.toast(this, getString(R.string.help_feedback_sent));
    }

    @Override public void toast(String msg) { UiUtil.toast(this, msg); }
    /**
     * Returns false once the activity is finishing or destroyed, so callers can skip UI work on a
     * closing screen.
     */
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }

    @Override protected void onDestroy() {
        // The null check covers a destroy that happens before onCreate reaches the presenter
        // assignment.
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }
}
