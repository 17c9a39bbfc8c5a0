package com.welvalix.logoiq;

public final class Manifest {
    /**
     * Permission names; C2D_MESSAGE is scoped to this app's own package name.
     */
    public static final class permission {
        /**
         * Permission to receive remote C2DM messages.
         */
        public static final String C2D_MESSAGE = "com.welvalix.logoiq.permission.C2D_MESSAGE";
    }
}
