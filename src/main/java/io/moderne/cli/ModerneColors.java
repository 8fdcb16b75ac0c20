/*
 * Wraps text in ANSI bright black, then resets the terminal color.
 */
package io.moderne.cli;

import org.fusesource.jansi.Ansi;

public enum ModerneColors {
    Grey;

    public String highlight(String text) {
        return Ansi.ansi().fgBrightBlack().a(text).reset().toString();
    }
}
