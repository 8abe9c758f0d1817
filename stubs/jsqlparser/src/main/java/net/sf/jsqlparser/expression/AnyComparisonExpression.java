// Stand-in (stubs/): replaces JSqlParser 0.7.0's AnyComparisonExpression, which spells its getter
// GetSubSelect(); the code calls getSubSelect().
package net.sf.jsqlparser.expression;

import net.sf.jsqlparser.statement.select.SubSelect;

public class AnyComparisonExpression implements Expression {
	private SubSelect subSelect;

	public AnyComparisonExpression(SubSelect subSelect) {
		this.subSelect = subSelect;
	}

	public SubSelect getSubSelect() {
		return subSelect;
	}

	/** The 0.7.0 spelling, which its deparser calls. */
	public SubSelect GetSubSelect() {
		return subSelect;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}
}
