/*
 * Works out the value of a parsed SQL expression against whatever row a subclass supplies through
 * eval(Column). eval(Expression) dispatches on the node type and evaluates children first. It
 * hands the operand values to arith for the four arithmetic operators, to cmp for the six
 * comparisons and to bool for AND and OR. A LeafValue.InvalidLeaf raised while converting an
 * operand is rethrown as an SQLException naming the whole expression, and a node no branch returns
 * for ends in an unsupported-expression error.
 */
package edu.buffalo.cse562;

import edu.buffalo.cse562.checkpoint1.TupleUtils;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;

/**
 * Evaluates an expression to a value. Literals evaluate to themselves, arithmetic keeps longs as
 * longs unless a double takes part, and comparisons and AND/OR give a BooleanValue. Columns are
 * left to the subclass, which knows the current row.
 */
public abstract class Eval {

	/**
	 * Supplies the value of one column for the current row; each Column node met anywhere in a
	 * tree is passed here.
	 */
	public abstract LeafValue eval(Column column) throws SQLException;

	public LeafValue eval(Expression e) throws SQLException {
		try {
			if (e instanceof LeafValue) {
				return (LeafValue) e;
			} else if (e instanceof Column) {
				return eval((Column) e);
			} else if (e instanceof Parenthesis) {
				return eval(((Parenthesis) e).getExpression());
			} else if (e instanceof AndExpression || e instanceof OrExpression) {
				BinaryExpression b = (BinaryExpression) e;
				// Both sides are evaluated before they are combined, so an AND whose left side is
				// false still evaluates its right side, and each side must yield a BooleanValue or
				// bool throws.
				boolean lhs = bool(eval(b.getLeftExpression()));
				boolean rhs = bool(eval(b.getRightExpression()));
				return new BooleanValue(e instanceof AndExpression ? lhs && rhs : lhs || rhs);
			} else if (e instanceof Addition || e instanceof Subtraction
					|| e instanceof Multiplication || e instanceof Division) {
				BinaryExpression b = (BinaryExpression) e;
				// arith reads the operator again from the node itself; only the operand values are
				// worked out here.
				return arith(b, eval(b.getLeftExpression()), eval(b.getRightExpression()));
			} else if (e instanceof BinaryExpression) {
				BinaryExpression b = (BinaryExpression) e;
				// Any other binary node reaches this branch and has both sides compared first; one
				// that matches none of the six tests below, such as LIKE, falls out of the if and
				// ends at the unsupported-expression throw.
				int cmp = cmp(eval(b.getLeftExpression()), eval(b.getRightExpression()));
				if (e instanceof EqualsTo) return new BooleanValue(cmp == 0);
				if (e instanceof NotEqualsTo) return new BooleanValue(cmp != 0);
				if (e instanceof GreaterThan) return new BooleanValue(cmp > 0);
				if (e instanceof GreaterThanEquals) return new BooleanValue(cmp >= 0);
				if (e instanceof MinorThan) return new BooleanValue(cmp < 0);
				if (e instanceof MinorThanEquals) return new BooleanValue(cmp <= 0);
			}
		} catch (LeafValue.InvalidLeaf ex) {
			throw new SQLException("Invalid operand in " + e, ex);
		}
		throw new SQLException("Unsupported expression: " + e);
	}

	/** Both sides long gives a long, so 7 / 2 is 3; a double on either side gives a double. */
	protected LeafValue arith(BinaryExpression e, LeafValue a, LeafValue b) throws LeafValue.InvalidLeaf {
		if (a instanceof LongValue && b instanceof LongValue) {
			long x = a.toLong(), y = b.toLong();
			if (e instanceof Addition) return new LongValue(x + y);
			if (e instanceof Subtraction) return new LongValue(x - y);
			if (e instanceof Multiplication) return new LongValue(x * y);
			// Division is the case left when the other three do not match; a long divide by zero
			// throws ArithmeticException, which this method does not catch.
			return new LongValue(x / y);
		}
		// Mixed operands widen to double, so 7 / 2.0 gives 3.5 and 1 + 0.5 gives 1.5.
		double x = a.toDouble(), y = b.toDouble();
		if (e instanceof Addition) return new DoubleValue(x + y);
		if (e instanceof Subtraction) return new DoubleValue(x - y);
		if (e instanceof Multiplication) return new DoubleValue(x * y);
		return new DoubleValue(x / y);
	}

	/** Numbers compare by value, so 1 equals 1.0; other values compare as TupleUtils orders them. */
	protected int cmp(LeafValue a, LeafValue b) throws LeafValue.InvalidLeaf {
		if ((a instanceof LongValue || a instanceof DoubleValue)
				&& (b instanceof LongValue || b instanceof DoubleValue)) {
			return Double.compare(a.toDouble(), b.toDouble());
		}
		// Mixed kinds, such as a string against a number, fall to TupleUtils.compare.
		return TupleUtils.compare(a, b);
	}

	protected boolean bool(LeafValue v) throws SQLException {
		// Anything but a BooleanValue, a number included, is rejected rather than read as true or
		// false.
		if (!(v instanceof BooleanValue)) {
			throw new SQLException("Not a boolean: " + v);
		}
		return ((BooleanValue) v).getValue();
	}
}
