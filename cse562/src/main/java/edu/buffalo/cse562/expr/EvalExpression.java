/*
 * Evaluates parsed JSqlParser expression trees to Datum values for one row, reading column values
 * from the scope map of Var to Datum. eval hands each node to doEval, which picks the typed
 * overload with an instanceof chain. Binary nodes evaluate both sides and then go through arith,
 * cmp or bool, which apply an ArithOp, CmpOp or BoolOp after type escalation. A Java null Datum
 * stands for SQL NULL, and most operators pass it through. Subqueries are evaluated through
 * EvalSubSelect with the same scope, and unsupported node types end in missing, which throws.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.Schema.Type;
import edu.buffalo.cse562.Schema.Var;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.data.Datum.Bool;
import edu.buffalo.cse562.data.Datum.Date;
import edu.buffalo.cse562.data.Datum.Flt;
import edu.buffalo.cse562.data.Datum.Int;
import edu.buffalo.cse562.data.Datum.Str;
import edu.buffalo.cse562.eval.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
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

public class EvalExpression {
	/**
	 * Thrown when a name cannot be resolved from the scope, such as a column or a raw subquery; as
	 * a SqlException subclass it can be caught apart from other evaluation errors.
	 */
	public static class ScopeException extends SqlException {
		public ScopeException(String msg) { super(msg); }
	}
	
	/**
	 * Arithmetic strategy: arith calls the int overload when escalation gives INT and the double
	 * overload when it gives FLOAT.
	 */
	public abstract static class ArithOp {
		public abstract int op(int a, int b);
		public abstract double op(double a, double b);
	}
	
	/**
	 * Comparison strategy used by cmp; DATE operands are compared through the int overload after
	 * toInt.
	 */
	public abstract static class CmpOp {
		public abstract boolean op(int a, int b);
		public abstract boolean op(double a, double b);
	}
	
	/**
	 * Combines two booleans that bool has already evaluated; both operands are evaluated first, so
	 * nothing short-circuits here.
	 */
	public abstract static class BoolOp {
		public abstract boolean op(boolean a, boolean b);
	}
	
	/**
	 * Current row bindings read by eval(Column) and handed to subqueries; a key mapped to null
	 * yields SQL NULL rather than a ScopeException.
	 */
	public Map<Var, Datum> scope;
	public EvalExpression() {
		this(new HashMap<Var,Datum>());
	}
	
	public EvalExpression(Map<Var,Datum> scope) {
		this.scope = scope;
	}
	
	/**
	 * Returns its argument unchanged when it is INT or FLOAT and throws otherwise, so it can be
	 * used as an inline check.
	 */
	public Type assertNumeric(Type found) throws SqlException {
		if(found != Type.INT && found != Type.FLOAT)
			throw new SqlException("Typecheck Error: Found "+found+", but expected a number");
		return found;
	}
	
	/**
	 * Gives the result type for arithmetic and comparison: two DATEs stay DATE; otherwise a FLOAT
	 * on either side gives FLOAT and two INTs give INT, e.g. INT with FLOAT gives FLOAT. The ||
	 * short-circuits, so assertNumeric checks the right type only when the left is not FLOAT.
	 */
	public Type escalateNumeric(Type lhs, Type rhs) throws SqlException {
		if(lhs == Type.DATE && rhs == Type.DATE)
			return Type.DATE;
		return (assertNumeric(lhs) == Type.FLOAT || assertNumeric(rhs) == Type.FLOAT) ? Type.FLOAT : Type.INT;
	}
	
	/**
	 * Never returns normally; the Datum return type lets stubs write return missing(...).
	 */
	public Datum missing(String element) throws SqlException {
		throw new SqlException("Incomplete expression support "+"("+element+")");
	}
	
	public Datum eval(Expression e) throws SqlException {
		return doEval(e);
	}
	
	/**
	 * The first matching instanceof wins and the remaining tests are skipped; a node type not
	 * listed here throws Invalid operator.
	 */
	public Datum doEval(Expression e) throws SqlException {
		if(e instanceof Addition) return eval((Addition)e);
		if(e instanceof Division) return eval((Division)e);
		if(e instanceof Multiplication) return eval((Multiplication)e);
		if(e instanceof Subtraction) return eval((Subtraction)e);
		if(e instanceof AndExpression) return eval((AndExpression)e);
		if(e instanceof OrExpression) return eval((OrExpression)e);
		if(e instanceof EqualsTo) return eval((EqualsTo)e);
		if(e instanceof NotEqualsTo) return eval((NotEqualsTo)e);
		if(e instanceof GreaterThan) return eval((GreaterThan)e);
		if(e instanceof GreaterThanEquals) return eval((GreaterThanEquals)e);
		if(e instanceof MinorThan) return eval((MinorThan)e);
		if(e instanceof MinorThanEquals) return eval((MinorThanEquals)e);
		
		if(e instanceof DateValue) return eval((DateValue)e);
		if(e instanceof DoubleValue) return eval((DoubleValue)e);
		if(e instanceof LongValue) return eval((LongValue)e);
		if(e instanceof StringValue) return eval((StringValue)e);
		if(e instanceof TimestampValue) return eval((TimestampValue)e);
		if(e instanceof TimeValue) return eval((TimeValue)e);
		
		if(e instanceof CaseExpression) return eval((CaseExpression)e);
		if(e instanceof Parenthesis) return eval((Parenthesis)e);
		if(e instanceof Column) return eval((Column)e);
		if(e instanceof WhenClause) return eval((WhenClause)e);
		if(e instanceof AllComparisonExpression) return eval((AllComparisonExpression)e);
		if(e instanceof AnyComparisonExpression) return eval((AnyComparisonExpression)e);
		if(e instanceof Between) return eval((Between)e);
		if(e instanceof ExistsExpression) return eval((ExistsExpression)e);
		if(e instanceof InExpression) return eval((InExpression)e);
		if(e instanceof LikeExpression) return eval((LikeExpression)e);
		if(e instanceof Matches) return eval((Matches)e);
		
		if(e instanceof BitwiseXor) return eval((BitwiseXor)e);
		if(e instanceof BitwiseOr) return eval((BitwiseOr)e);
		if(e instanceof BitwiseAnd) return eval((BitwiseAnd)e);
		if(e instanceof Concat) return eval((Concat)e);
		
		if(e instanceof Function) return eval((Function)e);
		if(e instanceof InverseExpression) return eval((InverseExpression)e);
		if(e instanceof IsNullExpression) return eval((IsNullExpression)e);
		if(e instanceof JdbcParameter) return eval((JdbcParameter)e);
		if(e instanceof NullValue) return eval((NullValue)e);
		
		if(e instanceof SubSelect) return eval((SubSelect)e);
		if(e instanceof EvalSubSelect) return eval((EvalSubSelect)e);
		if(e instanceof EvalSubSelect.SubSelectColumn) return eval((EvalSubSelect.SubSelectColumn)e);
		throw new SqlException("Invalid operator: "+e);
	}
	
	/**
	 * Both sides are evaluated before the null check, so an error in either side surfaces even
	 * when the other side is null; dates are rejected here, while cmp accepts them.
	 */
	public Datum arith(BinaryExpression e, ArithOp op) throws SqlException {
		Datum lhs = eval(e.getLeftExpression());
		Datum rhs = eval(e.getRightExpression());
		if(lhs == null || rhs == null) return null;
		switch(escalateNumeric(lhs.getType(), rhs.getType())) {
			case FLOAT: return new Flt(op.op(lhs.toFloat(), rhs.toFloat()));
			// E.g. 7 and 2 under Division give Int 3, because Java int division truncates; an int
			// divisor of zero throws ArithmeticException, whereas FLOAT gives infinity or NaN.
			case INT: return new Int(op.op(lhs.toInt(), rhs.toInt()));
			case DATE: throw new SqlException("Arithmetic on dates");
			default: throw new SqlException("Invalid type escalation");
		}
	}
	
	/**
	 * Returns Bool.TRUE or Bool.FALSE, or null when either side is SQL NULL.
	 */
	public Datum cmp(BinaryExpression e, CmpOp op) throws SqlException {
		Datum lhs = eval(e.getLeftExpression());
		Datum rhs = eval(e.getRightExpression());
		if(lhs == null || rhs == null) return null;
		boolean ret;
		switch(escalateNumeric(lhs.getType(), rhs.getType())) {
			case FLOAT: ret = op.op(lhs.toFloat(), rhs.toFloat()); break;
			case INT: ret = op.op(lhs.toInt(), rhs.toInt()); break;
			// Dates are ordered by the int form that toInt gives them.
			case DATE: ret = op.op(lhs.toInt(), rhs.toInt()); break;
			default: throw new SqlException("Invalid type escalation");
		}
		return ret ? Bool.TRUE : Bool.FALSE;
	}
	
	/**
	 * Converts both sides with toBool; a null on either side yields null whatever the other value
	 * is.
	 */
	public Datum bool(BinaryExpression e, BoolOp op) throws SqlException {
		Datum lhs = eval(e.getLeftExpression());
		Datum rhs = eval(e.getRightExpression());
		if(lhs == null || rhs == null) return null;
		return op.op(lhs.toBool(), rhs.toBool()) ? Bool.TRUE : Bool.FALSE;
	}
	
	public Datum eval(Addition a) throws SqlException {
		return arith(a, new ArithOp() {
			public int op(int a, int b) { return a + b; }
			public double op(double a, double b) { return a + b; }
		});
	}
	
	public Datum eval(Division a) throws SqlException {
		return arith(a, new ArithOp() {
			public int op(int a, int b) { return a / b; }
			public double op(double a, double b) { return a / b; }
		});
	}
	
	public Datum eval(Multiplication a) throws SqlException {
		return arith(a, new ArithOp() {
			public int op(int a, int b) { return a * b; }
			public double op(double a, double b) { return a * b; }
		});
	}
	
	public Datum eval(Subtraction a) throws SqlException {
		return arith(a, new ArithOp() {
			public int op(int a, int b) { return a - b; }
			public double op(double a, double b) { return a - b; }
		});
	}
	
	public Datum eval(AndExpression a) throws SqlException {
		return bool(a, new BoolOp() {
			public boolean op(boolean a, boolean b) { return a && b; }
		});
	}
	
	public Datum eval(OrExpression a) throws SqlException {
		return bool(a, new BoolOp() {
			public boolean op(boolean a, boolean b) { return a || b; }
		});
	}
	
	public Datum eval(EqualsTo a) throws SqlException {
		Datum lhs = eval(a.getLeftExpression());
		Datum rhs = eval(a.getRightExpression());
		if(lhs == null || rhs == null) return null;
		// Equality is decided by Datum.equals and never passes through escalateNumeric, unlike the
		// ordering comparisons in cmp.
		return lhs.equals(rhs) ? Bool.TRUE : Bool.FALSE;
	}
	
	public Datum eval(NotEqualsTo a) throws SqlException {
		Datum lhs = eval(a.getLeftExpression());
		Datum rhs = eval(a.getRightExpression());
		if(lhs == null || rhs == null) return null;
		return lhs.equals(rhs) ? Bool.FALSE : Bool.TRUE;
	}
	
	public Datum eval(GreaterThan a) throws SqlException {
		return cmp(a, new CmpOp() {
			public boolean op(int a, int b) { return a > b; }
			public boolean op(double a, double b) { return a > b; }
			public String toString() { return ">"; }
		});
	}
	
	public Datum eval(GreaterThanEquals a) throws SqlException {
		return cmp(a, new CmpOp() {
			public boolean op(int a, int b) { return a >= b; }
			public boolean op(double a, double b) { return a >= b; }
			public String toString() { return ">="; }
		});
	}
	
	public Datum eval(MinorThan a) throws SqlException {
		return cmp(a, new CmpOp() {
			public boolean op(int a, int b) { return a < b; }
			public boolean op(double a, double b) { return a < b; }
			public String toString() { return "<"; }
		});
	}
	
	public Datum eval(MinorThanEquals a) throws SqlException {
		return cmp(a, new CmpOp() {
			public boolean op(int a, int b) { return a <= b; }
			public boolean op(double a, double b) { return a <= b; }
			public String toString() { return "<="; }
		});
	}
	
	/**
	 * getYear counts from 1900 and getMonth from 0, following java.util.Date, so both are shifted
	 * to calendar values; getDate is already the day of the month.
	 */
	public Datum eval(DateValue dateValue) {
		return new Date(dateValue.getValue().getYear()+1900, dateValue.getValue().getMonth()+1, dateValue.getValue().getDate());
	}
		
	public Datum eval(DoubleValue v) {
		return new Flt(v.getValue());
	}
	
	public Datum eval(LongValue v) {
		// The parsed long is narrowed to int, keeping only its low 32 bits.
		return new Int((int)v.getValue());
	}
	
	public Datum eval(StringValue v) {
		return new Str(v.getValue());
	}
	
	public Datum eval(TimestampValue timestampValue) throws SqlException { return missing("TimestampValue"); }
	public Datum eval(TimeValue timeValue) throws SqlException { return missing("TimeValue"); }
	
	/**
	 * A searched CASE takes the first WHEN that is true. A simple CASE takes the first WHEN equal
	 * to the switch value. A WHEN that evaluates to null, or a null switch value, matches nothing.
	 */
	public Datum eval(CaseExpression c) throws SqlException {
		// WHEN expressions are evaluated in order and evaluation stops at the first true one, so
		// later WHEN and THEN expressions are never evaluated.
		if(c.getSwitchExpression() == null) {
			for(Object ow : c.getWhenClauses()) {
				WhenClause w = (WhenClause)ow;
				Datum cmp = eval(w.getWhenExpression());
				if(cmp != null && cmp.toBool())
					return eval(w.getThenExpression());
			}
		} else {
			// The switch value is evaluated once and reused for every WHEN comparison.
			Datum sw = eval(c.getSwitchExpression());
			for(Object ow : c.getWhenClauses()) {
				WhenClause w = (WhenClause)ow;
				Datum cmp = eval(w.getWhenExpression());
				if(sw != null && sw.equals(cmp))
					return eval(w.getThenExpression());
			}
		}
		if(c.getElseExpression() != null)
			return eval(c.getElseExpression());
		// With no match and no ELSE, the result is SQL NULL.
		return null;
	}
	
	public Datum eval(Parenthesis parenthesis) throws SqlException {
		return eval(parenthesis.getExpression());
	}
	
	public Datum eval(Column col) throws SqlException {
		// An unqualified column builds a Var with a null table, so it resolves only if the scope
		// holds a key with a null table name.
		Var v = new Var(col.getTable() == null ? null : col.getTable().getName(), col.getColumnName());
		// containsKey is checked instead of testing get for null, so a bound SQL NULL is returned
		// while an unbound name throws.
		if(scope.containsKey(v))
			return scope.get(v);
		throw new ScopeException(col.toString());
	}
	
	public Datum eval(WhenClause whenClause) throws SqlException { throw new SqlException("Stand-alone WhenClause"); }
	public Datum eval(AllComparisonExpression all) throws SqlException { return missing("AllComparisonExpression"); }
	public Datum eval(AnyComparisonExpression any) throws SqlException { return missing("AnyComparisonExpression"); }
	public Datum eval(Between between) throws SqlException { return missing("Between"); }
	public Datum eval(ExistsExpression exists) throws SqlException { return missing("ExistsExpression"); }
	
	/**
	 * Only works when the items list is a subquery; a literal value list fails the cast. Only the
	 * first column of each row is compared. A match returns early and leaves the operator part way
	 * through. A null left value gives null.
	 */
	public Datum eval(InExpression in) throws SqlException {
		// The cast happens before the left side is evaluated, so a non-subquery list fails before
		// any evaluation.
		EvalSubSelect ss = (EvalSubSelect)in.getItemsList();
		Datum lhs = eval(in.getLeftExpression());
		if(lhs == null) return null;
		// evalAll resets the shared operator with the current scope, so outer columns inside the
		// subquery see this row's values.
		Operator o = ss.evalAll(scope);
		while(!o.done()) {
			Datum[] row = o.read();
			if(lhs.equals(row[0]))
				return in.isNot() ? Bool.FALSE : Bool.TRUE;
		}
		return in.isNot() ? Bool.TRUE : Bool.FALSE;
	}
	
	public Datum eval(LikeExpression like) throws SqlException {
		// Each % becomes .* and the rest of the pattern is used as regex text; Pattern.matches
		// needs the whole left string to match, e.g. ab% becomes ab.* and matches abc but not
		// xabc.
		String pattern = eval(like.getRightExpression()).toString().replaceAll("%", ".*");
		String cmp = eval(like.getLeftExpression()).toString();
		return Pattern.matches(pattern, cmp) ? Bool.TRUE : Bool.FALSE;
	}
	
	public Datum eval(Matches matches) throws SqlException { return missing("Matches"); }
	
	public Datum eval(BitwiseXor a) throws SqlException { return missing("BitwiseXor"); }
	public Datum eval(BitwiseOr a) throws SqlException { return missing("BitwiseOr"); }
	public Datum eval(BitwiseAnd a) throws SqlException { return missing("BitwiseAnd"); }
	public Datum eval(Concat a) throws SqlException { return missing("Concat"); }
	
	public Datum eval(Function function) throws SqlException {
		// Function names match case-insensitively, and DATE is the only one handled.
		String fn = function.getName().toUpperCase();
		if("DATE".equals(fn)) {
			@SuppressWarnings("unchecked")
			List<Expression> args = function.getParameters().getExpressions();
			if(args.size() != 1)
				throw new SqlException("DATE() takes exactly one argument");
			// The argument is evaluated and taken as text, then split on '-' into year, month and
			// day; Integer.parseInt throws NumberFormatException on a non-numeric field.
			String arg = eval(args.get(0)).toString();
			
			String[] ymd = arg.split("-");
			if(ymd.length != 3)
				throw new SqlException("DATE()'s argument must be YYYY-MM-DD");
			
			return new Date(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
		}
		
		return missing("Function:"+fn);
	}
	
	public Datum eval(InverseExpression inverse) throws SqlException {
		return missing("InverseExpression");
	}
	
	public Datum eval(IsNullExpression isNull) throws SqlException { return missing("IsNull"); }
	public Datum eval(JdbcParameter jdbcParameter) throws SqlException { return missing("JdbcParameter"); }
	public Datum eval(NullValue nullValue) throws SqlException { return missing("NullValue"); }
	
	/**
	 * A SubSelect that reaches evaluation has no compiled plan, so it is reported as a scope error
	 * carrying the query text.
	 */
	public Datum eval(SubSelect subSelect) throws SqlException { 
		throw new ScopeException(subSelect.toString());
	}
	
	/**
	 * Scalar subquery: runs against this evaluator's scope and must yield one row with one column.
	 */
	public Datum eval(EvalSubSelect subSelect) throws SqlException {
		return subSelect.evalOne(scope);
	}
	
	/**
	 * Outer-column placeholder inside a subquery plan; its value comes from the scope its
	 * EvalSubSelect stored in evalAll, not from this evaluator's scope.
	 */
	public Datum eval(EvalSubSelect.SubSelectColumn col) throws SqlException {
		return col.getValue();
	}
}
