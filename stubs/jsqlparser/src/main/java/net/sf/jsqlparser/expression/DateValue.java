// Stand-in (stubs/): replaces JSqlParser 0.7.0's DateValue, adding LeafValue, equality by value
// and a printed form.
package net.sf.jsqlparser.expression;

import java.sql.Date;

public class DateValue implements Expression, LeafValue {
	private Date value;

	/** Takes the quoted text, 'yyyy-mm-dd', and reads the date between the quotes. */
	public DateValue(String value) {
		this.value = Date.valueOf(value.substring(1, value.length() - 1));
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Date getValue() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof DateValue && ((DateValue) o).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	/** The SQL escape form, {d 'yyyy-mm-dd'}, which the parser reads back as a DateValue. */
	public String toString() {
		return "{d '" + value + "'}";
	}
}
