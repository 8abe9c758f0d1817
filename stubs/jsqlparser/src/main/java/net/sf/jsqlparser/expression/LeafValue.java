// Stand-in (stubs/): JSqlParser 0.7.0 has no LeafValue. It marks an expression that is a plain
// value, so evaluators can return it and read it as a number.
package net.sf.jsqlparser.expression;

public interface LeafValue {
	/** Raised when a value cannot be read as the number asked for. */
	public static class InvalidLeaf extends Exception {
		public InvalidLeaf(String message) {
			super(message);
		}
	}

	/** Values that are not numbers refuse. */
	public default long toLong() throws InvalidLeaf {
		throw new InvalidLeaf("Not a number: " + this);
	}

	public default double toDouble() throws InvalidLeaf {
		throw new InvalidLeaf("Not a number: " + this);
	}
}
