package com.eg.appshell;

/**
 * Written by hand, as no data binding compiler runs in this build: the ids of the view model's
 * {@code @Bindable} properties.
 */
public class BR {
    public static final int loadingVisibility = 1;
    public static final int noNetworkVisibility = 2;
    public static final int webViewVisibility = 3;
}
