/*
 * Album tab screen with a row of filter chips, a search box and a three-column photo grid. Every
 * chip tap or keystroke turns the current keyword, category and today flag into a presenter load.
 * The presenter sends back the header text, the photo list and the empty state. It is attached in
 * onCreateView, after the adapter exists, and detached in onDestroyView; onResume reloads with the
 * current filters. Tapping a grid cell hands its record to the presenter to open.
 */
package com.pridevo.paiji.features.album;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.util.UiUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 底部「相册」Tab：筛选条 + 搜索 + 3 列网格。 */
public class AlbumFragment extends Fragment implements AlbumContract.View {

    private TextView title, subtitle, empty;
    private RecyclerView grid;
    private LinearLayout chipBar;
    private EditText search;
    private PhotoAdapter adapter;
    private AlbumPresenter presenter;

    private final List<TextView> chips = new ArrayList<>();
    private int categoryId = 0;      // 0=全部 1=考勤 2=巡检
    private boolean todayOnly = false;
    /**
     * Trimmed search text; selectChip may replace an empty keyword with a fixed one for the last
     * chip.
     */
    private String keyword = "";

    /**
     * The order matters because selectChip maps each index to a filter, so reordering labels
     * changes what each chip filters.
     */
    private static final String[] CHIP_LABELS = {"全部", "今日", "考勤打卡", "项目巡检", "材料验收"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_album, container, false);
        title = v.findViewById(R.id.title);
        subtitle = v.findViewById(R.id.subtitle);
        grid = v.findViewById(R.id.grid);
        empty = v.findViewById(R.id.empty);
        chipBar = v.findViewById(R.id.chip_bar);
        search = v.findViewById(R.id.search);

        // presenter is still unassigned here; the lambda reads the field when a cell is tapped,
        // not now.
        adapter = new PhotoAdapter(p -> presenter.openPhoto(p));
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        grid.setAdapter(adapter);
        v.findViewById(R.id.refresh).setOnClickListener(x -> presenter.refresh());

        presenter = new AlbumPresenter();
        // Must happen before buildChips, because selectChip(0) calls load, which returns early on
        // a presenter that is not attached.
        presenter.attach(this, requireActivity());

