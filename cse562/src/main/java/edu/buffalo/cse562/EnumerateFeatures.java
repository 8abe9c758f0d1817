/*
 * Walks parsed SQL SELECT statements and prints the SQL constructs each one uses, such as clauses,
 * join kinds, function names, literal types and table names. main parses every file named on the
 * command line, echoes each statement, and hands each SELECT body to a fresh visitor instance. The
 * visit methods recurse through select items, FROM items, joins, WHERE and HAVING expressions and
 * subqueries. Every construct found is routed through feature, which uppercases the tag and prints
 * it only once per statement using the shared features set.
 */
package edu.buffalo.cse562;

import java.io.FileReader;
import java.util.HashSet;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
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
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

public class EnumerateFeatures
implements SelectVisitor, SelectItemVisitor, ExpressionVisitor, ItemsListVisitor, FromItemVisitor {

	public static void main(String[] args) throws Exception {
		for (String f : args) {
			FileReader in = new FileReader(f);
			CCJSqlParser parser = new CCJSqlParser(in);
			Statement s;
			// Statements come back from the parser one at a time until it returns null at end of
			// input; a non-SELECT statement is still echoed, but no features are printed for it.
			while ((s = parser.Statement()) != null) {
				System.out.println(s.toString());
				System.out.println("");
				// A new visitor per statement resets the features set, so a construct used in two
				// statements is printed under each of them.
				EnumerateFeatures ef = new EnumerateFeatures();
				if (s instanceof Select) {
					((Select)s).getSelectBody().accept(ef);
				}
			}
			in.close();
		}
	}

	/**
	 * Tags already printed for the current statement, stored in uppercase; the set only grows
	 * during one visitor's life.
	 */
	HashSet<String> features = new HashSet<String>();

	// Prints each feature only the first time it is seen
	void feature(String feature) {
		// Uppercasing before the lookup makes the check case-insensitive, so the function names
		// sum and SUM yield a single SUM line.
		feature = feature.toUpperCase();
		if (features.contains(feature)) { return; }
		System.out.println(feature);
		features.add(feature);
	}

	/**
	 * Tags print in traversal order: DISTINCT, then anything inside the select list, the FROM
	 * item, the joins, then WHERE and HAVING with their contents. ORDER BY, GROUP BY and LIMIT are
	 * only flagged, and their expressions are not walked.
	 */
	public void visit(PlainSelect s) {
		if (s.getDistinct() != null) { feature("DISTINCT"); }
		for (Object i : s.getSelectItems()) { ((SelectItem)i).accept(this); }
		s.getFromItem().accept(this);
		// Joins go to visit(Join) directly rather than through accept, and each one prints JOIN
		// and its kind flags.
		if (s.getJoins() != null) { for (Object j : s.getJoins()) { visit((Join)j); } }
		// The WHERE tag is printed before the condition is walked, so it precedes the features
		// found inside it.
		if (s.getWhere() != null) { feature("WHERE"); s.getWhere().accept(this); }
		if (s.getHaving() != null) { feature("HAVING"); s.getHaving().accept(this); }
		// ORDER BY and GROUP BY count only when the list is non-empty, not merely non-null.
		if (s.getOrderByElements() != null && s.getOrderByElements().size() > 0) { feature("ORDER BY"); }
		if (s.getGroupByColumnReferences() != null && s.getGroupByColumnReferences().size() > 0) { feature("GROUP BY"); }
		if (s.getLimit() != null) { feature("LIMIT"); }
	}

	public void visit(AllColumns allColumns) {}
	public void visit(AllTableColumns allTableColumns) {}
	public void visit(SelectExpressionItem i) {
		i.getExpression().accept(this);
	}
	/**
	 * Helper overload shared by the binary operators. It walks the left operand before the right,
	 * so for col + 1.5 the column adds nothing and TYPE:DOUBLE is printed.
	 */
	public void visit(BinaryExpression be) {
		be.getLeftExpression().accept(this);
		be.getRightExpression().accept(this);
	}
	/**
	 * The cast picks the BinaryExpression overload at compile time; without it, the call would
	 * resolve to this same method and recurse without end. The other operator visits below rely on
	 * the same cast.
	 */
	public void visit(Addition addition) { visit((BinaryExpression)addition); }
	public void visit(AllComparisonExpression all) {
		feature("ALL");
		// Calls visit(SubSelect) directly, which walks the nested select body with this same
		// visitor, so its features share the one deduplication set.
		visit(all.getSubSelect());
	}
	public void visit(AndExpression andExpression) {
		visit((BinaryExpression)andExpression);
	}
	public void visit(AnyComparisonExpression any) {
		feature("ANY");
		visit(any.getSubSelect());
	}
	public void visit(Between between) {
		feature("BETWEEN");
		between.getLeftExpression().accept(this);
		between.getBetweenExpressionStart().accept(this);
		between.getBetweenExpressionEnd().accept(this);
	}
	public void visit(BitwiseXor bitwiseXor) { visit((BinaryExpression)bitwiseXor); }
	public void visit(BitwiseOr bitwiseOr) { visit((BinaryExpression)bitwiseOr); }
	public void visit(BitwiseAnd bitwiseAnd) { visit((BinaryExpression)bitwiseAnd); }
	public void visit(CaseExpression c) {
		feature("CASE");
		// The switch expression is absent in the searched form CASE WHEN ..., hence the null
		// check; ELSE is optional in the same way.
		if (c.getSwitchExpression() != null) { c.getSwitchExpression().accept(this); }
		for (Object w : c.getWhenClauses()) { ((WhenClause)w).accept(this); }
		if (c.getElseExpression() != null) { c.getElseExpression().accept(this); }
	}
	/**
	 * Column references and bare star items add no tag.
	 */
	public void visit(Column tableColumn) {}
	public void visit(Concat concat) { feature("CONCAT"); visit((BinaryExpression)concat); }
	/**
	 * Literal visits record only the value's type as a TYPE: tag, never the value itself.
	 */
	public void visit(DateValue dateValue) { feature("TYPE:DATE"); }
	public void visit(Division division) { visit((BinaryExpression)division); }
	public void visit(DoubleValue doubleValue) { feature("TYPE:DOUBLE"); }
	public void visit(EqualsTo equalsTo) { visit((BinaryExpression)equalsTo); }
	public void visit(ExistsExpression exists) {
		feature("EXISTS");
		exists.getRightExpression().accept(this);
	}
	/**
	 * The tag is the function's own name, so COUNT(x) and SUM(y) print COUNT and SUM.
	 */
	public void visit(Function function) {
		feature(function.getName());
		// For COUNT(*) isAllColumns is true and the parameter list is skipped; otherwise each
		// argument is walked through the ExpressionList visit.
		if (!function.isAllColumns()) { 
			function.getParameters().accept(this);
		}
	}
	public void visit(GreaterThan greaterThan) { visit((BinaryExpression)greaterThan); }
	public void visit(GreaterThanEquals greaterThanEquals) { visit((BinaryExpression)greaterThanEquals); }
	public void visit(InExpression in) {
		feature("IN");
		in.getLeftExpression().accept(this);
		// The items list is walked through accept, so it reaches whichever ItemsListVisitor method
		// matches the list's form.
		in.getItemsList().accept(this);
	}
	public void visit(InverseExpression inverse) {
		// InverseExpression adds no tag of its own; only its operand is inspected.
		inverse.getExpression().accept(this);
	}
	public void visit(IsNullExpression isNull) {
		feature("IS NULL");
		isNull.getLeftExpression().accept(this);
	}
	public void visit(JdbcParameter jdbcParameter) { feature("JDBC"); }
	public void visit(LikeExpression like) {
		feature("LIKE");
		visit((BinaryExpression)like);
	}
	public void visit(LongValue longValue) { feature("TYPE:LONG"); }
	public void visit(Matches matches) {
		feature("MATCHES");
		visit((BinaryExpression)matches);
	}
	public void visit(MinorThan minorThan) { visit((BinaryExpression)minorThan); }
	public void visit(MinorThanEquals minorThanEquals) { visit((BinaryExpression)minorThanEquals); }
	public void visit(Multiplication multiplication) { visit((BinaryExpression)multiplication); }
	public void visit(NotEqualsTo notEqualsTo) { visit((BinaryExpression)notEqualsTo); }
	/**
	 * A NULL literal records no TYPE tag, unlike the other literals.
	 */
	public void visit(NullValue nullValue) {}
	public void visit(OrExpression orExpression) { visit((BinaryExpression)orExpression); }
	public void visit(Parenthesis parenthesis) { parenthesis.getExpression().accept(this); }
	public void visit(StringValue stringValue) { feature("TYPE:STRING"); }
	public void visit(SubSelect subSelect) { subSelect.getSelectBody().accept(this); }
	public void visit(Subtraction subtraction) { visit((BinaryExpression)subtraction); }
	public void visit(TimestampValue timestampValue) { feature("TYPE:TIMESTAMP"); }
	public void visit(TimeValue timeValue) { feature("TYPE:TIME"); }
	public void visit(WhenClause whenClause) {
		whenClause.getWhenExpression().accept(this);
		whenClause.getThenExpression().accept(this);
	}
	public void visit(ExpressionList el) {
		for (Object e : el.getExpressions()) { ((Expression)e).accept(this); }
	}
	/**
	 * Only the left item of a SubJoin is walked.
	 */
	public void visit(SubJoin sj) { sj.getLeft().accept(this); }
	/**
	 * A join prints JOIN plus one tag per flag that is set, so a FULL OUTER JOIN prints JOIN, FULL
	 * JOIN and OUTER JOIN. The ON condition is walked before the right-hand item.
	 */
	public void visit(Join j) {
		feature("JOIN");
		if (j.isFull()) { feature("FULL JOIN"); }
		if (j.isNatural()) { feature("NATURAL JOIN"); }
		if (j.isOuter()) { feature("OUTER JOIN"); }
		if (j.getOnExpression() != null) { j.getOnExpression().accept(this); }
		j.getRightItem().accept(this);
	}
	/**
	 * The tag embeds the table's string form, so table lineitem becomes TABLE:LINEITEM after
	 * uppercasing.
	 */
	public void visit(Table t) { feature("TABLE:"+t); }
	/**
	 * A UNION is only flagged; its member selects are not walked.
	 */
	public void visit(Union u) {feature("UNION");}
}
