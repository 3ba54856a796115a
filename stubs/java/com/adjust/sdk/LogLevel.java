/* Stand-in for the Adjust SDK's LogLevel (not served on Maven Central): the levels the app picks from. */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    WARN
}
