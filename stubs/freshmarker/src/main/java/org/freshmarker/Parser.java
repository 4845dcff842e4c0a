/*
 * Checks only that comments, string literals, brackets, interpolations, tags and blocks are
 * closed, and splits out the operator and switch-branch symbols while keeping all other text as
 * read. Expression grammar is not parsed, so an input such as ${a +} passes in this stub, whereas
 * FreshMarker's own parser rejects it as a syntax error.
 */
package org.freshmarker;

import ftl.ParseException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.freshmarker.Fragment.Symbol;

/**
 * Stand-in for FreshMarker: parses text, comments, interpolations and directive tags, checks that
 * strings, brackets and blocks are closed, and keeps all as read but for the symbols.
 */
class Parser {

    private static final Set<String> BLOCKS = Set.of("if", "list", "items", "switch", "macro");

    private record Block(String name, int start) {
    }

    private final String text;
    private final List<Object> parts = new ArrayList<>();
    private final StringBuilder verbatim = new StringBuilder();
    private final Deque<Block> blocks = new ArrayDeque<>();
    private int pos;

    Parser(String text) {
        this.text = text;
    }

    Fragment parse() {
        while (pos < text.length()) {
            int start = pos;
            if (text.startsWith("<#--", pos)) {
                int end = text.indexOf("-->", pos + 4);
                if (end < 0) {
                    throw error("unclosed comment", start);
                }
                pos = end + 3;
                verbatim.append(text, start, pos);
            } else if (text.startsWith("${", pos)) {
                pos += 2;
                verbatim.append("${");
                expression('}', start);
            } else if (text.startsWith("</#", pos)) {
                int end = text.indexOf('>', pos);
                if (end < 0) {
                    throw error("unclosed tag", start);
                }
                String name = text.substring(pos + 3, end).trim();
                if (blocks.isEmpty() || !blocks.pop().name().equals(name)) {
                    throw error("unexpected </#" + name + ">", start);
                }
                pos = end + 1;
                verbatim.append(text, start, pos);
            } else if (text.startsWith("<#", pos)) {
                pos += 2;
                while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                    pos++;
                }
                String name = text.substring(start + 2, pos);
                verbatim.append("<#");
                if (name.equals("case") || name.equals("on")) {
                    add(Symbol.SWITCH_CASE);
                } else {
                    verbatim.append(name);
                }
                expression('>', start);
                if (BLOCKS.contains(name) && text.charAt(pos - 2) != '/') {
                    blocks.push(new Block(name, start));
                }
            } else {
                verbatim.append(text.charAt(pos++));
            }
        }
        if (!blocks.isEmpty()) {
            throw error("unclosed <#" + blocks.peek().name() + ">", blocks.peek().start());
        }
        parts.add(verbatim.toString());
        return new Fragment(parts);
    }

    // Reads up to and including the closing character outside string literals and brackets.
    private void expression(char close, int start) {
        Deque<Character> brackets = new ArrayDeque<>();
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == close && brackets.isEmpty()) {
                verbatim.append(c);
                pos++;
                return;
            } else if (c == '"' || c == '\'') {
                int end = pos + 1;
                while (end < text.length() && text.charAt(end) != c) {
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                if (end >= text.length()) {
                    throw error("unterminated string literal", pos);
                }
                verbatim.append(text, pos, end + 1);
                pos = end + 1;
            } else if (!symbol()) {
                if ("([{".indexOf(c) >= 0) {
                    brackets.push(c);
                } else if (")]}".indexOf(c) >= 0 && (brackets.isEmpty() || "([{".indexOf(brackets.pop()) != ")]}".indexOf(c))) {
                    throw error("unbalanced bracket '" + c + "'", pos);
                }
                verbatim.append(c);
                pos++;
            }
        }
        throw error("unclosed " + (close == '}' ? "${" : "tag"), start);
    }

    private boolean symbol() {
        for (Symbol symbol : Symbol.values()) {
            for (String form : List.of(symbol.ascii, symbol.unicode)) {
                if (symbol != Symbol.SWITCH_CASE && text.startsWith(form, pos)) {
                    add(symbol);
                    pos += form.length();
                    return true;
                }
            }
        }
        return false;
    }

    private void add(Symbol symbol) {
        parts.add(verbatim.toString());
        verbatim.setLength(0);
        parts.add(symbol);
    }

    private ParseException error(String message, int at) {
        return new ParseException("line " + (text.substring(0, at).split("\n", -1).length) + ": " + message);
    }
}
