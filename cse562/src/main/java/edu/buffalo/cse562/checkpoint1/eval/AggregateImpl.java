/*
 * Defines accumulators that fold input rows into one value, plus factories that build fresh ones.
 * A caller asks a Factory for a new instance, pushes each row through update, then reads getValue.
 * Count and CountDistinct track rows. Sum, Avg, Max and Min share ArithmeticAggregate, which
 * evaluates one expression per row and folds it into a running LeafValue with the subclass's op.
 * Factories hold only the expressions, so one factory can serve many groups, each with its own
 * state.
 */
package edu.buffalo.cse562.checkpoint1.eval;

import edu.buffalo.cse562.checkpoint1.TupleUtils;

import java.sql.SQLException;
import java.util.TreeSet;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.expression.LongValue;

/**
 * Allows aggregation over a set of rows (similar to a fold operator)
 */
public interface AggregateImpl {
	/**
	 * Pushes a new row from the input data
	 * 
	 * @param compiler Compiled contents of row
	 *
	 */
	public void update(EvalTuple compiler) throws SQLException;

	/**
	 * Retreives an aggregate value
	 * 
	 * @returns Aggregate of all rows passed to update
	 */
	public LeafValue getValue() throws SQLException;

	/**
	 * Every make here returns a new accumulator, so each caller that asks gets state of its own.
	 */
	public interface Factory {
		public AggregateImpl make();
	}
	
	public static class CountFactory implements Factory {
		public AggregateImpl make() {
			return new Count();
		}		
	}

	public static class Count implements AggregateImpl {
		long cnt;

		public Count() {
			cnt = 0;
		}

		public void update(EvalTuple compiler) {
			cnt += 1;
		}

		public LeafValue getValue() {
			return new LongValue(cnt);
		}
	}
	
	public static class CountDistinctFactory implements Factory {
		Expression[] distincts;

		public CountDistinctFactory(Expression[] distincts) {
			this.distincts = distincts;
		}

		public AggregateImpl make() {
			return new CountDistinct(distincts);
		}
	}
	
	public static class CountDistinct implements AggregateImpl {
		Expression[] distincts;
		TreeSet<LeafValue[]> values;

		public CountDistinct(Expression[] distincts) {
			// Rows of distinct-expression values go into a TreeSet ordered by RowComparator, so a
			// row comparing as 0 to one already held is not added and the set size is the distinct
			// count; e.g. rows (1,'a'), (1,'a'), (2,'a') give 2.
			values = new TreeSet<LeafValue[]>(new TupleUtils.RowComparator());
			this.distincts = distincts;
		}

		public void update(EvalTuple compiler) throws SQLException {
			LeafValue[] row = new LeafValue[distincts.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = compiler.eval(distincts[i]);
			}
			values.add(row);
		}

		public LeafValue getValue() {
			return new LongValue(values.size());
		}
	}

	public static class SumFactory implements Factory {
		Expression expr;

		public SumFactory(Expression expr) {
			this.expr = expr;
		}

		public AggregateImpl make() {
			return new Sum(expr);
		}
	}
	
	/**
	 * Starts from LongValue 0, so no rows sum to 0; once a DoubleValue arrives the total stays a
	 * DoubleValue, e.g. 2 then 1.5 gives 3.5.
	 */
	public static class Sum extends ArithmeticAggregate {
		public Sum(Expression expr) {
			super(expr, new LongValue(0));
		}
		public long op(long a, long b) { return a + b; }
		public double op(double a, double b) { return a + b; }
	}
	
	public static class AvgFactory implements Factory {
		Expression expr;

		public AvgFactory(Expression expr) {
			this.expr = expr;
		}

		public AggregateImpl make() {
			return new Avg(expr);
		}
	}
	
	public static class Avg extends ArithmeticAggregate {
		long cnt = 0;
		public Avg(Expression expr) {
			super(expr, new LongValue(0));
		}
		/**
		 * The start value 0 is not null, so op runs for every row and cnt equals the row count;
		 * e.g. rows 2, 3, 4 give sum 9, cnt 3, result DoubleValue 3.0.
		 */
		public long op(long a, long b) { cnt += 1; return a + b; }
		public double op(double a, double b) { cnt += 1; return a + b; }
		public LeafValue getValue() throws SQLException {
			try {
				return new DoubleValue(super.getValue().toDouble() / cnt);
			} catch (LeafValue.InvalidLeaf e) {
				throw new SQLException("Error Casting in Aggregate", e);
			}
		}
	}

	public static class MaxFactory implements Factory {
		Expression expr;

		public MaxFactory(Expression expr) {
			this.expr = expr;
		}

		public AggregateImpl make() {
			return new Max(expr);
		}
	}
	
	public static class Max extends ArithmeticAggregate {
		public Max(Expression expr) {
			// Starting at null makes the first row's value the initial maximum without calling op;
			// with no rows getValue returns null.
			super(expr, null);
		}
		public long op(long a, long b) { return a > b ? a : b; }
		public double op(double a, double b) { return a > b ? a : b; }
	}

	public static class MinFactory implements Factory {
		Expression expr;

		public MinFactory(Expression expr) {
			this.expr = expr;
		}

		public AggregateImpl make() {
			return new Min(expr);
		}
	}
	
	public static class Min extends ArithmeticAggregate {
		public Min(Expression expr) {
			super(expr, null);
		}
		public long op(long a, long b) { return a < b ? a : b; }
		public double op(double a, double b) { return a < b ? a : b; }
	}

	public static abstract class ArithmeticAggregate implements AggregateImpl {
		final Expression expr;
		protected LeafValue d;

		public ArithmeticAggregate(Expression expr, LeafValue init) {
			this.expr = expr;
			d = init;
		}

		public void update(EvalTuple compiler) throws SQLException {
			LeafValue upd = compiler.eval(expr);
			if (d == null) {
				d = upd;
				return;
			}
			try {
				if (d instanceof LongValue && upd instanceof LongValue) {
					d = new LongValue(op(d.toLong(), upd.toLong()));
				} else {
					d = new DoubleValue(op(d.toDouble(), upd.toDouble()));
				}
			} catch (LeafValue.InvalidLeaf e) {
				throw new SQLException("Error Casting in Aggregate", e);
			}
		}

		public abstract long op(long a, long b);

		public abstract double op(double a, double b);

		public LeafValue getValue() throws SQLException {
			return d;
		}
	}
}