        buildChips();

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Fires on every character, so each keystroke runs a full reload with the current
            // chip's filters.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyword = s == null ? "" : s.toString().trim();
                presenter.load(keyword, categoryId, todayOnly);
            }
            @Override public void afterTextChanged(Editable e) {}
        });

        // Loads unfiltered, the same state that chip 0 sets.
        presenter.load("", 0, false);
        return v;
    }

    /**
     * Clears the old chip views first so repeated calls don't duplicate chips, then selects the
     * first chip, which also triggers a load.
     */
    private void buildChips() {
        chipBar.removeAllViews();
        chips.clear();
        for (int i = 0; i < CHIP_LABELS.length; i++) {
            TextView c = new TextView(requireContext());
            c.setText(CHIP_LABELS[i]);
            c.setTextSize(11);
            c.setGravity(android.view.Gravity.CENTER);
            int p = UiUtil.dp(requireContext(), 10);
            c.setPadding(p, UiUtil.dp(requireContext(), 5), p, UiUtil.dp(requireContext(), 5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiUtil.dp(requireContext(), 6);
            c.setLayoutParams(lp);
            // Copy of the loop index so each listener keeps its own value.
            final int idx = i;
            c.setOnClickListener(x -> selectChip(idx));
            chipBar.addView(c);
            chips.add(c);
        }
        selectChip(0);
    }

    /**
     * Resets every filter and rereads the search box before applying one chip, so chips are
     * mutually exclusive. For example, tapping 今日 after 考勤打卡 gives categoryId 0 and todayOnly
     * true. Index 4 filters by keyword rather than category, and only when the box is empty; a
     * typed keyword wins.
     */
    private void selectChip(int idx) {
        categoryId = 0; todayOnly = false; keyword = search.getText() == null ? "" : search.getText().toString().trim();
        switch (idx) {
            case 1: todayOnly = true; break;
            case 2: categoryId = 1; break;
            case 3: categoryId = 2; break;
            case 4: if (keyword.isEmpty()) keyword = "材料"; break;
        }
        // Restyles every chip so exactly one shows the dark selected look.
        for (int i = 0; i < chips.size(); i++) {
            TextView c = chips.get(i);
            boolean on = (i == idx);
            c.setBackgroundResource(on ? R.drawable.bg_chip_dark : R.drawable.bg_chip);
            c.setTextColor(on ? 0xFFFFFFFF : 0xFF1A1A1A);
        }
        // The null check lets selectChip run before a presenter exists without failing.
        if (presenter != null) presenter.load(keyword, categoryId, todayOnly);
    }

    /** 外部触发刷新（如切到本 Tab 时）。 */
    public void reload() { if (presenter != null && isAdded()) presenter.load(keyword, categoryId, todayOnly); }

    /**
     * Reloads each time the fragment resumes, picking up records stored while it was hidden;
     * reload does nothing if the fragment is not added.
     */
    @Override public void onResume() { super.onResume(); reload(); }

    // ───── AlbumContract.View ─────
    @Override public void bindHeader(String tt, String sub) { title.setText(tt); subtitle.setText(sub); }
    @Override public void bindPhotos(List<PhotoRecord> photos) { adapter.submit(photos); }
    /**
     * The empty label and the grid are toggled as opposites, so only one is ever visible.
     */
    @Override public void showEmpty(boolean isEmpty) { empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE); grid.setVisibility(isEmpty ? View.GONE : View.VISIBLE); }
    @Override public void toast(String msg) { if (isAdded()) UiUtil.toast(requireContext(), msg); }
    /**
     * True only between view creation and destruction while attached.
     */
    @Override public boolean isAlive() { return isAdded() && getView() != null; }

    /**
     * Detaching before super means later load calls, which check isAttached, return without
     * touching destroyed views.
     */
    @Override public void onDestroyView() { if (presenter != null) presenter.detach(); super.onDestroyView(); }

    /** 相册 3 列网格适配器。 */
    static class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.VH> {
        interface OnClick { void onClick(PhotoRecord p); }
        /**
         * The adapter's own copy; submit replaces its whole contents.
         */
        private final List<PhotoRecord> data = new ArrayList<>();
        private final OnClick onClick;
        /**
         * One formatter is reused for every badge instead of being created on each bind.
         */
        private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
        PhotoAdapter(OnClick c) { this.onClick = c; }
        /**
         * A null list empties the grid, and notifyDataSetChanged rebinds every cell with no
         * diffing.
         */
        void submit(List<PhotoRecord> p) { data.clear(); if (p != null) data.addAll(p); notifyDataSetChanged(); }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            PhotoRecord p = data.get(pos);
            // 3 列网格：按父容器宽度把卡片高定为 w/3 - 2*margin(4dp*density)，每张同尺寸
            int parentWidth = h.itemView.getParent() instanceof View ? ((View) h.itemView.getParent()).getWidth() : 0;
            if (parentWidth > 0) {
                int marginPx = (int) (4 * h.itemView.getResources().getDisplayMetrics().density);
                // For example, a width of 1080px at density 3 gives a 12px margin and a size of
                // 1080/3 - 24 = 336px.
                int size = parentWidth / 3 - marginPx * 2;
                if (h.itemView.getLayoutParams().height != size) h.itemView.getLayoutParams().height = size;
            }
            // An empty thumbPath, not null, marks a missing thumbnail and makes the full image
            // path be used instead.
            String tp = p.thumbPath.isEmpty() ? p.path : p.thumbPath;
            // Decodes on the UI thread during bind; a null result shows the album icon instead.
            Bitmap bm = UiUtil.decodeSampled(tp, 480);
            // Clipping is turned on only for real bitmaps, so only they get the rounded outline
            // set up in VH.
            if (bm != null) { h.image.setImageBitmap(bm); h.image.setClipToOutline(true); }
            else h.image.setImageResource(R.drawable.ic_album);
            h.badge.setText(p.badgeText(hm));
            // The listener is reset on every bind, so a recycled holder opens the record it now
            // shows.
            h.itemView.setOnClickListener(x -> onClick.onClick(p));
        }
        @Override public int getItemCount() { return data.size(); }

        static class VH extends RecyclerView.ViewHolder {
            ImageView image; TextView badge;
            VH(@NonNull View v) {
                super(v);
                image = v.findViewById(R.id.image); badge = v.findViewById(R.id.badge);
                image.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline outline) {
                        // A 14dp radius in pixels, e.g. 42px at density 3, applied to the view's
                        // current size.
                        float rr = 14 * view.getResources().getDisplayMetrics().density;
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rr);
                    }
                });
            }
        }
    }
}
