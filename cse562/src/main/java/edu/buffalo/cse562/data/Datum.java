package edu.buffalo.cse562.data;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;

import java.io.Serializable;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;

/**
 * One value. Java null stands for SQL NULL. INT and FLOAT compare and are equal by numeric value,
 * so INT 1 equals FLOAT 1.0; other values equal only values of their own type. The text form is
 * the one data files use: 1, 2.5, abc, 1995-03-15, true.
 */
public abstract class Datum implements Comparable<Datum>, Serializable {

	public abstract Schema.Type getType();

	/**
	 * Only Int, Flt and Date override this; other types throw.
	 */
	public int toInt() throws SqlException {
		throw new SqlException("Not a number: " + this);
	}

	public float toFloat() throws SqlException {
		throw new SqlException("Not a number: " + this);
	}

	/**
	 * Only Bool overrides this.
	 */
	public boolean toBool() throws SqlException {
		throw new SqlException("Not a boolean: " + this);
	}

	/** A literal expression that evaluates back to this value. */
	public abstract Expression toExpression() throws SqlException;

	/** This value against one of the same type, which compareTo has already checked. */
	protected abstract int compareSameType(Datum other);

	/**
	 * Date is not a number here, even though it has toInt.
	 */
	boolean isNumber() {
		return this instanceof Int || this instanceof Flt;
	}

	/** Numbers compare by value; values of other types sort by their type's order. */
	@Override
	public int compareTo(Datum other) {
		if (isNumber() && other.isNumber()) {
			// Both sides compare as double, so Int 1 and Flt 1.0 compare equal.
			return Double.compare(((Number) value()).doubleValue(), ((Number) other.value()).doubleValue());
		}
		// Mixed non-numeric types order by Schema.Type declaration order; a number against a
		// non-number also lands here.
		if (getType() != other.getType()) {
			return getType().compareTo(other.getType());
		}
		return compareSameType(other);
	}

	abstract Object value();

	@Override
	public boolean equals(Object o) {
		// Equality follows compareTo, so it agrees with the ordering.
		return o instanceof Datum && compareTo((Datum) o) == 0;
	}

	@Override
	public int hashCode() {
		// Numbers hash their double value, so Int 1 and Flt 1.0, which are equal, also hash alike.
		return isNumber() ? Double.hashCode(((Number) value()).doubleValue()) : value().hashCode();
	}

	@Override
	public String toString() {
		return value().toString();
	}

	/** The row as text, e.g. < 1, abc >; a NULL shows as null. */
	public static String stringOfRow(Datum[] row) {
		StringBuilder sb = new StringBuilder("< ");
		String sep = "";
		for (Datum d : row) {
			// String concatenation turns a null entry into the text null.
			sb.append(sep + d);
			sep = ", ";
		}
		return sb.append(" >").toString();
	}

	/** Compares rows column by column; a NULL sorts before any value. */
	public static int compareRows(Datum[] a, Datum[] b) {
		for (int i = 0; i < a.length && i < b.length; i++) {
			// Two NULLs compare equal here.
			int c = a[i] == null ? (b[i] == null ? 0 : -1) : b[i] == null ? 1 : a[i].compareTo(b[i]);
			if (c != 0) return c;
		}
		// When one row is a prefix of the other, the shorter sorts first, e.g. < 1 > before < 1, 2
		// >.
		return a.length - b.length;
	}

	/** Rows that compareRows finds equal hash alike. */
	public static int hashOfRow(Datum[] row) {
		int ret = 0;
		// A NULL adds 0, matching its place in compareRows, where NULLs are equal to each other.
		for (Datum d : row) ret = ret * 31 + (d == null ? 0 : d.hashCode());
		return ret;
	}

	public static class Int extends Datum {
		final int value;

		public Int(int value) {
			this.value = value;
		}

		public Schema.Type getType() { return Schema.Type.INT; }
		public int toInt() { return value; }
		public float toFloat() { return value; }
		Object value() { return value; }
		protected int compareSameType(Datum other) { return Integer.compare(value, ((Int) other).value); }
		public Expression toExpression() { return new LongValue(value); }
	}

	/** Held at float precision, so a value written out as text reads back the same. */
	public static class Flt extends Datum {
		final float value;

		public Flt(double value) {
			// The double is narrowed to float, so Flt(0.1) holds only the float nearest 0.1.
			this.value = (float) value;
		}

		public Schema.Type getType() { return Schema.Type.FLOAT; }
		/**
		 * Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		 */
		public int toInt() { return (int) value; }
		public float toFloat() { return value; }
		Object value() { return value; }
		protected int compareSameType(Datum other) { return Float.compare(value, ((Flt) other).value); }
		/**
		 * Float.toString gives text that parses back to the same float.
		 */
		public Expression toExpression() { return new DoubleValue(Float.toString(value)); }
	}

	public static class Str extends Datum {
		final String value;

		public Str(String value) {
			this.value = value;
		}

		public Schema.Type getType() { return Schema.Type.STRING; }
		Object value() { return value; }
		protected int compareSameType(Datum other) { return value.compareTo(((Str) other).value); }
		/**
		 * The quotes are taken off again by the StringValue constructor.
		 */
		public Expression toExpression() { return new StringValue("'" + value + "'"); }
	}

	/** toInt gives yyyymmdd, which sorts in date order. */
	public static class Date extends Datum {
		final int year, month, day;

		/** The month counts from 1. */
		public Date(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public Schema.Type getType() { return Schema.Type.DATE; }
		/**
		 * e.g. 1995-03-15 gives 19950315; month and day must stay below 100 for the number to stay
		 * unique.
		 */
		public int toInt() { return year * 10000 + month * 100 + day; }
		/**
		 * hashCode goes through this yyyymmdd int; toString is overridden below.
		 */
		Object value() { return toInt(); }
		protected int compareSameType(Datum other) { return Integer.compare(toInt(), ((Date) other).toInt()); }
		public Expression toExpression() { return new DateValue("'" + this + "'"); }

		@Override
		public String toString() {
			// Zero-padded, e.g. year 1995, month 3, day 5 gives 1995-03-05.
			return String.format("%04d-%02d-%02d", year, month, day);
		}
	}

	public static class Bool extends Datum {
		/**
		 * The constructor is public too, so other instances exist; equality goes through
		 * compareTo, not identity.
		 */
		public static final Bool TRUE = new Bool(true);
		public static final Bool FALSE = new Bool(false);
		/** Expressions that evaluate to TRUE and FALSE; toExpression hands out these very objects. */
		public static final Expression TRUE_EXPRESSION = new EqualsTo(new LongValue(1), new LongValue(1));
		public static final Expression FALSE_EXPRESSION = new EqualsTo(new LongValue(1), new LongValue(0));
		final boolean value;

		public Bool(boolean value) {
			this.value = value;
		}

		public Schema.Type getType() { return Schema.Type.BOOL; }
		public boolean toBool() { return value; }
		Object value() { return value; }
		protected int compareSameType(Datum other) { return Boolean.compare(value, ((Bool) other).value); }
		public Expression toExpression() { return value ? TRUE_EXPRESSION : FALSE_EXPRESSION; }

		/** Whether e is a literal value, TRUE_EXPRESSION or FALSE_EXPRESSION. */
		public static boolean exprIsConstant(Expression e) {
			// The two Bool expressions match by identity only, so another EqualsTo of 1 and 1 is
			// not taken as constant.
			return e == TRUE_EXPRESSION || e == FALSE_EXPRESSION || e instanceof LongValue
					|| e instanceof DoubleValue || e instanceof StringValue || e instanceof DateValue;
		}
	}
}
