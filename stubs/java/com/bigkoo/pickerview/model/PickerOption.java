// Stand-in for the options picker library (QueryAccountAct calls it), which is not rebuilt here:
// one option of the picker.
package com.bigkoo.pickerview.model;

public class PickerOption {
    /** The option's id. */
    public String id = "";
    /** Its name. */
    public String name = "";
    /** Its full name, when the app sets one. */
    public String fullName = "";

    /** The text shown for it. */
    public String getPickerViewText() {
        return name;
    }
}
