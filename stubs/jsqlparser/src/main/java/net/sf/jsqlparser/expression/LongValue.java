// Stand-in (stubs/): replaces JSqlParser 0.7.0's LongValue, which lacks a LongValue(long)
// constructor, LeafValue, and equality by value.
package net.sf.jsqlparser.expression;

public class LongValue implements Expression, LeafValue {
	private long value;
	private String stringValue;

	/** Takes the token text of an integer literal, which may start with a sign. */
	public LongValue(String value) {
		if (value.charAt(0) == '+') {
			value = value.substring(1);
		}
		this.value = Long.parseLong(value);
		this.stringValue = value;
	}

	public LongValue(long value) {
		this.value = value;
		this.stringValue = Long.toString(value);
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public long getValue() {
		return value;
	}

	public String getStringValue() {
		return stringValue;
	}

	public long toLong() {
		return value;
	}

	public double toDouble() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof LongValue && ((LongValue) o).value == value;
	}

	public int hashCode() {
		return Long.hashCode(value);
	}

	public String toString() {
		return stringValue;
	}
}
