// Stand-in for the options picker library (QueryAccountAct calls it), which is not rebuilt here:
// a dialog of one or three linked NumberPickers whose OK button hands the chosen indexes to the
// listener.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.model.PickerOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionsPickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3);
    }

    private final Context context;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<PickerOption> level1 = Collections.emptyList();
    private List<? extends List<PickerOption>> level2;
    private List<? extends List<? extends List<PickerOption>>> level3;
    private OnOptionsSelectListener listener;
    private AlertDialog dialog;

    public OptionsPickerView(Context context) {
        this.context = context;
        for (int i = 0; i < pickers.length; i++) {
            pickers[i] = new NumberPicker(context);
            pickers[i].setWrapSelectorWheel(false);
        }
        pickers[0].setOnValueChangedListener((p, oldVal, newVal) -> refresh(1));
        pickers[1].setOnValueChangedListener((p, oldVal, newVal) -> refresh(2));
    }

    /** Three levels; a level-2 list belongs to each level-1 option, a level-3 list to each level-2 one. */
    public void setPicker(List<PickerOption> options1, List<? extends List<PickerOption>> options2, List<? extends List<? extends List<PickerOption>>> options3, boolean linked) {
        // The linked flag is ignored and the levels always cascade here; the library refreshes the
        // lower levels from the chosen upper ones only when linked is true.
        level1 = options1;
        level2 = options2;
        level3 = options3;
        refresh(0);
    }

    /** One level. */
    public void setPicker(List<PickerOption> options) {
        setPicker(options, null, null, false);
    }

    /** Labels after the three levels' texts (unused by this picker). */
    public void setLabels(String label1, String label2, String label3) {
    }

    /**
     * The label is dropped here, while the library shows it beside the wheel's items.
     */
    public void setLabels(String label) {
    }

    /** Preselects the options i, j, k. */
    public void setSelectOptions(int i, int j, int k) {
        pickers[0].setValue(i);
        refresh(1);
        pickers[1].setValue(j);
        refresh(2);
        pickers[2].setValue(k);
    }

    public void setSelectOptions(int i) {
        setSelectOptions(i, 0, 0);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (NumberPicker picker : pickers) {
            if (picker.getVisibility() == android.view.View.VISIBLE) {
                row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        dialog = new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onOptionsSelect(pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue());
                    }
                })
                .create();
        dialog.show();
    }

    /** Fills the levels from level on, each from the options chosen above it. */
    private void refresh(int level) {
        for (int i = level; i < pickers.length; i++) {
            List<PickerOption> options = optionsOf(i);
            NumberPicker picker = pickers[i];
            picker.setVisibility(options == null ? android.view.View.GONE : android.view.View.VISIBLE);
            List<String> names = new ArrayList<>();
            if (options != null) {
                for (PickerOption option : options) {
                    names.add(option.getPickerViewText());
                }
            }
            if (names.isEmpty()) {
                names.add("");
            }
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(names.size() - 1);
            picker.setDisplayedValues(names.toArray(new String[0]));
            picker.setValue(0);
        }
    }

    private List<PickerOption> optionsOf(int level) {
        if (level == 0) {
            return level1;
        }
        int i = pickers[0].getValue();
        if (level == 1) {
            return level2 == null || i >= level2.size() ? null : level2.get(i);
        }
        if (level3 == null || i >= level3.size()) {
            return null;
        }
        List<? extends List<PickerOption>> cities = level3.get(i);
        int j = pickers[1].getValue();
        return j < cities.size() ? new ArrayList<>(cities.get(j)) : null;
    }
}
