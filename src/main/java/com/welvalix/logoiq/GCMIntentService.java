package com.welvalix.logoiq;

/**
 * Empty subclass; all behavior is inherited from com.welvalix.piq.GCMIntentService.
 */
public class GCMIntentService extends com.welvalix.piq.GCMIntentService
{
}
