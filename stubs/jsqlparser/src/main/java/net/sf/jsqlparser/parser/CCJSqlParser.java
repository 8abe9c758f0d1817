// Stand-in (stubs/): JSqlParser 0.7.0's CCJSqlParser reads one statement and then demands the end of
// the input. This one hands out the statements of an input one per call, and null at its end. It
// cuts the input at each ';' outside quotes and lets the 0.7.0 parser, moved to
// net.sf.jsqlparser.parser.generated, parse each piece.
package net.sf.jsqlparser.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import net.sf.jsqlparser.parser.generated.CCJSqlParserConstants;
import net.sf.jsqlparser.parser.generated.ParseException;
import net.sf.jsqlparser.statement.Statement;

public class CCJSqlParser {
	private final String input;
	private int pos = 0;

	public CCJSqlParser(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		try {
			for (int n; (n = reader.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read SQL input", e);
		}
		input = sb.toString();
	}

	/** Returns the next statement, or null once only blanks and comments are left. */
	public Statement Statement() throws ParseException {
		while (pos < input.length()) {
			String piece = nextPiece();
			net.sf.jsqlparser.parser.generated.CCJSqlParser parser =
					new net.sf.jsqlparser.parser.generated.CCJSqlParser(new StringReader(piece));
			if (parser.getToken(1).kind != CCJSqlParserConstants.EOF) {
				return parser.Statement();
			}
		}
		return null;
	}

	/** The text up to the next ';' that is not inside '...' or "...", which is left out. */
	private String nextPiece() {
		char quote = 0;
		int start = pos;
		for (; pos < input.length(); pos++) {
			char c = input.charAt(pos);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == ';') {
				return input.substring(start, pos++);
			}
		}
		return input.substring(start);
	}
}
