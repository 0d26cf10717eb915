/*
 * Holds static int resource ids. PackageUtils resolves two of them with context.getString to get
 * the store URL prefixes.
 */
package com.evletor.resources;

public final class AppResources {

    public static final class ResourceIds {
        public static final int href_blank = 2131230931;
        public static final int href_market = 2131230932;
        public static final int href_store = 2131230933;
        public static final int jsProgress = 2131230938;
    }

    public static final class ProgressIds {
        public static final int jsLayoutProgress = 2131624327;
        public static final int jsImageProgress = 2131624328;
    }
}
