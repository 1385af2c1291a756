package jeus.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A StringTokenizer that keeps text in single or double quotes inside one token, delimiters
 * included: <code>-Da="x y" b</code> gives <code>-Da=x y</code> and <code>b</code>. The quote
 * characters are dropped unless returnQuotes is set; delimiters are returned as tokens when
 * returnDelims is set.
 */
public class QuotedStringTokenizer extends StringTokenizer {
	private final String str;
	private final String delim;
	private final boolean returnDelims;
	private final boolean returnQuotes;
	private int position;

	public QuotedStringTokenizer(String str, String delim, boolean returnDelims, boolean returnQuotes) {
		super(str, delim, returnDelims);
		this.str = str;
		this.delim = delim;
		this.returnDelims = returnDelims;
		this.returnQuotes = returnQuotes;
	}

	@Override
	public boolean hasMoreTokens() {
		if (!returnDelims) {
			while (position < str.length() && delim.indexOf(str.charAt(position)) >= 0)
				position++;
		}
		return position < str.length();
	}

	@Override
	public String nextToken() {
		if (!hasMoreTokens())
			throw new NoSuchElementException();
		if (delim.indexOf(str.charAt(position)) >= 0)
			return String.valueOf(str.charAt(position++));
		StringBuilder token = new StringBuilder();
		char quote = 0;
		for (; position < str.length(); position++) {
			char c = str.charAt(position);
			if (quote == 0 && delim.indexOf(c) >= 0)
				break;
			if (quote == 0 && (c == '"' || c == '\'')) {
				quote = c;
			} else if (c == quote) {
				quote = 0;
			} else {
				token.append(c);
				continue;
			}
			if (returnQuotes)
				token.append(c);
		}
		return token.toString();
	}

	@Override
	public int countTokens() {
		int saved = position;
		int count = 0;
		while (hasMoreTokens()) {
			nextToken();
			count++;
		}
		position = saved;
		return count;
	}
}
