/*
 * Hosts the watermark template picker screen and acts as its MVP view. It wires the tabs, category
 * chips, search box and two-column grid to TplPanelPresenter, then renders whatever the presenter
 * pushes back. Screen state is three fields: the source tab, a single category id and a trimmed
 * keyword. Every user change updates one of them and calls presenter.load with all three. The
 * login check runs before any view exists, and the presenter is created and attached last, after
 * chips and listeners, to do the initial load.
 */
package com.pridevo.paiji.features.tplpanel;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.Category;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.service.AuthGate;
import com.pridevo.paiji.ui.FlowLayout;
import com.pridevo.paiji.ui.TemplatePreviewView;
import com.pridevo.paiji.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/** 模板面板：搜索框、分类标签流式排列（末尾为搜索标签）、两列预览网格、悬浮精选入口、
 *  无结果时的联系客服入口。两个 Tab：团队资源 / 我的模板。 */
public class TemplatePanelActivity extends AppCompatActivity implements TplPanelContract.View {

    /**
     * Passed unchanged to load and switchTabStyle; the tab listeners only ever set 1 or 2.
     */
    private int source = WatermarkTemplate.SRC_TEAM;  // 1=团队资源 2=我的模板
    /**
     * Zero means no category filter; tapping the selected chip again resets it to 0, so at most
     * one chip is highlighted.
     */
    private int categoryId = 0;        // 0=全部（单选）

    private RecyclerView grid;
    private FlowLayout chipFlow;
    private EditText search;
    private TextView emptyAsk;
    private TextView tabTeamText, tabMineText;
    private View tabTeamLine, tabMineLine;
    private TplAdapter adapter;
    /**
     * Starts empty so chip taps before any typing send an empty keyword rather than null.
     */
    private String keyword = "";
    /**
     * Holds the chips in creation order with the search chip always last; updateChipStyle relies
     * on that order to map positions to category ids.
     */
    private final List<TextView> chips = new ArrayList<>();

    private TplPanelPresenter presenter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Users who are not logged in are sent to login and the activity ends here, leaving
        // presenter null, which onDestroy checks for.
        if (!AuthGate.loggedIn(this)) { AuthGate.showLogin(this, null); finish(); return; }
        setContentView(R.layout.activity_tpl_panel);
        grid = findViewById(R.id.grid);
        chipFlow = findViewById(R.id.chip_flow);
        search = findViewById(R.id.search);
        emptyAsk = findViewById(R.id.empty_ask);
        tabTeamText = findViewById(R.id.tab_team_text);
        tabMineText = findViewById(R.id.tab_mine_text);
        tabTeamLine = findViewById(R.id.tab_team_line);
        tabMineLine = findViewById(R.id.tab_mine_line);

        adapter = new TplAdapter();
        // Two columns of previews; the adapter is created once and refilled through submit on
        // every load.
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        findViewById(R.id.close).setOnClickListener(v -> finish());
        // Tab taps change only source and keep the category and keyword; the tab highlight is
        // repainted by switchTabStyle from inside load.
        findViewById(R.id.tab_team).setOnClickListener(v -> { source = WatermarkTemplate.SRC_TEAM; presenter.load(source, categoryId, keyword); });
        findViewById(R.id.tab_mine).setOnClickListener(v -> { source = WatermarkTemplate.SRC_MINE; presenter.load(source, categoryId, keyword); });
        findViewById(R.id.featured_float).setOnClickListener(v -> presenter.openFeatured());
        emptyAsk.setOnClickListener(v -> presenter.contactUs());
        findViewById(R.id.contact_link).setOnClickListener(v -> presenter.contactUs());

        buildChips();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed so that spaces alone do not change the query; every keystroke triggers a
                // new load.
                keyword = s == null ? "" : s.toString().trim();
                presenter.load(source, categoryId, keyword);
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        // 调用方可通过 categoryId 预选分类
        categoryId = getIntent().getIntExtra("categoryId", 0);
        // Chips were built before the intent extra was read, so they are restyled here; for
        // example an extra of 3 highlights the third chip.
        updateChipStyle();

