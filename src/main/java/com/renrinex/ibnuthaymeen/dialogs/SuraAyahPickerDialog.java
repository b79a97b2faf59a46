/*
 * Lets the user pick a sura by name and an ayah number within it, then passes the chosen Sora and
 * ayah to an ISuraAyahSelector on OK. initalizeView loads every Sora, builds the name array for
 * the sura wheel and a number-to-Sora map, and then sets the starting sura and ayah. Each sura
 * change rebuilds the ayah wheel's range and labels from that sura's ayat count. suraNo and ayahNo
 * hold the current picks, which OK reads.
 */
package com.renrinex.ibnuthaymeen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Sora;
import com.renrinex.ibnuthaymeen.interfaces.ISuraAyahSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuraAyahPickerDialog extends Dialog {

    private List<Sora> soraList;
    /**
     * Keyed by Sora.getNum, so a sura picker value in 1..114 looks up its Sora directly.
     */
    private Map<Integer, Sora> soraMap;
    NumberPicker ayatPicker;
    NumberPicker surasPicker;
    private String[] soraNames;

    //Pickers Values
    int suraNo; // Sura
    int ayahNo; //Ayah

    private ISuraAyahSelector iSuraAyahSelector;

    /**
     * suraNo must be a sura number in 1..114 that exists in soraMap. resourcesContext supplies only
     * the button labels.
     */
    public SuraAyahPickerDialog(Context context, int suraNo, int ayahNo, Context resourcesContext) {
        super(context, R.style.DialogThemeNoMargins);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sura_ayah_picker_ar);
        this.ayatPicker = (NumberPicker) findViewById(R.id.suraayahpicker_pk_ayat);
        this.surasPicker = (NumberPicker) findViewById(R.id.suraayahpicker_pk_sura);
        this.suraNo = suraNo;
        this.ayahNo = ayahNo;
        initalizeView(resourcesContext);
    }

    private void initalizeView(Context resourcesContext) {
        soraList = Sora.getAll(getContext());
        soraMap = new HashMap<>();
        soraNames = new String[soraList.size()];
        for (int i = 0; i < soraList.size(); i++) {
            soraNames[i] = soraList.get(i).getName();
            soraMap.put(soraList.get(i).getNum(), soraList.get(i));
        }
        this.surasPicker.setWrapSelectorWheel(false);
        this.ayatPicker.setWrapSelectorWheel(false);
        this.surasPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.ayatPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.surasPicker.setMinValue(1);
        this.surasPicker.setMaxValue(114);
        // Picker value v shows soraNames[v-1], so names follow the order Sora.getAll returns them
        // rather than being looked up by number.
        this.surasPicker.setDisplayedValues(soraNames);
        this.surasPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                suraNo = newVal;
                updateAyahPicker(soraMap.get(suraNo));
            }
        });
        // A programmatic setValue does not fire the change listener, so the ayah wheel is built
        // explicitly on the next line.
        this.surasPicker.setValue(suraNo);
        updateAyahPicker(soraMap.get(suraNo));
        this.ayatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                ayahNo = newVal;
            }
        });
        // Runs after the ayah range exists; NumberPicker clamps a value outside 1..ayatCount into
        // that range.
        this.ayatPicker.setValue(ayahNo);

        ((Button) findViewById(R.id.suraayahpicker_btn_cancel)).setText(resourcesContext.getString(R.string.cancel));
        findViewById(R.id.suraayahpicker_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((Button) findViewById(R.id.suraayahpicker_btn_ok)).setText(resourcesContext.getString(R.string.ok));
        findViewById(R.id.suraayahpicker_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read from the wheel because ayahNo is only set by its change listener, and a
                // sura change can reset the range without updating the field.
                ayahNo = ayatPicker.getValue();
                // setSuraAyahListener must be called before OK is pressed, since the selector is
                // used here directly.
                iSuraAyahSelector.onSuraAndAyahSelected(soraMap.get(suraNo), ayahNo);
                dismiss();
            }
        });
    }

    private void updateAyahPicker(Sora selectedSora) {
        // Labels are cleared first so the previous sura's label array is never paired with the new
        // range. Example: a sura with 7 ayat gets labels "1" to "7" and range 1..7.
        this.ayatPicker.setDisplayedValues(null);
        int ayatCount = selectedSora.getAyatCount();
        String[] ayatNumbers = new String[ayatCount];
        for (int i = 1; i <= ayatCount; i++) {
            ayatNumbers[i - 1] = "" + i;
        }
        this.ayatPicker.setMinValue(1);
        this.ayatPicker.setMaxValue(ayatCount);
        this.ayatPicker.setDisplayedValues(ayatNumbers);
    }

    public void setSuraAyahListener(ISuraAyahSelector iSuraAyahSelector) {
        this.iSuraAyahSelector = iSuraAyahSelector;
    }
}
