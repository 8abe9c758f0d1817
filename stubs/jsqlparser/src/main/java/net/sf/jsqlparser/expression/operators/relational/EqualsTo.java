// Stand-in (stubs/): replaces JSqlParser 0.7.0's EqualsTo, which lacks the
// EqualsTo(Expression, Expression) constructor.
package net.sf.jsqlparser.expression.operators.relational;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;

public class EqualsTo extends BinaryExpression {
	public EqualsTo() {
	}

	public EqualsTo(Expression left, Expression right) {
		setLeftExpression(left);
		setRightExpression(right);
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String getStringExpression() {
		return "=";
	}
}
