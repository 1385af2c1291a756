/*
 * Filter text is parsed in the public constructor by recursive descent into a tree of SearchFilter
 * objects: and, or and not nodes hold subFilters, and item nodes hold an attribute id plus either
 * a plain value or, for substring items, a compiled case-insensitive regex. The text and pos
 * fields are parser state, transient and used only during construction. The constructor copies the
 * parsed root's fields into itself, and check then walks that tree against one node's Attributes.
 * format fills a template with escaped arguments before parsing.
 */
package jeus.jndi.jns.server.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;

/**
 * An RFC 2254 search filter, parsed once and checked against the attributes of a node: and (&amp;),
 * or (|), not (!), equality, approximate (taken as equality), ordering, presence and substring
 * items. Values compare as strings, ignoring case.
 */
public class SearchFilter implements Serializable {
    private static final long serialVersionUID = -8317035391916420271L;

    private static final int AND = 0, OR = 1, NOT = 2, EQUAL = 3, GREATER = 4, LESS = 5, PRESENT = 6, SUBSTRING = 7;

    private final int op;
    private String attrId;
    private String value;
    private Pattern pattern;
    private final List<SearchFilter> subFilters = new ArrayList<SearchFilter>();

    private transient String text;
    private transient int pos;

    public SearchFilter(String filter) throws InvalidSearchFilterException {
        text = filter.trim();
        // A bare item such as "cn=x" is wrapped to "(cn=x)".
        if (!text.startsWith("(")) text = "(" + text + ")";
        pos = 0;
        SearchFilter parsed = parse();
        // Text after the first complete filter is rejected: "(a=1)(b=2)" stops at pos 5 of 10 and
        // throws.
        if (pos != text.length()) throw invalid();
        // The root's fields are copied because a constructor cannot hand back the object parse
        // built.
        op = parsed.op;
        attrId = parsed.attrId;
        value = parsed.value;
        pattern = parsed.pattern;
        subFilters.addAll(parsed.subFilters);
    }

    private SearchFilter(int op) {
        this.op = op;
    }

    /**
     * Puts the arguments in place of {0}, {1}... with the characters special to a filter escaped.
     */
    public static String format(String expr, Object[] args) throws InvalidSearchFilterException {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (c != '{') {
                sb.append(c);
                i++;
                continue;
            }
            int end = expr.indexOf('}', i);
            if (end < 0) throw new InvalidSearchFilterException("Unbalanced '{' in " + expr);
            int index;
            try {
                index = Integer.parseInt(expr.substring(i + 1, end));
            } catch (NumberFormatException e) {
                throw new InvalidSearchFilterException("Bad argument index in " + expr);
            }
            // Example: "(cn={0})" with the argument "a*b" gives "(cn=a\2ab)"; a non-numeric index
            // or one past the arguments throws.
            if (index < 0 || index >= args.length) throw new InvalidSearchFilterException("No argument " + index + " for " + expr);
            for (char a : String.valueOf(args[index]).toCharArray()) {
                // Each special character becomes a backslash and two hex digits, the form unescape
                // reads back.
                if (a == '*' || a == '(' || a == ')' || a == '\\' || a == 0) sb.append(String.format("\\%02x", (int) a));
                else sb.append(a);
            }
            i = end + 1;
        }
        return sb.toString();
    }

    private InvalidSearchFilterException invalid() {
        return new InvalidSearchFilterException("Invalid search filter " + text + " at " + pos);
    }

    private SearchFilter parse() throws InvalidSearchFilterException {
        if (pos >= text.length() || text.charAt(pos) != '(') throw invalid();
        pos++;
        SearchFilter f;
        // At the end of the text the character counts as ')', so the item branch handles it and
        // throws.
        char c = pos < text.length() ? text.charAt(pos) : ')';
        if (c == '&' || c == '|') {
            pos++;
            f = new SearchFilter(c == '&' ? AND : OR);
            while (pos < text.length() && text.charAt(pos) == '(') f.subFilters.add(parse());
            if (f.subFilters.isEmpty()) throw invalid();
        } else if (c == '!') {
            pos++;
            f = new SearchFilter(NOT);
            f.subFilters.add(parse());
        } else {
            // An item runs to the next ')', so a ')' inside a value must be escaped.
            int close = text.indexOf(')', pos);
            if (close < 0) throw invalid();
            f = item(text.substring(pos, close));
            pos = close;
        }
        if (pos >= text.length() || text.charAt(pos) != ')') throw invalid();
        pos++;
        return f;
    }

    private SearchFilter item(String item) throws InvalidSearchFilterException {
        int eq = item.indexOf('=');
        // No '=' or an empty attribute id, as in "=x", is invalid.
        if (eq < 1) throw invalid();
        char before = item.charAt(eq - 1);
        int op = EQUAL;
        int idEnd = eq;
        if (before == '>' || before == '<' || before == '~') {
            op = before == '>' ? GREATER : before == '<' ? LESS : EQUAL;
            idEnd = eq - 1;
        }
        String raw = item.substring(eq + 1);
        // Only equality items become presence or substring; in "a>=x*" the star stays part of the
        // compared value.
        if (op == EQUAL && raw.equals("*")) op = PRESENT;
        else if (op == EQUAL && raw.indexOf('*') >= 0) op = SUBSTRING;
        SearchFilter f = new SearchFilter(op);
        f.attrId = item.substring(0, idEnd).trim();
        if (op == SUBSTRING) {
            StringBuilder regex = new StringBuilder();
            // The -1 limit keeps empty pieces; "ab*cd" gives the regex quote(ab), ".*", quote(cd),
            // and matches() needs the whole value, so "abXcd" matches but "abXcdY" does not.
            for (String part : raw.split("\\*", -1)) {
                if (regex.length() > 0 || raw.startsWith("*")) regex.append(".*");
                regex.append(Pattern.quote(unescape(part)));
            }
            f.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        } else {
            f.value = unescape(raw);
        }
        return f;
    }

    private String unescape(String s) throws InvalidSearchFilterException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                try {
                    // A backslash needs two hex digits after it; a short or non-hex escape throws
                    // through the RuntimeException branch.
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (RuntimeException e) {
                    throw invalid();
                }
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean check(Attributes attrs) throws NamingException {
        switch (op) {
        case AND:
            for (SearchFilter f : subFilters) if (!f.check(attrs)) return false;
            return true;
        case OR:
            for (SearchFilter f : subFilters) if (f.check(attrs)) return true;
            return false;
        case NOT:
            return !subFilters.get(0).check(attrs);
        default:
            Attribute attr = attrs == null ? null : attrs.get(attrId);
            // A missing attribute fails every item, so a NOT over it succeeds.
            if (attr == null) return false;
            if (op == PRESENT) return true;
            NamingEnumeration<?> values = attr.getAll();
            while (values.hasMore()) {
                String v = String.valueOf(values.next());
                // Ordering compares strings, so "10" is not >= "9" because '1' sorts before '9'.
                if (op == SUBSTRING ? pattern.matcher(v).matches()
                        : op == EQUAL ? v.equalsIgnoreCase(value)
                        : op == GREATER ? v.compareToIgnoreCase(value) >= 0 : v.compareToIgnoreCase(value) <= 0)
                    return true;
            }
            return false;
        }
    }
}
