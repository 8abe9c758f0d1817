/*
 * Rewrites an expression so that each aggregate call becomes an internal column named
 * ___INTERNAL_AGG_n, numbered from 1 in visit order, and collects the original calls in that
 * order. Columns become unqualified, with any table folded into the name, e.g. table R column A
 * gives __R::A.
 */
package edu.buffalo.cse562.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

public class ExtractAggregates extends ExpressionRewrite {

	ArrayList<Function> aggregates = new ArrayList<Function>();
	
	public void visit(Function f) {
		if(ScanForFunctions.isAggregate(f.getName())) {
			// size()+1 is read before add, so the nth aggregate is stored at list index n-1.
			ret(aggColumn(aggregates.size() + 1));
			aggregates.add(f);
		} else {
			ret(f);
		}
	}
	
	public void visit(Column c) {
		ret(new Column(new Table(null,null), inlineColumnName(c)));
	}
	
	public static String inlineColumnName(Column c) {
		String name = c.getColumnName();
		if(c.getTable() != null && c.getTable().getName() != null)
			name = "__"+c.getTable().getName()+"::"+name;
		return name;
	}
	
	public List<Function> getAggregates() { return aggregates; }
	public static Column aggColumn(int idx) {
		return new Column(new Table(null,null), aggColumnName(idx));
	}
	
	public static String aggColumnName(int idx) { return "___INTERNAL_AGG_"+idx; }
}
