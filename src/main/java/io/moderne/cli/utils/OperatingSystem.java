/*
 * Detects Windows from the os.name property, ignoring case; unset means not Windows.
 */
package io.moderne.cli.utils;

public class OperatingSystem {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
