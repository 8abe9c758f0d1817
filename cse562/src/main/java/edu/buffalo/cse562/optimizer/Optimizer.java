/*
 * Builds an ordered list of plan rewrites and applies each one to the whole plan, feeding each
 * pass the previous pass's result. The first pass always compiles expressions using the
 * replacement map on top of a static stack. The in-memory passes run only while the static
 * optimizerActive flag is set, and index use is added only when the database has an index
 * directory. The sort-based pass is added only when the database has a swap directory.
 */
package edu.buffalo.cse562.optimizer;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.plan.PlanNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import net.sf.jsqlparser.expression.Expression;

public class Optimizer {

	static boolean optimizerActive = true;
	
	public static void setOptimizerActive(boolean _optimizerActive) {
		optimizerActive = _optimizerActive;
	}
	
	static Stack<HashMap<Schema.Var, Expression>> replacements = new Stack<HashMap<Schema.Var, Expression>>();
	
	/**
	 * The new map inherits every entry of the current top that it does not override, and repls
	 * itself is modified and pushed. Example: a top of {a→1, b→2} and repls of {b→3} give a pushed
	 * map of {a→1, b→3}.
	 */
	public static void pushReplacements(HashMap<Schema.Var, Expression> repls) {
		if(!replacements.empty()) {
			for(Map.Entry<Schema.Var, Expression> old : replacements.peek().entrySet()) {
				if(!repls.containsKey(old.getKey())) {
					repls.put(old.getKey(), old.getValue());
				}
			}
		}
		replacements.push(repls);
	}
	
	public static void popReplacements() {
		replacements.pop();
	}
	
	public static PlanNode optimize(PlanNode node, Schema.Database db) throws SqlException {
		ArrayList<PlanRewrite> rewrites = new ArrayList<PlanRewrite>();
		// Phase 0: Resolve variables.
		HashMap<Schema.Var, Expression> repls;
		// With nothing pushed, an empty map means no substitutions are made.
		if(replacements.empty()) {
			repls = new HashMap<Schema.Var, Expression>();
		} else {
			repls = replacements.peek();
		}
		rewrites.add(new CompileAndApplyReplacements(db, repls));
		
		// Phase 1: In-Memory Pass
		if(optimizerActive) {
			rewrites.add(new PushSelections(db));
			rewrites.add(new SpecializeJoins(db));
			rewrites.add(new EvaluateExpressions());
			if(db.indexDir != null) {
				rewrites.add(new ApplyIndexes(db));
			}
		}
		// Phase 2: Meta Pass
		if(db.swapDir != null) {
			rewrites.add(new BoundedSizeExpressions());
		}
		
		// Apply passes.
		for(PlanRewrite r : rewrites) {
			node = r.rewrite(node);
		}
		
		return node;
	}
}
