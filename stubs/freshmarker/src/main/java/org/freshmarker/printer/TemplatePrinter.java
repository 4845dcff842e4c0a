package org.freshmarker.printer;

import java.util.List;

import org.freshmarker.Fragment.Symbol;

/**
 * Stand-in for FreshMarker: prints a parsed template back as it was read, the operators in their
 * Unicode or ASCII form and each switch branch as 'case' or 'on'.
 */
public class TemplatePrinter {

    private final boolean unicode;
    private final boolean switchCase;

    public TemplatePrinter(boolean unicode, boolean switchCase) {
        this.unicode = unicode;
        this.switchCase = switchCase;
    }

    public String print(List<Object> parts) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Symbol symbol) {
                out.append(symbol.form(symbol == Symbol.SWITCH_CASE ? switchCase : unicode));
            } else {
                out.append(part);
            }
        }
        return out.toString();
    }
}
