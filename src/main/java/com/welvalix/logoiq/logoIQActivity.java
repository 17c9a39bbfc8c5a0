package com.welvalix.logoiq;

/**
 * Top-level activity. Wraps the PictureIQ library activity.
 */
public class logoIQActivity extends com.welvalix.piq.logoIQActivity
{ }
