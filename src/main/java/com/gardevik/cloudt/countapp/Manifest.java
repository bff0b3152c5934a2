package com.gardevik.cloudt.countapp;

/**
 * Holds the custom permission string declared for this package.
 */
public final class Manifest {
    public static final class permission {

        /**
         * <p>JPush Permission for receiving JPush message</p>
         */
        public static final String JPUSH_MESSAGE = "com.gardevik.cloudt.countapp.permission.JPUSH_MESSAGE";
    }
}
