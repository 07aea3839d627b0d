// Stand-in for the phone operator's one-click sign-in SDK (cc.lkme.linkaccount), which is not
// rebuilt here: how the authorisation page looks, with the app's own views on it.
package cc.lkme.linkaccount;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AuthUIConfig {
    /** Views the app adds to the page (with their click listeners). */
    public List<View> customViewList = new ArrayList<>();
    /** What the page's policy links run. */
    public List<View.OnClickListener> appPrivacyClickerList = new ArrayList<>();
}
