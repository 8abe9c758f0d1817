/*
 * Collects the column references (Schema.Var) in an expression, descending into subqueries, and
 * returns them as a set. Column visits add entries while addMode is true. For each SELECT, the
 * WHERE, HAVING, select-list and ON expressions are scanned first. The FROM items are then visited
 * with addMode cleared, so tables and subqueries in FROM remove entries instead of adding them. A
 * subquery reached in that mode is planned through SqlToRA, and its output vars are removed.
 */
package edu.buffalo.cse562.expr;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.sql.SqlToRA;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

public class ExtractSchema extends ExpressionScan implements SelectVisitor, SelectItemVisitor, FromItemVisitor {
	
	/**
	 * The accumulated result. extract returns this same set object, so whatever the visits left in
	 * it is the answer.
	 */
	public Set<Schema.Var> vars = new HashSet<Schema.Var>();
	public Schema.Database db;
	
	/**
	 * True while references are being collected. While false, a Table or PlainSelect visit removes
	 * entries, which is how FROM items are told apart from subqueries found inside expressions.
	 */
	protected boolean addMode = true;
	
	public ExtractSchema(Schema.Database db) {
		super(true);
		this.db = db;
	}
	
	@Override
	public void visit ( Column col ) {
		// An unqualified column gets a null table part, so "a" and "t.a" become different Vars and
		// are kept as separate entries.
		Schema.Var v = new Schema.Var (col.getTable()==null?null:col.getTable().getName(), col.getColumnName() );
		vars.add ( v );
	}	
	
	@Override
	public void visit ( SubSelect sel ){
		sel.getSelectBody().accept( this );
	}
	
	public void visit ( PlainSelect ps ) {
		// WHERE, HAVING, the select list and the ON conditions are collected first, so the
		// FROM-clause removals below act on a set that already holds them.
		if ( addMode ){
			Expression e;
			if ( (e=ps.getWhere()) != null )
				e.accept ( this );
			if ( (e=ps.getHaving()) != null )
				e.accept ( this );
			
			if ( ps.getSelectItems() != null ) for ( Object o : ps.getSelectItems() )
				((SelectItem)o).accept(this);
			if ( ps.getJoins() != null ) for ( Object o : ps.getJoins() )
				if ( (e=((Join)o).getOnExpression()) != null )
					e.accept ( this );
			
			addMode = false;
			if ( ps.getFromItem() != null )
				ps.getFromItem().accept(this);
			if ( ps.getJoins() != null ) for ( Object o : ps.getJoins() )
				visit((Join)o);
			// Restored so that the next PlainSelect in add position, such as another Union branch
			// or an enclosing query, collects again.
			addMode = true;
		}
		else {
			// Reached only with addMode false, that is, for a subquery sitting in a FROM clause.
			// Its columns are taken from the planned output schema rather than from a scan of its
			// text.
			try {
				SqlToRA translator = new SqlToRA(db);
				PlanNode plan = translator.selectToPlan(ps);
				vars.removeAll(plan.getSchemaVars());		
			}
			catch (SqlException e) {
				raise(e);
			}
		}
	}
	
	public void visit ( Union u ) {
		for ( Object o : u.getPlainSelects() )
			visit ( ((PlainSelect)o) );
	}
	
	/**
	 * A star item names no specific column, so it adds nothing.
	 */
	public void visit ( AllColumns ac ) {
	}
	public void visit ( AllTableColumns atc ){
	}
	public void visit ( Table t ) {
		String tname = t.getName();
		Schema.Table tmeta = db.getTable( tname );
		// Each catalog column of the FROM table is removed from the collected set by its name.
		for( Schema.Column c : tmeta )
			vars.remove( c.getName() );
	}
	public void visit ( SelectExpressionItem si ) {
		si.getExpression().accept ( this );
	}
	/**
	 * The left item and the join's right item are visited in the current mode, so both act as FROM
	 * items.
	 */
	public void visit ( SubJoin sj ) {
		if ( sj.getLeft() != null )
			sj.getLeft().accept( this );
		visit ( sj.getJoin() );
	}
	public void visit ( Join j ){
		if ( j.getRightItem() != null )
			j.getRightItem().accept ( this );
	}

	@Override
	public void visit ( EvalSubSelect ess ){
		ess.getSelect().accept(this);
	}
	
	public static Set<Schema.Var> extract ( Expression e, Schema.Database db ) {
		ExtractSchema extract = new ExtractSchema( db );
		// An EvalSubSelect is passed straight to its own visit method, which scans the wrapped
		// select.
		if(e instanceof EvalSubSelect)
			extract.visit((EvalSubSelect)e);
		else
			e.accept ( extract );
		return extract.vars;
	}
}