        // The listeners set above read presenter only when they fire, so creating it after them is
        // enough.
        presenter = new TplPanelPresenter();
        presenter.attach(this, this);
        // The initial load uses an empty keyword, matching the empty field.
        presenter.load(source, categoryId, "");
    }

    /** 流式标签：各分类 + 末尾搜索标签（点击聚焦搜索框）。 */
    private void buildChips() {
        chipFlow.setGap(8, 8);
        for (Category c : Category.all()) {
            final int cid = c.id;
            TextView tv = makeChip(c.name);
            // Toggle rule: with categoryId 2, tapping chip id 2 gives 0 (all), while tapping id 4
            // gives 4.
            tv.setOnClickListener(v -> { categoryId = (categoryId == cid) ? 0 : cid; updateChipStyle(); presenter.load(source, categoryId, keyword); });
            chips.add(tv); chipFlow.addView(tv);
        }
        // The trailing search chip filters nothing; it only focuses the search box and is skipped
        // by updateChipStyle.
        TextView searchChip = makeChip(getString(R.string.tpl_chip_search));
        searchChip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_small, 0, 0, 0);
        searchChip.setCompoundDrawablePadding(UiUtil.dp(this, 4));
        searchChip.setOnClickListener(v -> search.requestFocus());
        chips.add(searchChip); chipFlow.addView(searchChip);
        updateChipStyle();
    }

    /**
     * Builds an unselected chip with 12sp text, 12dp horizontal and 6dp vertical padding, and the
     * default background and dark text that updateChipStyle later swaps.
     */
    private TextView makeChip(String text) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextSize(12); tv.setGravity(Gravity.CENTER);
        int p = UiUtil.dp(this, 12);
        tv.setPadding(p, UiUtil.dp(this, 6), p, UiUtil.dp(this, 6));
        tv.setBackgroundResource(R.drawable.bg_chip);
        tv.setTextColor(0xFF1A1A1A);
        return tv;
    }

    /** 高亮当前分类标签（末尾搜索标签不参与）；第 i 个标签对应分类 id i+1。 */
    private void updateChipStyle() {
        // Stops one short of the end to skip the search chip; with five categories plus search, i
        // runs 0 to 4. When categoryId is 0, no i + 1 matches, so every chip shows unselected.
        for (int i = 0; i < chips.size() - 1; i++) {
            boolean sel = (i + 1) == categoryId;
            chips.get(i).setBackgroundResource(sel ? R.drawable.bg_chip_selected : R.drawable.bg_chip);
            chips.get(i).setTextColor(sel ? 0xFFFF7A00 : 0xFF1A1A1A);
        }
    }

    // ---------- View ----------

    @Override public void bindTemplates(List<WatermarkTemplate> list) { adapter.submit(list); }

    @Override public void showEmpty(boolean show) { emptyAsk.setText(R.string.tpl_empty_ask); emptyAsk.setVisibility(show ? View.VISIBLE : View.GONE); }

    /**
     * Called by every load: src 1 makes the team label orange and bold with an orange underline;
     * any other value does the same for the mine tab.
     */
    @Override public void switchTabStyle(int src) {
        boolean team = src == WatermarkTemplate.SRC_TEAM;
        tabTeamText.setTextColor(team ? 0xFFFF7A00 : 0xFF1A1A1A);
        tabMineText.setTextColor(team ? 0xFF1A1A1A : 0xFFFF7A00);
        tabTeamText.setTypeface(null, team ? Typeface.BOLD : Typeface.NORMAL);
        tabMineText.setTypeface(null, team ? Typeface.NORMAL : Typeface.BOLD);
        tabTeamLine.setBackgroundColor(team ? 0xFFFF7A00 : 0x00000000);
        tabMineLine.setBackgroundColor(team ? 0x00000000 : 0xFFFF7A00);
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller learns only that a template was
     * chosen; the model has already stored it as the default.
     */
    @Override public void closeWithResult() { setResult(RESULT_OK, new Intent()); finish(); }

    @Override public void toast(String msg) { UiUtil.toast(this, msg); }

    /**
     * Reports false once the activity is finishing or destroyed.
     */
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }

    // ---------- 预览网格适配器 ----------

    class TplAdapter extends RecyclerView.Adapter<TplAdapter.VH> {
        /**
         * Own list refilled on submit, so later changes to the list passed in do not alter what
         * the grid shows.
         */
        private final List<WatermarkTemplate> data = new ArrayList<>();

        void submit(List<WatermarkTemplate> list) {
            data.clear();
            if (list != null) data.addAll(list);
            // Full refresh, since the whole list is replaced rather than diffed.
            notifyDataSetChanged();
        }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tpl, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(VH h, int position) {
            WatermarkTemplate t = data.get(position);
            h.preview.setTemplate(t);
            h.label.setText(t.name);
            // Listeners are rebound on every bind so a recycled holder always acts on the template
            // now at its position.
            h.itemView.setOnClickListener(v -> presenter.select(t));
            // Returning true consumes the long press, so it toggles the favourite without also
            // firing the click that selects.
            h.itemView.setOnLongClickListener(v -> { presenter.toggleFavorite(t); return true; });
        }

        @Override public int getItemCount() { return data.size(); }

        class VH extends RecyclerView.ViewHolder {
            TemplatePreviewView preview;
            TextView label;
            VH(View v) { super(v); preview = v.findViewById(R.id.preview); label = v.findViewById(R.id.label); }
        }
    }

    /**
     * presenter is null when the login check ended onCreate early, hence the guard.
     */
    @Override protected void onDestroy() { if (presenter != null) presenter.detach(); super.onDestroy(); }
}
