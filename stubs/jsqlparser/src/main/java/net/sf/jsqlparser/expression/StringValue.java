// Stand-in (stubs/): replaces JSqlParser 0.7.0's StringValue, adding LeafValue and equality by
// value.
package net.sf.jsqlparser.expression;

public class StringValue implements Expression, LeafValue {
	private String value;

	/** Takes the quoted token text, 'abc', and keeps what lies between the quotes. */
	public StringValue(String escapedValue) {
		value = escapedValue.substring(1, escapedValue.length() - 1);
	}

	public String getValue() {
		return value;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public boolean equals(Object o) {
		return o instanceof StringValue && ((StringValue) o).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return "'" + value + "'";
	}
}
