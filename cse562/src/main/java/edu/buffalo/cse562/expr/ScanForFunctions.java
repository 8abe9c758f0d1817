package edu.buffalo.cse562.expr;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;

/**
 * Looks for aggregate calls in an expression, outside its subqueries.
 */
public class ScanForFunctions extends ExpressionScan {
	boolean aggregate = false;

	public ScanForFunctions() {
		super(false);
	}

	@Override
	public void visit(Function f) {
		// An aggregate sets the flag without visiting its own arguments; any other function goes
		// to super.visit.
		if (isAggregate(f.getName())) aggregate = true;
		else super.visit(f);
	}

	/**
	 * Each call builds a new scan, so the flag never carries over from an earlier expression.
	 */
	public static boolean hasAggregate(Expression e) {
		ScanForFunctions scan = new ScanForFunctions();
		scan.scan(e);
		return scan.aggregate;
	}

	/** SUM, COUNT, AVG, MIN and MAX, in any case. */
	public static boolean isAggregate(String functionName) {
		switch (functionName.toUpperCase()) {
		case "SUM": case "COUNT": case "AVG": case "MIN": case "MAX":
			return true;
		default:
			return false;
		}
	}
}
