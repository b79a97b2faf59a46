/*
 * Builds a search form that inflates its own layout, keeps one mutable Criteria (sura, ayah
 * number, and the selected values for each filter id) and mirrors that state into its text views.
 * Clicking the sura or ayah field opens a picker dialog placed just under the field row. Clicking
 * one of the three mapped filter rows opens a multiple-select dialog, and its choice is written
 * back into the criteria before updateViewWithCriteria redraws the labels. init must fill
 * filtersViewGroup, soraList and filterMap before it calls initCriteria, because that method reads
 * all three. The search button passes the same live Criteria object to the listener, and only once
 * both fields pass validate.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Filter;
import com.renrinex.ibnuthaymeen.data.Sora;
import com.renrinex.ibnuthaymeen.dialogs.MultipleSelectDialog;
import com.renrinex.ibnuthaymeen.dialogs.SuraAyahPickerDialog;
import com.renrinex.ibnuthaymeen.interfaces.ISuraAyahSelector;
import com.renrinex.ibnuthaymeen.interfaces.MultipleSelectListener;
import com.renrinex.ibnuthaymeen.interfaces.OnMenuItemSelectedListener;
import com.renrinex.ibnuthaymeen.interfaces.SearchViewListener;
import com.renrinex.ibnuthaymeen.utilities.ResizeHeightAnimation;
import com.renrinex.ibnuthaymeen.utilities.UiUtilities;
import com.gallelio.util.UiUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchView extends LinearLayout {

    /**
     * These ids key both filterMap and Criteria.filtersValues. Only LENGTH, DATE and FAME get a
     * row in filtersViewGroup, so any other id can sit in the criteria with no label and no way to
     * edit it here.
     */
    public static final int METHOD_FILTER_ID = 1;
    public static final int DATE_FILTER_ID = 2;
    public static final int TOPIC_FILTER_ID = 3;
    public static final int ATHAR_FILTER_ID = 4;
    public static final int FAME_FILTER_ID = 6;
    public static final int LENGTH_FILTER_ID = 7;
    private SearchViewListener listener;
    TextView searchEditText;
    TextView ayaEditText;
    TextView soraEditText;
    Button searchButton;
    private ViewGroup filtersLayout;
    /**
     * Holds the last nonzero height of filtersLayout, so an expand animation knows what height to
     * grow back to after a collapse has left the layout at 0.
     */
    private int filtersLayoutHeight;
    private HashMap<Integer, Filter> filterMap;
    /**
     * Maps a filter id to its row. Child 0 of each row shows the filter name and child 1 shows the
     * joined selected values, and code below reads the children by those indexes.
     */
    private HashMap<Integer, ViewGroup> filtersViewGroup;
    /**
     * The single state object that every dialog and popup here writes into. setCurrentCriteria
     * replaces it as a whole.
     */
    private Criteria currentCriteria;
    private List<Sora> soraList;
    private Dialog soraPopupWindow;
    private Dialog ayaPopupWindow;
    /**
     * Kept in a field so onConfigurationChange can move it while it is showing.
     */
    private SuraAyahPickerDialog suraAyahPickerDialog;

    public SearchView(Context context) {
        super(context);
        init();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setListener(SearchViewListener listener) {
        this.listener = listener;
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children under this
        // LinearLayout, which is why the findViewById calls below find them.
        layoutInflater.inflate(R.layout.search_view, this);
        searchEditText = (TextView) findViewById(R.id.search_edittext);
        ayaEditText = (TextView) findViewById(R.id.search_aya_edittext);
        soraEditText = (TextView) findViewById(R.id.search_sora_edittext);
        searchEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that happen before setListener is called are dropped.
                if (listener != null) {
                    listener.onSearchEditTextClicked();
                }
            }
        });
        soraEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoraAyaPicker();
            }
        });
        ayaEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoraAyaPicker();
            }
        });
        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Validation runs only when a listener is set. On failure the empty fields get
                    // error markers and nothing is sent.
                    if (validate()) {
                        listener.onSearchButtonClicked(getSearchCriteria());
                    }
                }
            }
        });

        filtersLayout = (ViewGroup) findViewById(R.id.search_filters_layout);
        filtersViewGroup = new HashMap<>();
        filtersViewGroup.put(LENGTH_FILTER_ID, (ViewGroup) findViewById(R.id.search_filter_1));
        filtersViewGroup.put(DATE_FILTER_ID, (ViewGroup) findViewById(R.id.search_filter_2));
        filtersViewGroup.put(FAME_FILTER_ID, (ViewGroup) findViewById(R.id.search_filter_3));

        // This must load before initCriteria, which takes soraList.get(0) as the default sura and
        // so needs a nonempty list.
        soraList = Sora.getAll(getContext());
        filterMap = Filter.getFilterMap(getContext());
        initCriteria();
    }

    private void showSoraAyaPicker() {
        // A new picker is built on each click, preset to the current sura number and ayah.
        suraAyahPickerDialog = new SuraAyahPickerDialog(getContext(), currentCriteria.sora.getNum(), currentCriteria.ayaNum,
                getContext());
        suraAyahPickerDialog.setSuraAyahListener(new ISuraAyahSelector() {
            @Override
            public void onSuraAndAyahSelected(Sora sora, int aya) {
                setSoraAyaNum(aya, sora);
            }
        });
        // The window position is set before show so the dialog appears already anchored under the
        // row.
        adaptSoraAyaPickerSize(suraAyahPickerDialog);
        suraAyahPickerDialog.show();
    }

    private void adaptSoraAyaPickerSize(Dialog dialog) {
        int[] location = new int[2];
        // The sura field's grandparent is used as the anchor row, and the dialog copies that row's
        // width and left edge.
        View parent = (View) this.soraEditText.getParent().getParent();
        parent.getLocationOnScreen(location);
        // The status bar height is taken off the screen y coordinate. For example, a row at screen
        // y 300 with a 24 px status bar and a height of 80 gives wmlp.y = 276 + 80 + 3 dp
        // converted to pixels.
        location[1] -= UiUtilities.getStatusBarHeight(getContext());
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        // Top-left gravity makes x and y offsets from the window's top-left corner, so the dialog
        // is not centred.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.width = parent.getWidth();
        wmlp.x = location[0];
        wmlp.y = location[1] + parent.getHeight() + (int) UiUtil.convertDpToPixel(3, getContext());
        window.setAttributes(wmlp);
    }

    private void showSoraPopup() {
        List<String> soras = new ArrayList<>();
        for (int i = 0; i < this.soraList.size(); i++) {
            soras.add(soraList.get(i).getName());
        }
        this.soraPopupWindow = showPopup(this.soraEditText, soras, new OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemClicked(int position) {
                Sora sora = soraList.get(position);
                // The current ayah is kept only when it is strictly below the new sura's ayah
                // count, otherwise it becomes 1. For example, ayah 5 stays 5 in a sura of 20 ayat
                // and becomes 1 in a sura of 5.
                int aya = currentCriteria.ayaNum < sora.getAyatCount() ? currentCriteria.ayaNum : 1;
                setSoraAyaNum(aya, sora);
                // The field read here is assigned from showPopup's return value, which happens
                // before the popup can take a click.
                soraPopupWindow.dismiss();
            }
        });
    }

    private void showAyaPopup() {
        List<String> ayat = new ArrayList<>();
        // Labels start at 1, so the clicked list position p maps to ayah p + 1 below.
        for (int i = 1; i <= currentCriteria.sora.getAyatCount(); i++) {
            ayat.add(i + "");
        }
        this.ayaPopupWindow = showPopup(this.ayaEditText, ayat, new OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemClicked(int position) {
                setSoraAyaNum(position + 1, currentCriteria.sora);
                ayaPopupWindow.dismiss();
            }
        });
    }

    private Dialog showPopup(View view, List<String> items, final OnMenuItemSelectedListener listener) {
        int[] location = new int[2];
        // Uses the full display height from the system resources, not the height of this view's
        // window.
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        View parent = (View) view.getParent();
        parent.getLocationOnScreen(location);
        location[1] -= UiUtilities.getStatusBarHeight(getContext());
        // Caps the list at the space left below the anchor row. For example, a 1920 px screen, a
        // row top of 276 after the status bar adjustment and a row height of 80 leave 1564 px.
        int maxHeight = screenHeight - (location[1] + parent.getHeight());
        SelelctItemView contentView = new SelelctItemView(getContext(), items, R.layout.select_item_row, R.id.textview);
        contentView.setMaxHeight(maxHeight);
        // Passes the clicked position through to the caller's listener unchanged.
        contentView.setListener(new OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemClicked(int position) {
                listener.onMenuItemClicked(position);
            }
        });
        Dialog popup = new Dialog(getContext(), R.style.DialogThemeNoMargins);
        popup.setContentView(contentView);
        Window window = popup.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.width = parent.getWidth();
        wmlp.x = location[0];
        wmlp.y = location[1] + parent.getHeight();
        // Places the popup directly under the anchor row with the row's width, like the picker but
        // with no 3 dp gap.
        window.setAttributes(wmlp);
        popup.show();
        return popup;
    }

    /**
     * The host has to call this. If the picker is open it is hidden, re-anchored to the row's
     * current position and width, then shown again. If the picker was never opened or is closed,
     * nothing happens.
     */
    public void onConfigurationChange() {
        if (suraAyahPickerDialog != null && suraAyahPickerDialog.isShowing()) {
            suraAyahPickerDialog.dismiss();
            adaptSoraAyaPickerSize(suraAyahPickerDialog);
            suraAyahPickerDialog.show();
        }
    }

    /**
     * Defaults to ayah 1 of the first sura with every value of every filter selected, which
     * joinFilterValuesText then shows as the all label.
     */
    private void initCriteria() {
        this.currentCriteria = new Criteria();
        this.currentCriteria.ayaNum = 1;
        this.currentCriteria.sora = soraList.get(0);
        this.currentCriteria.filtersValues = new HashMap<>();
        for (final Map.Entry<Integer, Filter> entry : this.filterMap.entrySet()) {
            // Each filter gets a fresh list, so adding to or removing from the criteria's list
            // leaves the Filter's own value list untouched.
            List<Filter.FilterValue> value = new ArrayList<>();
            value.addAll(entry.getValue().getValues());
            this.currentCriteria.filtersValues.put(entry.getKey(), value);
            // Filters without a row still get their full value list in the criteria, but no click
            // handler or label.
            if (!filtersViewGroup.containsKey(entry.getKey())) {
                continue;
            }
            ViewGroup filterViewGroup = filtersViewGroup.get(entry.getKey());
            // The loop variable is final, so each row's click listener keeps its own filter entry.
            filterViewGroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterOptions(entry.getValue());
                }
            });
            TextView filterTextView = (TextView) filterViewGroup.getChildAt(0);
            filterTextView.setText(entry.getValue().getName());
        }
        updateViewWithCriteria();
    }

    /**
     * Uses the passed object as is, without copying, and redraws from it. Its sora and
     * filtersValues must be non-null because the redraw reads both.
     */
    public void setCurrentCriteria(Criteria currentCriteria) {
        this.currentCriteria = currentCriteria;
        updateViewWithCriteria();
    }

    /**
     * Sets the position on request from outside and also receives the result of the picker and
     * both popups. Only the sura and ayah labels are redrawn.
     */
    public void setSoraAyaNum(int aya, Sora sora) {
        this.currentCriteria.sora = sora;
        this.currentCriteria.ayaNum = aya;
        updateSoraAyaView();
    }

    private void updateSoraAyaView() {
        ayaEditText.setText(this.currentCriteria.ayaNum + "");
        soraEditText.setText(this.currentCriteria.sora.getName());
    }

    private void updateFiltersView() {
        for (Map.Entry<Integer, List<Filter.FilterValue>> entry : currentCriteria.filtersValues.entrySet()) {
            if (!filtersViewGroup.containsKey(entry.getKey())) {
                continue;
            }
            ViewGroup group = filtersViewGroup.get(entry.getKey());
            TextView textView = (TextView) group.getChildAt(1);
            // The total comes from filterMap, so selecting every value shows the all label instead
            // of listing each value.
            textView.setText(joinFilterValuesText(entry.getValue(), ", ", filterMap.get(entry.getKey()).getValues().size(), "الكل"));
        }
    }

    private void updateViewWithCriteria() {
        updateSoraAyaView();
        updateFiltersView();
    }

    /**
     * Returns allText when values has exactly allValuesCount entries. Otherwise it joins each
     * value's text with seperator and leaves no trailing separator. For example, A and B out of 4
     * with ", " gives "A, B", and an empty list out of a nonzero total gives an empty string.
     */
    public static String joinFilterValuesText(List<Filter.FilterValue> values, String seperator, int allValuesCount, String allText) {
        if (values.size() == allValuesCount) {
            return allText;
        } else {
            String result = "";
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    result += values.get(i).getValue();
                    if (i != values.size() - 1) {
                        result += seperator;
                    }
                }
            }
            return result;
        }
    }

    private void showFilterOptions(final Filter filter) {
        String footer = "";
        // Only the length filter's dialog gets a footer hint. All other filters pass an empty
        // footer.
        if (filter.getId() == LENGTH_FILTER_ID) {
            footer = getResources().getString(R.string.filter_hint);
        }
        // Passes the filter's full value list and the selection currently stored for that filter
        // id.
        MultipleSelectDialog multipleSelectDialog = new MultipleSelectDialog(getContext(), filter.getName(), filter.getValues(), currentCriteria.filtersValues.get
                (filter.getId()), footer);
        multipleSelectDialog.setListener(new MultipleSelectListener() {
            @Override
            public void onSelect(List<? extends MultipleSelectDialog.MultipleSelectDialogItem> list) {
                // The dialog's list replaces the whole stored selection for this id, then both the
                // sura/ayah and filter labels redraw.
                currentCriteria.filtersValues.put(filter.getId(), (List<Filter.FilterValue>) list);
                updateViewWithCriteria();
            }
        });
        multipleSelectDialog.show();
    }

    /**
     * The animated path reads the open state from a height of 0 and the plain path reads it from
     * visibility, matching how showFilters hides the layout in each mode.
     */
    public void toggleFilters(boolean animate) {
        if (animate) {
            showFilters(filtersLayout.getHeight() == 0, true);
        } else {
            showFilters(filtersLayout.getVisibility() != View.VISIBLE, false);
        }
    }

    public void showFilters(boolean show, boolean animate) {
        if (animate) {
            // The height is stored only while it is nonzero, so a collapsed layout does not
            // overwrite it. Expanding before any height has been stored animates from 0 to 0.
            if (filtersLayout.getHeight() != 0) {
                filtersLayoutHeight = filtersLayout.getHeight();
            }
            // Builds the resize in either direction between 0 and the stored height, and starts it
            // on the parent rather than on filtersLayout.
            ResizeHeightAnimation animation = show ? new ResizeHeightAnimation(filtersLayout, 0, filtersLayoutHeight) : new
                    ResizeHeightAnimation(filtersLayout, filtersLayoutHeight, 0);
            ((View) filtersLayout.getParent()).startAnimation(animation);
        } else {
            // GONE also removes the layout's space, unlike INVISIBLE.
            filtersLayout.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private boolean validate() {
        boolean result = true;
        // Both fields are always checked, with no early return, so each empty field gets its own
        // marker.
        if (this.soraEditText.getText().toString().trim().isEmpty()) {
            // A non-null empty message marks the field without error text. setError(null) below
            // clears the marker once the field is filled.
            this.soraEditText.setError("");
            result = false;
        } else {
            this.soraEditText.setError(null);
        }

        if (this.ayaEditText.getText().toString().trim().isEmpty()) {
            this.ayaEditText.setError("");
            result = false;
        } else {
            this.ayaEditText.setError(null);
        }
        return result;
    }

    /**
     * Returns the live object, so later edits in this view change what the caller holds.
     */
    public Criteria getSearchCriteria() {
        return this.currentCriteria;
    }

    /**
     * Serialization also covers sora and the value lists, so their types must be serializable for
     * it to succeed.
     */
    public static class Criteria implements Serializable {
        public int ayaNum;
        public Sora sora;
        public HashMap<Integer, List<Filter.FilterValue>> filtersValues;

        /**
         * Flattens the selected value ids of every filter into one list of strings in HashMap
         * iteration order. Ids from different filters are not kept apart, and the list is empty
         * when nothing is selected.
         */
        public List<String> getFiltersValuesIds() {
            List<String> filtersValuesIds = new ArrayList<>();
            for (Map.Entry<Integer, List<Filter.FilterValue>> entry : filtersValues.entrySet()) {
                for (int i = 0; i < entry.getValue().size(); i++) {
                    filtersValuesIds.add(entry.getValue().get(i).getId() + "");
                }
            }
            return filtersValuesIds;
        }
    }
}
