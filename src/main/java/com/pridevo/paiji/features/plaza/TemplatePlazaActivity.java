/*
 * Template plaza screen for logged-in users: a category grid built in code, a search box and a
 * two-column grid of featured templates. Every input goes to PlazaPresenter. Search results and
 * featured templates share one adapter. Tapping a card applies the template and returns RESULT_OK,
 * long-pressing toggles its favourite, and category cells open the template library.
 */
package com.pridevo.paiji.features.plaza;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.Category;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.service.AuthGate;
import com.pridevo.paiji.ui.TemplatePreviewView;
import com.pridevo.paiji.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/** 模板广场：推荐模板列表 + 分类入口；按分类 / 全部跳转模板库，设为当前后返回。 */
public class TemplatePlazaActivity extends AppCompatActivity implements PlazaContract.View {

    private GridLayout catGrid;
    private RecyclerView featured;
    private EditText search;
    private FeaturedAdapter adapter;
    private PlazaPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login, the login prompt is shown and the activity finishes before any view or
        // presenter exists, which is why onDestroy checks presenter for null.
        if (!AuthGate.loggedIn(this)) {
            AuthGate.showLogin(this, null);
            finish();
            return;
        }
        setContentView(R.layout.activity_plaza);

        catGrid = findViewById(R.id.cat_grid);
        featured = findViewById(R.id.featured);
        search = findViewById(R.id.search);

        adapter = new FeaturedAdapter();
        featured.setLayoutManager(new GridLayoutManager(this, 2));
        featured.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.search_icon).setOnClickListener(v -> search.requestFocus());
        // Both all-category entries pass 0 as the category id.
        findViewById(R.id.all_category).setOnClickListener(v -> presenter.openCategory(0));
        findViewById(R.id.view_all).setOnClickListener(v -> presenter.openCategory(0));

        // The click and text listeners created before the presenter read the field only when they
        // fire, after onCreate has assigned it.
        buildCategoryGrid();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int b, int c) {
                // Each keystroke runs a full search with the trimmed text and replaces the
                // featured list; clearing the box sends an empty keyword.
                presenter.search(s == null ? "" : s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        presenter = new PlazaPresenter();
        presenter.attach(this, this);
        presenter.loadFeatured();
    }

    /** 分类网格：图标 + 文字。 */
    private void buildCategoryGrid() {
        catGrid.removeAllViews();
        // One cell per entry of Category.all, in that order.
        for (Category c : Category.all()) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Weight 1 with zero width spreads the cells evenly across the grid's columns.
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.width = 0;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.setMargins(0, UiUtil.dp(this, 6), 0, UiUtil.dp(this, 6));
            cell.setLayoutParams(lp);

            TextView tile = new TextView(this);
            int s = UiUtil.dp(this, 40);
            tile.setLayoutParams(new LinearLayout.LayoutParams(s, s));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(UiUtil.dp(this, 14));
            bg.setColor(c.tileColor);
            tile.setBackground(bg);
            tile.setGravity(Gravity.CENTER);
            // The tile shows only the first character of the category name, on a rounded
            // background in the category's tile colour.
            tile.setText(String.valueOf(c.name.charAt(0)));
            tile.setTextColor(c.color);
            tile.setTextSize(16);
            cell.addView(tile);

            TextView name = new TextView(this);
            name.setText(c.name);
            name.setTextColor(0xFF1A1A1A);
            name.setTextSize(10);
            name.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = UiUtil.dp(this, 4);
            name.setLayoutParams(tlp);
            cell.addView(name);

            // Each cell captures its own category id for its click handler.
            final int cid = c.id;
            cell.setOnClickListener(v -> presenter.openCategory(cid));
            catGrid.addView(cell);
        }
    }

    @Override
    public void bindFeatured(List<WatermarkTemplate> list) {
        adapter.submit(list);
    }

    @Override
    public void selected(String templateName) {
        // RESULT_OK marks that a template was chosen before the screen closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override public void toast(String msg) { UiUtil.toast(this, msg); }
    /**
     * False once the activity is finishing or destroyed.
     */
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }

    @Override
    protected void onDestroy() {
        // presenter is null when the login check finished the activity early.
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }

    /* ===== 精选模板列表适配器 ===== */

    class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.VH> {
        /**
         * The adapter's own list: submit clears it and copies in the new entries, treating null as
         * empty.
         */
        private final List<WatermarkTemplate> data = new ArrayList<>();

        void submit(List<WatermarkTemplate> list) {
            data.clear();
            if (list != null) data.addAll(list);
            // The whole grid redraws on each submit, including every search keystroke.
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_plaza_featured, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            WatermarkTemplate t = data.get(pos);
            h.preview.setTemplate(t);
            // The caption prefers a non-empty description and falls back to the name.
            h.caption.setText(t.description != null && !t.description.isEmpty() ? t.description : t.name);
            // Tapping applies the template; a long press toggles the favourite and returns true,
            // so the tap does not also fire.
            h.itemView.setOnClickListener(v -> presenter.useTemplate(t));
            h.itemView.setOnLongClickListener(v -> {
                presenter.favorite(t);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the preview and caption views, found once per inflated card.
         */
        class VH extends RecyclerView.ViewHolder {
            TemplatePreviewView preview;
            TextView caption;

            VH(View v) {
                super(v);
                preview = v.findViewById(R.id.preview);
                caption = v.findViewById(R.id.caption);
            }
        }
    }
}
