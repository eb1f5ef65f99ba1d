/*
 * Declares the permission string this app uses for the GetuiService component, assembled from
 * concatenated parts.
 */
package com.calnotix.livewp;

/**
 * Contains a map of Android manifest entries.
 */
public final class Manifest {

    public static final class permission {
        public static final java.lang.String livewp
                = "getui.permission.GetuiService"
                + ".com" + ".calnotix" + ".livewp";
    }

}
