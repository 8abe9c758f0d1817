/*
 * Walks a jsqlparser expression tree depth-first through ExpressionVisitor double dispatch: every
 * recursive step goes through scan, each binary operator funnels into visit(BinaryExpression), and
 * composite nodes such as IN, BETWEEN, CASE and function calls scan their operands in source
 * order. Leaf and column visits are empty hooks for subclasses to override. The scanSubqueries
 * flag, fixed at construction, decides whether ANY, ALL, EXISTS and IN hand their subqueries on,
 * and the error field keeps the first SqlException raised during the walk.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.SqlException;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.InverseExpression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;

/**
 * Walks every node of an expression tree without changing it. Subclasses override the visits for
 * the nodes they look for. Compiled subqueries are handed to visit(EvalSubSelect), since they
 * cannot be visited the usual way.
 */
public class ExpressionScan implements ExpressionVisitor {
	/** Whether the walk enters the subqueries of IN, EXISTS, ANY and ALL. */
	protected final boolean scanSubqueries;
	/**
	 * Holds the first error passed to raise; it stays null while none has been raised.
	 */
	SqlException error = null;

	public ExpressionScan(boolean scanSubqueries) {
		this.scanSubqueries = scanSubqueries;
	}

	/** Records an error met inside a visit. */
	public void raise(SqlException e) {
		// Later errors are dropped, so the field reports the first failure in visiting order.
		if (error == null) error = e;
	}

	public void scan(Expression e) {
		// The instanceof test runs before accept at every depth, so a compiled subquery anywhere
		// in the tree reaches the overridable hook; a null e throws NullPointerException at
		// accept.
		if (e instanceof EvalSubSelect) visit((EvalSubSelect) e);
		else e.accept(this);
	}

	/**
	 * Empty hooks: subqueries and column references end the walk here unless a subclass overrides
	 * them.
	 */
	public void visit(EvalSubSelect s) {}
	public void visit(SubSelect s) {}
	public void visit(Column c) {}

	/**
	 * The left operand is scanned before the right, so for a < b a subclass sees a, then b;
	 * overriding this one method covers every operator delegated to it at the end of the class.
	 */
	public void visit(BinaryExpression b) {
		scan(b.getLeftExpression());
		scan(b.getRightExpression());
	}

	/**
	 * Literals and parameters have no children, so the walk stops at them.
	 */
	public void visit(NullValue v) {}
	public void visit(JdbcParameter v) {}
	public void visit(DoubleValue v) {}
	public void visit(LongValue v) {}
	public void visit(DateValue v) {}
	public void visit(TimeValue v) {}
	public void visit(TimestampValue v) {}
	public void visit(StringValue v) {}

	public void visit(AllComparisonExpression a) {
		// The subquery goes straight to visit(SubSelect) without passing through scan; with the
		// flag off, nothing below the comparison is visited.
		if (scanSubqueries) visit(a.getSubSelect());
	}

	public void visit(AnyComparisonExpression a) {
		if (scanSubqueries) visit(a.getSubSelect());
	}

	public void visit(ExistsExpression e) {
		// Unlike ANY and ALL, the operand goes through scan, so a compiled subquery here reaches
		// visit(EvalSubSelect).
		if (scanSubqueries) scan(e.getRightExpression());
	}

	public void visit(InExpression in) {
		scan(in.getLeftExpression());
		// The values of an IN list are always scanned, whatever the flag; only a subquery item
		// list depends on it, and any other kind of item list is skipped.
		if (in.getItemsList() instanceof ExpressionList) {
			for (Object o : ((ExpressionList) in.getItemsList()).getExpressions()) scan((Expression) o);
		} else if (scanSubqueries && in.getItemsList() instanceof EvalSubSelect) {
			visit((EvalSubSelect) in.getItemsList());
		} else if (scanSubqueries && in.getItemsList() instanceof SubSelect) {
			visit((SubSelect) in.getItemsList());
		}
	}

	public void visit(Function f) {
		// A call with no parameter list, where getParameters is null, has no operands to walk.
		if (f.getParameters() != null) {
			for (Object o : f.getParameters().getExpressions()) scan((Expression) o);
		}
	}

	public void visit(InverseExpression e) { scan(e.getExpression()); }
	public void visit(Parenthesis p) { scan(p.getExpression()); }
	public void visit(IsNullExpression e) { scan(e.getLeftExpression()); }

	public void visit(Between b) {
		scan(b.getLeftExpression());
		scan(b.getBetweenExpressionStart());
		scan(b.getBetweenExpressionEnd());
	}

	public void visit(CaseExpression c) {
		// The switch and ELSE parts are optional and skipped when null; each WHEN clause goes
		// through scan and so reaches visit(WhenClause).
		if (c.getSwitchExpression() != null) scan(c.getSwitchExpression());
		for (Object w : c.getWhenClauses()) scan((Expression) w);
		if (c.getElseExpression() != null) scan(c.getElseExpression());
	}

	public void visit(WhenClause w) {
		scan(w.getWhenExpression());
		scan(w.getThenExpression());
	}

	/**
	 * Each operator casts to BinaryExpression to pick that overload; a subclass that overrides one
	 * of these, such as visit(EqualsTo), without calling it stops the descent below that operator.
	 */
	public void visit(Addition e) { visit((BinaryExpression) e); }
	public void visit(Division e) { visit((BinaryExpression) e); }
	public void visit(Multiplication e) { visit((BinaryExpression) e); }
	public void visit(Subtraction e) { visit((BinaryExpression) e); }
	public void visit(AndExpression e) { visit((BinaryExpression) e); }
	public void visit(OrExpression e) { visit((BinaryExpression) e); }
	public void visit(EqualsTo e) { visit((BinaryExpression) e); }
	public void visit(GreaterThan e) { visit((BinaryExpression) e); }
	public void visit(GreaterThanEquals e) { visit((BinaryExpression) e); }
	public void visit(LikeExpression e) { visit((BinaryExpression) e); }
	public void visit(MinorThan e) { visit((BinaryExpression) e); }
	public void visit(MinorThanEquals e) { visit((BinaryExpression) e); }
	public void visit(NotEqualsTo e) { visit((BinaryExpression) e); }
	public void visit(Concat e) { visit((BinaryExpression) e); }
	public void visit(Matches e) { visit((BinaryExpression) e); }
	public void visit(BitwiseAnd e) { visit((BinaryExpression) e); }
	public void visit(BitwiseOr e) { visit((BinaryExpression) e); }
	public void visit(BitwiseXor e) { visit((BinaryExpression) e); }
}
