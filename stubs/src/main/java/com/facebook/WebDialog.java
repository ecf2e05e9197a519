// Stand-in for the Facebook SDK's web dialog settings, under the name the code uses (com.facebook.WebDialog).
package com.facebook;

public class WebDialog {
    private static int theme;

    public static void setWebDialogTheme(int t) { theme = t; }
}
