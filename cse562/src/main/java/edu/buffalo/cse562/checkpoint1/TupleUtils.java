package edu.buffalo.cse562.checkpoint1;

import java.util.Comparator;

import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;

/**
 * Utilities for comparing and operating on data
 * 
 * Provides: - List comparison - List comparator - List hashCode - List toString -
 * LeafValue comparator - LeafValue hashCode
 */
public class TupleUtils {
	/**
	 * Compares two LeafValue objects
	 * 
	 * @params a An object inheriting from LeafValue
	 * @params b An object inheriting from LeafValue
	 * @returns 0 if a == b; a positive int if a > b; a negative int if a < b
	 */
	public static int compare(LeafValue a, LeafValue b) {
		try {
			// Equal values return 0 at once, so the type rules below only decide between values
			// that differ.
			if (a.equals(b)) {
				return 0;
			} else if (a instanceof LongValue) {
				// Across types, a long sorts above a date and below a string or boolean. Against a
				// double it is compared numerically.
				if (b instanceof DateValue) {
					return 1;
				} else if (b instanceof LongValue) {
					// Ties cannot reach this line because equals already caught them, so a strict
					// greater-than is enough.
					return a.toLong() > b.toLong() ? 1 : -1;
				} else if (b instanceof DoubleValue) {
					return Double.compare(a.toDouble(), b.toDouble());
				} else {
					return -1;
				}
			} else if (a instanceof DoubleValue) {
				// Doubles compare numerically only against longs and doubles. Every other type
				// sorts above them.
				if (!(b instanceof LongValue || b instanceof DoubleValue)) {
					return -1;
				} else {
					return Double.compare(a.toDouble(), b.toDouble());
				}
			} else if (a instanceof StringValue) {
				if (b instanceof DateValue) {
					return -1;
				} else if (b instanceof StringValue) {
					// Strings compare lexicographically on their printed form.
					return a.toString().compareTo(b.toString());
				} else {
					return 1;
				}
			} else if (a instanceof BooleanValue) {
				if (b instanceof LongValue || b instanceof DoubleValue) {
					return 1;
				} else if (b instanceof BooleanValue) {
					// True is reported as lower than false. Equal booleans never get here.
					return ((BooleanValue) a).getValue() ? -1 : 1;
				}
				return -1;
			} else if (a instanceof DateValue) {
				if (b instanceof LongValue) {
					return -1;
				} else if (!(b instanceof DateValue)) {
					return 1;
				}
				return ((DateValue) a).getValue().compareTo(
						((DateValue) b).getValue());
			} else {
				// Any type not listed above compares equal to everything.
				return 0;
			}
		} catch (LeafValue.InvalidLeaf e) {
			// A value that cannot be converted ends the process instead of returning a result.
			e.printStackTrace();
			System.exit(-1);
			return 0;
		}
	}

	/**
	 * Compares two sequences of LeafValue objects lexicographically.
	 * 
	 * @params a An array of objects that decend from LeafValue
	 * @params b An array of objects that decend from LeafValue
	 * @returns 0 if a is a prefix of b, a positive int if a is greater than b, a
	 *          negative int if a is less than b (according to the above
	 *          comparator)
	 * 
	 * @see #compare(LeafValue,LeafValue)
	 */
	public static int compare(LeafValue[] a, LeafValue[] b) {
		for (int i = 0;; i++) {
			// Running off the end of either row returns 0, so a row compares equal to any row it
			// is a prefix of. For example, <1> equals <1, 2>.
			if (i >= a.length) {
				return 0;
			}
			if (i >= b.length) {
				return 0;
			}
			int cmp = compare(a[i], b[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
	}

	/**
	 * Comparator class expecting two LeafValue elements
	 * 
	 * @see #compare(LeafValue,LeafValue)
	 */
	public static class LeafComparator implements Comparator<LeafValue> {
		public int compare(LeafValue a, LeafValue b) {
			// Delegates to the static comparison, so it carries the same cross-type ordering.
			return TupleUtils.compare(a, b);
		}
	}

	/**
	 * Row comparator class expecting two LeafValue[] elements
	 * 
	 * @see #compare(LeafValue[],LeafValue[])
	 */
	public static class RowComparator implements Comparator<LeafValue[]> {
		public int compare(LeafValue[] a, LeafValue[] b) {
			// Rows that differ only in length count as equal, so a TreeSet keyed this way keeps
			// only one of them.
			return TupleUtils.compare(a, b);
		}
	}

	/**
	 * Generates a human-readable view of a row
	 * 
	 * @params row Row to print
	 * @returns String holding a nicely formatted row
	 */
	public static String stringOfRow(LeafValue[] row) {
		StringBuilder sb = new StringBuilder("< ");
		String sep = "";
		for (LeafValue d : row) {
			// Null cells print as "null" through string concatenation.
			sb.append(sep + d);
			sep = ", ";
		}
		sb.append(" >");
		return sb.toString();
	}

	/**
	 * Generates a significant (no promises) hash of a LeafValue
	 * 
	 * @params v LeafValue to hash
	 * @returns A hash of v
	 */
	public static int hashOfLeaf(LeafValue v) {
		if (v instanceof StringValue) {
			return ((StringValue) v).getValue().hashCode();
		} else if (v instanceof LongValue) {
			// The long is truncated to int before it is boxed. Values that differ only in their
			// high 32 bits hash the same.
			return new Long((int) ((LongValue) v).getValue()).hashCode();
		} else if (v instanceof DoubleValue) {
			return new Double(((DoubleValue) v).getValue()).hashCode();
		} else if (v instanceof DateValue) {
			return ((DateValue) v).getValue().hashCode();
		} else if (v instanceof BooleanValue) {
			// Booleans hash to 1 or 0. Unlisted types all hash to 0.
			return ((BooleanValue) v).getValue() ? 1 : 0;
		} else {
			return 0;
		}
	}

	/**
	 * Generates a significant (no promises) hash of a row. This can be used to
	 * put rows in HashTables
	 * 
	 * @params row Row to hash
	 * @returns A hash of row
	 */
	public static int hashOfRow(LeafValue[] row) {
		int ret = 0;
		for (LeafValue d : row) {
			// XOR makes the hash ignore column order. For example, <1, 2> and <2, 1> hash the
			// same.
			ret ^= hashOfLeaf(d);
		}
		return ret;
	}
}
