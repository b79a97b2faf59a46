/*
 * Receives the items chosen in a MultipleSelectDialog, typed as any subtype of its item class.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.renrinex.ibnuthaymeen.dialogs.MultipleSelectDialog;

import java.util.List;

public interface MultipleSelectListener {
    void onSelect(List<? extends MultipleSelectDialog.MultipleSelectDialogItem> selectedItems);
}
