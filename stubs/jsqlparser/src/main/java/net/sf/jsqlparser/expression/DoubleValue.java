// Stand-in (stubs/): replaces JSqlParser 0.7.0's DoubleValue, which lacks a DoubleValue(double)
// constructor, LeafValue, and equality by value.
package net.sf.jsqlparser.expression;

public class DoubleValue implements Expression, LeafValue {
	private double value;
	private String stringValue;

	/** Takes the token text of a decimal literal, which may start with a sign. */
	public DoubleValue(String value) {
		if (value.charAt(0) == '+') {
			value = value.substring(1);
		}
		this.value = Double.parseDouble(value);
		this.stringValue = value;
	}

	public DoubleValue(double value) {
		this.value = value;
		this.stringValue = Double.toString(value);
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public double getValue() {
		return value;
	}

	public long toLong() {
		return (long) value;
	}

	public double toDouble() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof DoubleValue && Double.compare(((DoubleValue) o).value, value) == 0;
	}

	public int hashCode() {
		return Double.hashCode(value);
	}

	public String toString() {
		return stringValue;
	}
}
