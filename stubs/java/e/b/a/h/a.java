// Stand-in for the options picker library, under the name it was shipped with (QueryAccountAct
// calls it), which is not rebuilt here: one option of the picker.
package e.b.a.h;

public class a {
    /** The option's id. */
    public String a = "";
    /** Its name. */
    public String b = "";
    /** Its full path, when the app sets one. */
    public String c = "";

    /** The text shown for it. */
    public String a() {
        return b;
    }
}
