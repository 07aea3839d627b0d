// Stand-in for the options picker library, under the name it was shipped with (QueryAccountAct
// calls it), which is not rebuilt here: a dialog of one or three linked NumberPickers whose OK
// button hands the chosen indexes to the listener.
package e.b.a;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import e.b.a.h.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class f_2 {
    public interface OptionsSelectListener {
        void onSelected(int options1, int options2, int options3);
    }

    private final Context context;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<a> level1 = Collections.emptyList();
    private List<? extends List<a>> level2;
    private List<? extends List<? extends List<a>>> level3;
    private OptionsSelectListener listener;
    private AlertDialog dialog;

    public f_2(Context context) {
        this.context = context;
        for (int i = 0; i < pickers.length; i++) {
            pickers[i] = new NumberPicker(context);
            pickers[i].setWrapSelectorWheel(false);
        }
        pickers[0].setOnValueChangedListener((p, oldVal, newVal) -> refresh(1));
        pickers[1].setOnValueChangedListener((p, oldVal, newVal) -> refresh(2));
    }

    /** Three levels; a level-2 list belongs to each level-1 option, a level-3 list to each level-2 one. */
    public void e(List<a> options1, List<? extends List<a>> options2, List<? extends List<? extends List<a>>> options3, boolean linked) {
        level1 = options1;
        level2 = options2;
        level3 = options3;
        refresh(0);
    }

    /** One level. */
    public void d(List<a> options) {
        e(options, null, null, false);
    }

    /** Labels after the three levels' texts (unused by this picker). */
    public void b(String label1, String label2, String label3) {
    }

    public void a(String label) {
    }

    /** Preselects the options i, j, k. */
    public void g(int i, int j, int k) {
        pickers[0].setValue(i);
        refresh(1);
        pickers[1].setValue(j);
        refresh(2);
        pickers[2].setValue(k);
    }

    public void f(int i) {
        g(i, 0, 0);
    }

    public void c(OptionsSelectListener listener) {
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
                        listener.onSelected(pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue());
                    }
                })
                .create();
        dialog.show();
    }

    /** Fills the levels from level on, each from the options chosen above it. */
    private void refresh(int level) {
        for (int i = level; i < pickers.length; i++) {
            List<a> options = optionsOf(i);
            NumberPicker picker = pickers[i];
            picker.setVisibility(options == null ? android.view.View.GONE : android.view.View.VISIBLE);
            List<String> names = new ArrayList<>();
            if (options != null) {
                for (a option : options) {
                    names.add(option.a());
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

    private List<a> optionsOf(int level) {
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
        List<? extends List<a>> cities = level3.get(i);
        int j = pickers[1].getValue();
        return j < cities.size() ? new ArrayList<>(cities.get(j)) : null;
    }
}
