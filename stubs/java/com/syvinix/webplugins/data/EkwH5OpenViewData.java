// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: how a
// web screen is opened, carried as JSON in the intent extra "openViewJson".
package com.syvinix.webplugins.data;

import java.util.Map;

public class EkwH5OpenViewData {
    public boolean fullScreen;
    public String title;
    /** The native title bar shows the title and a back button above the page. */
    public boolean localTitleBar;
    public String url;
    /** Query parameters added to a remote url. */
    public Map<String, String> data;
    /** The title bar's colour; null keeps the layout's. */
    public NaviBarColor naviBarColor;

    public static class NaviBarColor {
        public int red;
        public int green;
        public int blue;
        public int alpha = 255;
    }
}
