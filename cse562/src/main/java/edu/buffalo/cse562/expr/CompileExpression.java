/*
 * Rewrites a parsed SQL expression tree before it is evaluated. Column references are replaced
 * from a rewrite map, BETWEEN becomes two inclusive comparisons joined by AND, and subqueries
 * become EvalSubSelect nodes built against the database and the outer variable context. An ANY or
 * ALL comparison becomes a scalar subquery by wrapping the subquery plan in a MAX or MIN aggregate
 * over its first column, and EXISTS becomes a COUNT compared with zero. Results pass through the
 * inherited ret/get pair, and a SqlException from building a subquery goes to raise.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.plan.AggregateNode;
import edu.buffalo.cse562.plan.ProjectionNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

public class CompileExpression extends ExpressionRewrite {
	Schema.Database db;
	/**
	 * Maps variables to replacement expressions; a column with no entry is returned as is.
	 */
	Map<Schema.Var, Expression> rewrites;
	/**
	 * Passed unchanged to every EvalSubSelect this class builds.
	 */
	List<Schema.Var> context;
	public CompileExpression(Schema.Database db, Map<Schema.Var, Expression> rewrites, List<Schema.Var> context){
		this.db = db;
		this.rewrites = rewrites;
		this.context = context;
	}
	@Override
	public void visit(Column c){
		Expression v = rewrites.get(Schema.Var.fromColumn(c));
		if(v != null) ret(v);
		else ret(c);
	}
	@Override
	public void visit(GreaterThan a){
	    // The inherited binary visit runs first, and the value it returns is popped and dropped by
	    // get(). The node a is returned instead, after compileCmp replaces its right operand, with
	    // isGT true.
	    visit((BinaryExpression) a);
	    get();
		a.setRightExpression(compileCmp(a.getRightExpression(), true));
	    ret(a);
	}
	@Override
	public void visit(GreaterThanEquals a){
	    visit((BinaryExpression) a);
	    get();
		a.setRightExpression(compileCmp(a.getRightExpression(), true));
	    ret(a);
	}
	@Override
	public void visit(MinorThan a){
	    // Less-than forms pass isGT false, so ALL picks MIN and ANY picks MAX.
	    visit((BinaryExpression) a);
	    get();
		a.setRightExpression(compileCmp(a.getRightExpression(), false));
	    ret(a);
	}
	@Override
	public void visit(MinorThanEquals a){
	    visit((BinaryExpression) a);
	    get();
		a.setRightExpression(compileCmp(a.getRightExpression(), false));
	    ret(a);
	}
	@Override
	public void visit(AllComparisonExpression a){
		// Returned untouched here, because the enclosing comparison rewrites it through
		// compileCmp.
		ret(a);
	}
	@Override
	public void visit(AnyComparisonExpression a){
		ret(a);
	}
	@Override
	public void visit(EqualsTo a){
		if(a.getRightExpression() instanceof AnyComparisonExpression){
			// The test = ANY (subquery) matches exactly the rows that IN (subquery) matches, so
			// the IN visit handles it.
			visit(new InExpression(a.getLeftExpression(), ((AnyComparisonExpression) a.getRightExpression()).getSubSelect()));
			return;
		}else if(a.getRightExpression() instanceof AllComparisonExpression){
			// TODO implement this somehow
			System.err.println("UNSUPPORTED :  EQUALS TO ALL");
			System.exit(-1);
		}
		visit((BinaryExpression)a);
	}
	@Override
	public void visit(NotEqualsTo a){
		if(a.getRightExpression() instanceof AnyComparisonExpression){
			System.err.println("UNSUPPORTED :  NOT EQUALS TO ANY");
			System.exit(-1);
		}else if(a.getRightExpression() instanceof AllComparisonExpression){
			// The test <> ALL (subquery) holds only when the value is absent from the subquery
			// result, so it becomes NOT IN.
			InExpression b = new InExpression(a.getLeftExpression(), ((AllComparisonExpression) a.getRightExpression()).getSubSelect());
			b.setNot(true);
			visit(b);
			return;
		}
		visit((BinaryExpression)a);
	}
	
	@Override
	public void visit(SubSelect s){
		try {
			ret(new EvalSubSelect(s, db, context));
		} catch (SqlException e) {
			raise(e);
		}
	}
	@Override
	public void visit(Between b){
		GreaterThanEquals gte = new GreaterThanEquals();
		MinorThanEquals mt = new MinorThanEquals();
		// The left operand is rewritten once, and that one result is shared by both comparisons.
		// For example, x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5.
		b.getLeftExpression().accept(this);
		Expression lhs = get();
		gte.setLeftExpression(lhs);
		mt.setLeftExpression(lhs);
		gte.setRightExpression(internalRewrite(b.getBetweenExpressionStart()));
		mt.setRightExpression(internalRewrite(b.getBetweenExpressionEnd()));
		ret(new AndExpression(gte,mt));
	}
	@Override
	public void visit(ExistsExpression e){
		try {
			EvalSubSelect ss = new EvalSubSelect((SubSelect) e.getRightExpression(), db, context);
			wrapAggregate(ss, AggregateNode.AType.COUNT);
			BinaryExpression ret;
			// NOT EXISTS tests COUNT = 0 and EXISTS tests COUNT > 0. For example, a subquery with
			// 3 rows gives 3 > 0, which is true.
			if(e.isNot()) ret = new EqualsTo();
			else ret = new GreaterThan();
			ret.setLeftExpression(ss);
			ret.setRightExpression(new LongValue("0"));
			ret(ret);
		} catch (SqlException e1) {
			raise(e1);
		}
	}
	/**
	 * Returns e unchanged unless it is ANY or ALL, and returns null after raise if building the
	 * subquery fails.
	 */
	public Expression compileCmp(Expression e, boolean isGT){
		try {
			EvalSubSelect ss = null;
			boolean isAll = false;
			if(e instanceof AllComparisonExpression){
				ss = new EvalSubSelect(((AllComparisonExpression) e).getSubSelect(), db, context);
				isAll = true;
			}else if(e instanceof AnyComparisonExpression){
				ss = new EvalSubSelect(((AnyComparisonExpression) e).getSubSelect(), db, context);
				isAll = false;
			}
			if(ss == null) return e;
			// The rule is x > ALL S equals x > MAX(S), while x > ANY S equals x > MIN(S), and the
			// reverse holds for less-than. Tracing it, isGT true with isAll true picks MAX.
			if((isGT && isAll) || (!isGT && !isAll)) wrapAggregate(ss, AggregateNode.AType.MAX);
			else wrapAggregate(ss,AggregateNode.AType.MIN);
			return ss;
		} catch (SqlException e1) {
			raise(e1);
			return null;
		}
	}
	/**
	 * Replaces the subquery plan with an aggregate that has no grouping columns. It computes
	 * aggType over the plan's first schema column and names the output __CMPVAL, so an empty
	 * schema makes get(0) throw.
	 */
	public void wrapAggregate(EvalSubSelect ss, AggregateNode.AType aggType) {
		try {
			List<Schema.Var> sch = ss.getPlan().getSchemaVars();
			Schema.Var aggCol = sch.get(0);
			ss.setPlan(AggregateNode.make(null,
					ss.getPlan(),
					Arrays.asList(new ProjectionNode.Column[]{}), 
					Arrays.asList(new AggregateNode.AggColumn[]{new AggregateNode.AggColumn("__CMPVAL", aggCol.toColumn(), aggType)})));
		} catch (SqlException e) {
			raise(e);
		}
	}
}
