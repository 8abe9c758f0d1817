/*
 * Wraps a subquery as an expression. The constructor translates its SELECT to a plan, optimizes it
 * with each outer-query column replaced by a SubSelectColumn placeholder, and compiles one
 * Operator that is kept and reused. Each evaluation calls evalAll, which stores the outer row's
 * scope in the shared field the placeholders read and then fully resets that same operator, so a
 * new evaluation restarts any earlier reader. evalOne adds the single-row, single-column check for
 * scalar use.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.Schema.Database;
import edu.buffalo.cse562.Schema.Var;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.eval.Operator;
import edu.buffalo.cse562.eval.PlanCompiler;
import edu.buffalo.cse562.optimizer.Optimizer;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.sql.SqlToRA;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SubSelect;

public class EvalSubSelect implements Expression, ItemsList {
	/**
	 * An inner class, so getValue reads the enclosing subquery's current scope; it throws
	 * ScopeException before any evalAll or when the outer row lacks the variable.
	 */
	public class SubSelectColumn implements Expression {
		Var v;
		public SubSelectColumn(Var v) { this.v = v; }
		public Datum getValue() throws SqlException {
			if(scope == null)
				throw new EvalExpression.ScopeException(v.toString());
			if(!scope.containsKey(v))
				throw new EvalExpression.ScopeException(v.toString());
			return scope.get(v);
		}
		
		public void accept(ExpressionVisitor visitor) {
			// Visitors see the placeholder as a plain column for its Var.
			v.toColumn().accept(visitor);
		}
		
		public String toString() { return "{{OUTER: "+v+"}}"; }
	}
	
	PlanNode plan;
	Database db;
	List<Var> context;
	Map<Var, Datum> scope = null;
	Operator o;
	SelectBody sb;
	
	public EvalSubSelect(SubSelect sel, Database db, List<Var> context) throws SqlException {
		this.db = db;
		this.context = context;
		this.sb = sel.getSelectBody();
		SqlToRA translator = new SqlToRA(db);
		this.plan = translator.selectToPlan(sb);
		
		// Outer-query columns are optimized as placeholders resolved from the scope at evaluation time
		HashMap<Var, Expression> replacements = new HashMap<Var, Expression>();
		for(Var v : context)
			replacements.put(v, new SubSelectColumn(v));
		// The replacements are pushed just for the optimize call and popped right after it, which
		// brackets that one optimization.
		Optimizer.pushReplacements(replacements);
		this.plan = Optimizer.optimize(this.plan, this.db);
		Optimizer.popReplacements();
		
		recompile();
	}
	
	public SelectBody getSelect() { return sb; }
	
	public PlanNode getPlan() { return plan; }
	/**
	 * Recompiles so the kept operator matches the new plan.
	 */
	public void setPlan(PlanNode plan) throws SqlException {
		this.plan = plan;
		recompile();
	}
	
	protected void recompile() throws SqlException {
		this.o = new PlanCompiler(db).compile(plan);
	}
	
	public Datum evalOne(Map<Var, Datum> scope) throws SqlException {
		Operator o = evalAll(scope);
		Datum[] ret = o.read();
		// After one row is read the operator must report done; a second row makes this fail.
		if(!o.done())
			throw new SqlException("Nested subqueries must return exactly one tuple");
		if(ret.length != 1)
			throw new SqlException("Nested subqueries must return exactly one attribute");
		return ret[0];
	}
	
	public Operator evalAll(Map<Var, Datum> scope) throws SqlException {
		this.scope = scope;
		o.fullReset();
		return o;
	}
	
	public void accept(ExpressionVisitor v) {
		System.err.println("Visit: EvalSubSelect!!!");
		System.err.println(""+(100/0));
	}
	
	public void accept(ItemsListVisitor v) {
		System.err.println("Visit: EvalSubSelect!!!");
		System.err.println(""+(100/0));
	}
	
	public String toString() {
		return plan.toString();
	}
}
