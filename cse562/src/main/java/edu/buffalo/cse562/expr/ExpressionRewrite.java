/*
 * Walks a jsqlparser expression tree with the visitor pattern and rebuilds it, letting subclasses
 * swap chosen nodes for others. Visit methods return void and cannot throw checked exceptions, so
 * each visit hands over its result through the result field and records failures in the error
 * field. rewrite runs one visit, collects the result with get and throws any recorded error.
 * Children are rewritten through internalRewrite, which keeps the walk going after an error so
 * that only the outermost rewrite throws. Parent nodes are changed in place through their setters
 * and returned as the same object.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.SqlException;

import java.util.ArrayList;
import java.util.List;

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
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Rewrites an expression tree. Each visit leaves its result with ret, and the caller takes it
 * with get. By default every node keeps its place and its children are rewritten in place;
 * subclasses override the visits for the nodes they replace. Compiled subqueries and their outer
 * columns are kept as they are, since they cannot be visited.
 */
public class ExpressionRewrite implements ExpressionVisitor {
	Expression result = null;
	/**
	 * The first error recorded since the last rewrite threw; later ones are dropped.
	 */
	SqlException error = null;

	public void ret(Expression e) { result = e; }

	public Expression get() {
		Expression ret = result;
		// Clearing here keeps a stale result from answering the next visit, so a visit that never
		// calls ret yields null.
		result = null;
		return ret;
	}

	/** Records an error met inside a visit; rewrite throws the first one. */
	public void raise(SqlException e) {
		if (error == null) error = e;
	}

	/** Rewrites a sub-expression from inside a visit; an error is raised, not thrown. */
	public Expression internalRewrite(Expression e) {
		try {
			return rewrite(e);
		} catch (SqlException ex) {
			raise(ex);
			// The child stays as it was so the parent can still be rebuilt; the error waits in
			// error for an enclosing rewrite.
			return e;
		}
	}

	public Expression rewrite(Expression e) throws SqlException {
		// Compiled subqueries are returned without accept, so no visit and no subclass override
		// ever sees them.
		if (e instanceof EvalSubSelect || e instanceof EvalSubSelect.SubSelectColumn) {
			return e;
		}
		e.accept(this);
		Expression ret = get();
		// A nested rewrite throws the error and clears it, and the enclosing internalRewrite
		// records it again, so it climbs level by level until the outermost rewrite throws it.
		if (error != null) {
			SqlException ex = error;
			error = null;
			throw ex;
		}
		return ret;
	}

	/**
	 * Not part of ExpressionVisitor; every binary operator's visit below delegates here, so
	 * overriding it changes them all at once. Left is rewritten before right.
	 */
	public void visit(BinaryExpression b) {
		b.setLeftExpression(internalRewrite(b.getLeftExpression()));
		b.setRightExpression(internalRewrite(b.getRightExpression()));
		ret(b);
	}

	@SuppressWarnings("unchecked")
	void rewriteList(ExpressionList l) {
		List<Expression> out = new ArrayList<Expression>();
		for (Object o : l.getExpressions()) out.add(internalRewrite((Expression) o));
		// The expression list gets a new List of the rewritten items, in the same order.
		l.setExpressions(out);
	}

	/**
	 * Leaves, and the nodes not walked into, come back unchanged; the subqueries inside SubSelect,
	 * ALL and ANY are left as they are.
	 */
	public void visit(NullValue v) { ret(v); }
	public void visit(JdbcParameter v) { ret(v); }
	public void visit(DoubleValue v) { ret(v); }
	public void visit(LongValue v) { ret(v); }
	public void visit(DateValue v) { ret(v); }
	public void visit(TimeValue v) { ret(v); }
	public void visit(TimestampValue v) { ret(v); }
	public void visit(StringValue v) { ret(v); }
	public void visit(Column c) { ret(c); }
	public void visit(SubSelect s) { ret(s); }
	public void visit(AllComparisonExpression a) { ret(a); }
	public void visit(AnyComparisonExpression a) { ret(a); }

	public void visit(Function f) {
		// A function may have no parameter list, in which case nothing is rewritten.
		if (f.getParameters() != null) rewriteList(f.getParameters());
		ret(f);
	}

	public void visit(InverseExpression e) {
		e.setExpression(internalRewrite(e.getExpression()));
		ret(e);
	}

	public void visit(Parenthesis p) {
		p.setExpression(internalRewrite(p.getExpression()));
		ret(p);
	}

	public void visit(Between b) {
		b.setLeftExpression(internalRewrite(b.getLeftExpression()));
		b.setBetweenExpressionStart(internalRewrite(b.getBetweenExpressionStart()));
		b.setBetweenExpressionEnd(internalRewrite(b.getBetweenExpressionEnd()));
		ret(b);
	}

	public void visit(InExpression in) {
		in.setLeftExpression(internalRewrite(in.getLeftExpression()));
		ItemsList items = in.getItemsList();
		if (items instanceof ExpressionList) {
			rewriteList((ExpressionList) items);
		} else if (items instanceof SubSelect) {
			// A subquery on the right of IN goes through internalRewrite, which by default returns
			// it unchanged through visit(SubSelect); a replacement must still be an ItemsList or
			// the cast fails.
			in.setItemsList((ItemsList) internalRewrite((SubSelect) items));
		}
		ret(in);
	}

	public void visit(IsNullExpression e) {
		e.setLeftExpression(internalRewrite(e.getLeftExpression()));
		ret(e);
	}

	public void visit(CaseExpression c) {
		if (c.getSwitchExpression() != null) c.setSwitchExpression(internalRewrite(c.getSwitchExpression()));
		// The clauses' parts are rewritten, not the clauses, which do not stand alone.
		for (Object w : c.getWhenClauses()) {
			// Each clause is visited directly, then get clears the clause it left in result.
			visit((WhenClause) w);
			get();
		}
		if (c.getElseExpression() != null) c.setElseExpression(internalRewrite(c.getElseExpression()));
		ret(c);
	}

	public void visit(WhenClause w) {
		w.setWhenExpression(internalRewrite(w.getWhenExpression()));
		w.setThenExpression(internalRewrite(w.getThenExpression()));
		ret(w);
	}

	public void visit(ExistsExpression e) {
		// EXISTS holds its subquery as the right expression, which is rewritten like any other
		// child.
		e.setRightExpression(internalRewrite(e.getRightExpression()));
		ret(e);
	}

	/**
	 * Each operator routes to visit(BinaryExpression), so a subclass can override one operator
	 * here or all of them through that method.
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
