package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit (no registry serves it): a kit handed to
 * Fabric.with, which reports nothing.
 */
public class Crashlytics {
}
