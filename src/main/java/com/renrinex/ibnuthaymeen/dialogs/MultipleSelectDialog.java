/*
 * Shows a non-cancelable dialog with one checkbox per item plus an "all" checkbox, and hands the
 * checked items to a MultipleSelectListener when Done is pressed. The constructor inflates one row
 * per item into checkboxesLayout, keeping checkboxes index-aligned with list, and then applies the
 * starting selection. The all checkbox sets every row through selectAll, and any row toggle clears
 * the all checkbox. In both directions the other listener is detached while state is set, so
 * neither side triggers the other. getSelectedList rebuilds the result from the checkbox states on
 * each call.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.MultipleSelectListener;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectDialog extends Dialog {

    Context context;
    LinearLayout checkboxesLayout;
    CheckBox allCheckBox;
    TextView titleTextView, doneButton, cancelButton;
    /**
     * Items in display order; index i here matches index i in checkboxes.
     */
    private List<? extends MultipleSelectDialogItem> list;
    private CompoundButton.OnCheckedChangeListener allCheckedChangeListener, onCheckedChangeListener;
    LayoutInflater inflater;
    /**
     * Row checkboxes in the same order as list, filled by drawCheckboxes.
     */
    List<CheckBox> checkboxes;
    MultipleSelectListener listener;

    public interface MultipleSelectDialogItem {
        int getId();

        String getValue();
    }

    public void setListener(MultipleSelectListener listener) {
        this.listener = listener;
    }

    public MultipleSelectDialog(final Context context, String title, final List<? extends MultipleSelectDialogItem> list, List<? extends MultipleSelectDialogItem> selectedList, String hint) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        setContentView(R.layout.multiple_select_dialog);

        // The hint's parent container is shown or hidden, so its surrounding layout goes away
        // along with a null or empty hint.
        if(hint != null && !hint.isEmpty()) {
            ((View)findViewById(R.id.hint).getParent()).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.hint)).setText(hint);
        } else {
            ((View)findViewById(R.id.hint).getParent()).setVisibility(View.GONE);
        }

        checkboxesLayout = (LinearLayout) findViewById(R.id.checkboxes_layout);
        allCheckBox = (CheckBox) findViewById(R.id.all_checkbox);


        titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(title);
        doneButton = (TextView) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only shows a toast and keeps the dialog open, so the listener
                // is only called with at least one item.
                if (getSelectedList().isEmpty()) {
                    Toast.makeText(getContext(), getContext().getString(R.string.setect_at_least_one), Toast.LENGTH_SHORT).show();
                } else {
                    if (listener != null) {
                        listener.onSelect(getSelectedList());
                    }
                    dismiss();
                }
            }
        });

        cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        allCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectAll(isChecked);
            }
        };
        allCheckBox.setOnCheckedChangeListener(allCheckedChangeListener);
        // Assigned before drawCheckboxes so every row receives it. Checking or unchecking any row
        // clears the all checkbox with its listener detached, so the other rows keep their state.
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allCheckBox.setOnCheckedChangeListener(null);
                allCheckBox.setChecked(false);
                allCheckBox.setOnCheckedChangeListener(allCheckedChangeListener);
            }
        };

        checkboxes = new ArrayList<>();
        drawCheckboxes();
        // A null selectedList, or one the same size as list, is treated as everything: checking
        // the all box runs selectAll(true). Any other size is matched by id instead; for example,
        // two of three items go to setSelectedList.
        if (selectedList != null && selectedList.size() != list.size()) {
            setSelectedList(selectedList);
        } else {
            allCheckBox.setChecked(true);
        }
    }

    /**
     * Clearing first keeps checkboxes aligned with list on repeat calls; a null list leaves no
     * rows.
     */
    void drawCheckboxes() {
        checkboxesLayout.removeAllViews();
        checkboxes.clear();
        if(list != null) {
            for(int i =0; i< list.size(); i++) {
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.select_checkbox_row, null);
                ((CheckBox)row.findViewById(R.id.checkbox)).setText(list.get(i).getValue());
                ((CheckBox)row.findViewById(R.id.checkbox)).setOnCheckedChangeListener(onCheckedChangeListener);
                checkboxes.add((CheckBox)row.findViewById(R.id.checkbox));
                checkboxesLayout.addView(row);
            }
        }
    }

    private void selectAll(boolean all) {
        for (int i = 0; i < checkboxes.size(); i++) {
            // Detached so each setChecked skips the row listener, which would otherwise reset the
            // all checkbox in the middle of the loop.
            checkboxes.get(i).setOnCheckedChangeListener(null);
            checkboxes.get(i).setChecked(all);
            checkboxes.get(i).setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    private void setSelectedList(List<? extends MultipleSelectDialogItem> selectedList) {
        // CompoundButton only notifies on a change, so if the all box was checked this runs
        // selectAll(false) and every row starts cleared before matching.
        allCheckBox.setChecked(false);
        if (selectedList == null || checkboxes == null || list == null) {
            return;
        }
        for (int i = 0; i < selectedList.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                // Matches by getId, not by object identity. Example: list ids 4, 7, 9 and
                // selectedList [9] check only the checkbox at index 2; ids absent from list are
                // ignored.
                if (selectedList.get(i).getId() == list.get(j).getId()) {
                    checkboxes.get(j).setOnCheckedChangeListener(null);
                    checkboxes.get(j).setChecked(true);
                    checkboxes.get(j).setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
        }
    }

    /**
     * Collects items in list order from the current checkbox states, so Done's two back-to-back
     * calls give the same items.
     */
    private List<? extends MultipleSelectDialogItem> getSelectedList() {
        List result = new ArrayList();
        for (int i = 0; i < checkboxes.size(); i++) {
            if (checkboxes.get(i).isChecked()) {
                result.add(list.get(i));
            }
        }
        return result;
    }
}
