/*
 * Computes SQL aggregates over a stream of rows: a factory builds a fresh accumulator, the caller
 * feeds it one row evaluator at a time through update, and getValue reads the running result. Sum,
 * Avg, Max and Min share ArithmeticAggregate, which evaluates one expression per row and folds it
 * into a single stored Datum through the subclass's int or float op. Count and CountDistinct keep
 * their own state. The factories let each group get its own independent accumulators.
 */
package edu.buffalo.cse562.eval.agg;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.expr.EvalExpression;

import java.util.Comparator;
import java.util.TreeSet;

import net.sf.jsqlparser.expression.Expression;

/**
 * Defines and implements various SQL aggregate functions. Each aggregate
 * type should get a {@link Factory} that will produce an {@link
 * AggregateImpl} instance that does the computations.
 */
public interface AggregateImpl {
	/**
	 * Every factory here returns a new accumulator on each make call, so groups built from one
	 * factory list never share running state.
	 */
	static interface Factory {
		public AggregateImpl make();
	}

	public static class SumFactory implements Factory {
		Expression expr;

		public SumFactory(Expression expr) {
			this.expr = expr;
		}

		@Override
		public AggregateImpl make() {
			return new Sum(expr);
		}
	}

	public static class Sum extends ArithmeticAggregate {
		public Sum(Expression expr) {
			// Starting from Int 0 rather than null means an empty input sums to 0 and every value
			// goes through op.
			super(expr, new Datum.Int(0));
		}

		public int op(int a, int b) {
			return a + b;
		}

		public float op(float a, float b) {
			return a + b;
		}
	}

	public static class CountFactory implements Factory {
		@Override
		public AggregateImpl make() {
			return new Count();
		}
	}

	public static class Count implements AggregateImpl {
		int cnt;

		public Count() {
			cnt = 0;
		}

		@Override
		public void update(EvalExpression eval) {
			// Counts each update call without reading the evaluator, so every row fed in is
			// counted.
			++cnt;
		}

		@Override
		public Datum getValue() {
			return new Datum.Int(cnt);
		}
	}

	public static class CountDistinctFactory implements Factory {
		Expression[] distincts;

		public CountDistinctFactory(Expression[] distincts) {
			this.distincts = distincts;
		}

		@Override
		public AggregateImpl make() {
			return new CountDistinct(distincts);
		}
	}

	public static class CountDistinct implements AggregateImpl, Comparator<Datum[]> {
		Expression[] distincts;
		TreeSet<Datum[]> values;

		public CountDistinct(Expression[] distincts) {
			this.distincts = distincts;
			// The set orders rows with compare below, so rows that Datum.compareRows reports as
			// equal are kept once; for inputs (1,'a'), (1,'a'), (2,'a') getValue returns 2.
			values = new TreeSet<Datum[]>(this);
		}

		@Override
		public void update(EvalExpression eval) throws SqlException {
			Datum[] row = new Datum[distincts.length];
			for (int i = 0; i < row.length; ++i) {
				row[i] = eval.eval(distincts[i]);
			}
			values.add(row);
		}

		@Override
		public Datum getValue() {
			return new Datum.Int(values.size());
		}

		@Override
		public int compare(Datum[] a, Datum[] b) {
			return Datum.compareRows(a, b);
		}
	}

	public static class AvgFactory implements Factory {
		Expression expr;

		public AvgFactory(Expression expr) {
			this.expr = expr;
		}

		@Override
		public AggregateImpl make() {
			return new Avg(expr);
		}
	}

	public static class Avg extends ArithmeticAggregate {
		int cnt;

		public Avg(Expression expr) {
			super(expr, new Datum.Int(0));
			cnt = 0;
		}

		public int op(int a, int b) {
			// op runs for every value: the sum starts at 0, not null, so the base class never
			// stores a first value directly.
			++cnt;
			return a + b;
		}

		public float op(float a, float b) {
			++cnt;
			return a + b;
		}

		public Datum getValue() throws SqlException {
			// The sum is converted to float before dividing, so an integer sum of 7 over 2 rows
			// gives 3.5 rather than 3.
			return new Datum.Flt(super.getValue().toFloat() / cnt);
		}
	}

	public static class MaxFactory implements Factory {
		Expression expr;

		public MaxFactory(Expression expr) {
			this.expr = expr;
		}

		@Override
		public AggregateImpl make() {
			return new Max(expr);
		}
	}

	public static class Max extends ArithmeticAggregate {
		public Max(Expression expr) {
			// A null start makes the first row's value become the result directly, with no
			// comparison; on empty input getValue returns null.
			super(expr, null);
		}

		@Override
		public int op(int a, int b) {
			return (a > b) ? a : b;
		}

		@Override
		public float op(float a, float b) {
			return (a > b) ? a : b;
		}
	}

	public static class MinFactory implements Factory {
		Expression expr;

		public MinFactory(Expression expr) {
			this.expr = expr;
		}

		@Override
		public AggregateImpl make() {
			return new Min(expr);
		}
	}

	public static class Min extends ArithmeticAggregate {
		public Min(Expression expr) {
			// As with Max, the first value is stored unchanged and an empty input leaves the
			// result null.
			super(expr, null);
		}

		@Override
		public int op(int a, int b) {
			return (a < b) ? a : b;
		}

		@Override
		public float op(float a, float b) {
			return (a < b) ? a : b;
		}
	}

	abstract public class ArithmeticAggregate implements AggregateImpl {
		final Expression expr;
		protected Datum d;

		public ArithmeticAggregate(Expression expr, Datum init) {
			this.expr = expr;
			d = init;
		}

		@Override
		public void update(EvalExpression eval) throws SqlException {
			Datum upd = eval.eval(expr);

			// Reached only while d is still null, which happens for the first row when the
			// subclass passed a null initial value.
			if (d == null) {
				d = upd;
				return;
			}

			// Integer arithmetic is kept only while both the running value and the new value are
			// INT; once either is not, both are widened to float and the result stays Flt from
			// then on, e.g. Sum over Int 3 then Flt 2.5 gives Flt 5.5.
			if (d.getType() == Schema.Type.INT && upd.getType() == Schema.Type.INT) {
				d = new Datum.Int(op(d.toInt(), upd.toInt()));
			} else {
				d = new Datum.Flt(op(d.toFloat(), upd.toFloat()));
			}
		}

		public abstract int op(int a, int b);

		public abstract float op(float a, float b);

		@Override
		public Datum getValue() throws SqlException {
			return d;
		}
	}

	/**
	 * Updates the current aggregate value for one tuple.
	 * @throws SqlException on evaluator errors.
	 */
	public void update(EvalExpression eval) throws SqlException;

	/**
	 * Gets the current aggregate value.
	 * @throws SqlException on evaluator errors.
	 */
	public Datum getValue() throws SqlException;
}
