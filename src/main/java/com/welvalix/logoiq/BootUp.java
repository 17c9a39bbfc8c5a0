package com.welvalix.logoiq;

/**
 * Empty subclass; all behavior comes from com.welvalix.piq.BootUp.
 */
public class BootUp extends com.welvalix.piq.BootUp
{

    /**
     * Empty subclasses; receiver and service behavior is inherited unchanged.
     */
    public static class BootUpReceiver extends com.welvalix.piq.BootUp.BootUpReceiver {}

    public static class BootUpService extends com.welvalix.piq.BootUp.BootUpService {}

}
