// Stand-in (stubs/): JSqlParser 0.7.0 has no BooleanValue. It holds the result of a comparison or
// of AND/OR.
package net.sf.jsqlparser.expression;

public class BooleanValue implements LeafValue {
	private final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof BooleanValue && ((BooleanValue) o).value == value;
	}

	public int hashCode() {
		return Boolean.hashCode(value);
	}

	public String toString() {
		return value ? "TRUE" : "FALSE";
	}
}
