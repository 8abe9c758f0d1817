/*
 * Builds plan trees from jsqlparser statements against the shared Schema.Database: loadTableSchema
 * registers the tables and indexes that FROM items later look up, and selectToPlan turns a select
 * body into nodes, recursing through fromItem for subqueries. Unsupported features do not stop the
 * translation at once; feature records the first one, and checkError, run at the end of each
 * selectToPlan, throws it and clears the record.
 */
package edu.buffalo.cse562.sql;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.expr.ExpressionRewrite;
import edu.buffalo.cse562.expr.ExtractAggregates;
import edu.buffalo.cse562.expr.ScanForFunctions;
import edu.buffalo.cse562.index.IndexDefinition;
import edu.buffalo.cse562.plan.AggregateNode;
import edu.buffalo.cse562.plan.JoinNode;
import edu.buffalo.cse562.plan.LimitNode;
import edu.buffalo.cse562.plan.NullSourceNode;
import edu.buffalo.cse562.plan.PlanNode;
import edu.buffalo.cse562.plan.ProjectionNode;
import edu.buffalo.cse562.plan.ScanNode;
import edu.buffalo.cse562.plan.SelectionNode;
import edu.buffalo.cse562.plan.SortNode;
import edu.buffalo.cse562.plan.UnionNode;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.Index;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Translates SQL into plans. A SELECT becomes, from the bottom up: its FROM items joined, one
 * selection with the WHERE and ON conditions, the aggregate and HAVING, the ORDER BY sort, the
 * projection of the select list, the DISTINCT and the LIMIT. Column references are qualified by
 * the FROM item that supplies them; names not found there are left for an enclosing query.
 */
public class SqlToRA {
	Schema.Database db;
	/**
	 * The first unsupported feature seen since the last checkError, or null if there is none.
	 */
	String unhandled = null;

	public SqlToRA(Schema.Database db) {
		this.db = db;
	}

	/** Records the table's columns and its declared indexes. */
	public void loadTableSchema(CreateTable ct) throws SqlException {
		// Table names are stored uppercased; column names keep their declared case.
		String name = ct.getTable().getName().toUpperCase();
		Schema.Table table = new Schema.Table();
		for (Object o : ct.getColumnDefinitions()) {
			ColumnDefinition cd = (ColumnDefinition) o;
			table.add(new Schema.Column(null, cd.getColumnName(), typeOf(cd.getColDataType().getDataType())));
		}
		// A table of the same name is replaced, and so is its index list, with an empty list when
		// no indexes are declared.
		db.tables.put(name, table);
		List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
		if (ct.getIndexes() != null) {
			for (Object o : ct.getIndexes()) indexes.add(new IndexDefinition((Index) o, table, name));
		}
		db.indexes.put(name, indexes);
	}

	static Schema.Type typeOf(String type) {
		// Matching ignores case: "Integer" gives INT, and any type not listed falls to STRING.
		switch (type.toUpperCase()) {
		case "INT": case "INTEGER": return Schema.Type.INT;
		case "DECIMAL": case "FLOAT": case "DOUBLE": return Schema.Type.FLOAT;
		case "DATE": return Schema.Type.DATE;
		case "BOOL": case "BOOLEAN": return Schema.Type.BOOL;
		default: return Schema.Type.STRING;
		}
	}

	/** Records a feature the translation does not handle; checkError reports it. */
	public void feature(String feature) {
		if (unhandled == null) unhandled = feature;
	}

	public void checkError() throws SqlException {
		if (unhandled != null) {
			String feature = unhandled;
			// The record is cleared before the throw, so the next statement on this translator
			// starts with nothing recorded.
			unhandled = null;
			throw new SqlException("Unsupported feature: " + feature);
		}
	}

	public PlanNode selectToPlan(SelectBody body) throws SqlException {
		PlanNode plan;
		if (body instanceof PlainSelect) {
			plan = plainSelect((PlainSelect) body);
		} else {
			Union u = (Union) body;
			UnionNode.distinct = !u.isAll();
			plan = null;
			for (Object o : u.getPlainSelects()) {
				PlanNode p = plainSelect((PlainSelect) o);
				// Selects chain left-deep: A UNION B UNION C becomes Union(Union(A, B), C).
				plan = plan == null ? p : new UnionNode(plan, p);
			}
			List<Schema.Var> out = plan.getSchemaVars();
			List<Expression> none = new ArrayList<Expression>();
			// Empty names give selectListIndex nothing to match, so each ORDER BY element of a
			// union is resolved against the union's output columns.
			List<Expression> sorts = orderExprs(u.getOrderByElements(), out, new ArrayList<String>(), none, none);
			plan = limit(sort(plan, u.getOrderByElements(), sorts), u.getLimit());
		}
		checkError();
		return plan;
	}

	PlanNode plainSelect(PlainSelect ps) throws SqlException {
		// With no FROM, one row with no columns lets a select list of constants yield a single
		// row.
		PlanNode plan = ps.getFromItem() == null ? new NullSourceNode(1) : fromItem(ps.getFromItem());
		List<Expression> conditions = new ArrayList<Expression>();
		if (ps.getJoins() != null) {
			for (Object o : ps.getJoins()) {
				Join j = (Join) o;
				if (j.isOuter() || j.isLeft() || j.isRight() || j.isFull() || j.isNatural() || j.getUsingColumns() != null) {
					// The join is recorded as unsupported but still built as a plain join, so the
					// error only surfaces at checkError.
					feature("JOIN: " + j);
				}
				plan = new JoinNode(plan, fromItem(j.getRightItem()));
				// ON conditions join the WHERE in one list, so all of them filter above the last
				// join, with the ON clauses ahead of WHERE in the AND chain.
				if (j.getOnExpression() != null) conditions.add(j.getOnExpression());
			}
		}
		if (ps.getWhere() != null) conditions.add(ps.getWhere());
		// This list is taken after all joins and before the selection; WHERE, the select list,
		// HAVING and GROUP BY all resolve against it.
		List<Schema.Var> schema = plan.getSchemaVars();
		if (!conditions.isEmpty()) {
			List<Expression> resolved = new ArrayList<Expression>();
			for (Expression e : conditions) resolved.add(resolve(e, schema));
			SelectionNode s = new SelectionNode(resolved);
			s.setChild(plan);
			plan = s;
		}

		// The select list: output names and the expressions that compute them.
		List<String> names = new ArrayList<String>();
		List<Expression> exprs = new ArrayList<Expression>();
		for (Object o : ps.getSelectItems()) {
			if (o instanceof SelectExpressionItem) {
				SelectExpressionItem i = (SelectExpressionItem) o;
				Expression e = resolve(i.getExpression(), schema);
				// The name is the alias if there is one, else a bare column's name, else the
				// expression's text: SELECT R.a, b+1 AS c gives the names a and c.
				names.add(i.getAlias() != null ? i.getAlias() : e instanceof Column ? ((Column) e).getColumnName() : e.toString());
				exprs.add(e);
			} else {
				String table = o instanceof AllTableColumns ? ((AllTableColumns) o).getTable().getName().toUpperCase() : null;
				for (Schema.Var v : schema) {
					// For * the table is null but never read, because the first test
					// short-circuits; for t.* only columns whose table equals the uppercased t are
					// taken.
					if (o instanceof AllColumns || table.equals(v.table)) {
						names.add(v.name);
						exprs.add(v.toColumn());
					}
				}
			}
		}
		Expression having = ps.getHaving() == null ? null : resolve(ps.getHaving(), schema);
		List<?> groupBy = ps.getGroupByColumnReferences() == null ? new ArrayList<Object>() : ps.getGroupByColumnReferences();
		// HAVING on its own starts grouping only if it calls an aggregate; a select item that
		// calls an aggregate does the same, through the loop below.
		boolean aggregate = !groupBy.isEmpty() || (having != null && ScanForFunctions.hasAggregate(having));
		for (Expression e : exprs) aggregate |= ScanForFunctions.hasAggregate(e);
		boolean distinct = ps.getDistinct() != null;
		// Under DISTINCT the ORDER BY is left out here and applied after the distinct grouping
		// near the end.
		List<?> orderBy = distinct ? null : ps.getOrderByElements();

		if (aggregate) {
			// Aggregate calls become the aggregate's numbered columns, and the group-by columns
			// its inlined ones, in the select list, HAVING and ORDER BY alike.
			ExtractAggregates extract = new ExtractAggregates();
			for (int i = 0; i < exprs.size(); i++) exprs.set(i, extract.rewrite(exprs.get(i)));
			if (having != null) having = extract.rewrite(having);
			// Sort expressions are rewritten only after matching, so an ORDER BY expression
			// outside the select list also has its aggregate calls replaced by the same extract.
			List<Expression> sorts = orderExprs(orderBy, schema, names, exprs, exprs);
			for (int i = 0; i < sorts.size(); i++) sorts.set(i, extract.rewrite(sorts.get(i)));
			List<ProjectionNode.Column> gb = new ArrayList<ProjectionNode.Column>();
			for (Object o : groupBy) {
				// Group-by columns are resolved against the schema before aggregation.
				Column c = (Column) resolve((Column) o, schema);
				gb.add(new ProjectionNode.Column(ExtractAggregates.inlineColumnName(c), c));
			}
			List<AggregateNode.AggColumn> aggs = new ArrayList<AggregateNode.AggColumn>();
			for (Function f : extract.getAggregates()) {
				String fn = f.getName().toUpperCase();
				// Names other than COUNT map through valueOf, which throws
				// IllegalArgumentException for any name that is not an AType constant;
				// COUNT(DISTINCT x) becomes COUNT_DISTINCT.
				AggregateNode.AType type = !fn.equals("COUNT") ? AggregateNode.AType.valueOf(fn)
						: f.isDistinct() ? AggregateNode.AType.COUNT_DISTINCT : AggregateNode.AType.COUNT;
				// COUNT(*), or a call without parameters, reads no argument; otherwise only the
				// first parameter is kept.
				Expression arg = f.isAllColumns() || f.getParameters() == null ? null
						: (Expression) f.getParameters().getExpressions().get(0);
				// Columns are numbered from 1 in the order getAggregates lists them, so the first
				// gets aggColumnName(1).
				aggs.add(new AggregateNode.AggColumn(ExtractAggregates.aggColumnName(aggs.size() + 1), arg, type));
			}
			plan = AggregateNode.make(null, plan, gb, aggs);
			// HAVING filters the grouped rows, below the sort and the projection.
			if (having != null) {
				SelectionNode s = new SelectionNode(having);
				s.setChild(plan);
				plan = s;
			}
			// The sort sits below the projection, so it may use columns that the select list
			// drops.
			plan = sort(plan, orderBy, sorts);
		} else {
			plan = sort(plan, orderBy, orderExprs(orderBy, schema, names, exprs, exprs));
		}

		List<ProjectionNode.Column> columns = new ArrayList<ProjectionNode.Column>();
		for (int i = 0; i < names.size(); i++) columns.add(new ProjectionNode.Column(names.get(i), exprs.get(i)));
		plan = ProjectionNode.make(null, plan, columns);

		if (distinct) {
			// DISTINCT groups by every output column; the ORDER BY then sorts the output.
			List<ProjectionNode.Column> gb = new ArrayList<ProjectionNode.Column>();
			// One group per distinct output row, with no aggregates, drops repeated rows.
			for (Schema.Var v : plan.getSchemaVars()) gb.add(new ProjectionNode.Column(v.name, v.toColumn()));
			plan = AggregateNode.make(null, plan, gb, new ArrayList<AggregateNode.AggColumn>());
			List<Expression> outputs = new ArrayList<Expression>();
			// These output columns carry no table, so an ORDER BY element that matches select item
			// i sorts by the projected column names[i] above the grouping.
			for (String n : names) outputs.add(new Column(new Table(null, null), n));
			plan = sort(plan, ps.getOrderByElements(),
					orderExprs(ps.getOrderByElements(), plan.getSchemaVars(), names, exprs, outputs));
		}
		// LIMIT wraps everything, after DISTINCT and the sort.
		return limit(plan, ps.getLimit());
	}

	PlanNode fromItem(FromItem item) throws SqlException {
		if (item instanceof Table) {
			Table t = (Table) item;
			Schema.Table columns = db.getTable(t.getName());
			if (columns == null) throw new SqlException("Unknown table: " + t.getName());
			return new ScanNode(t.getName(), t.getAlias() != null ? t.getAlias() : t.getName(), columns);
		} else if (item instanceof SubSelect) {
			SubSelect s = (SubSelect) item;
			PlanNode plan = selectToPlan(s.getSelectBody());
			// Without an alias the subquery's plan is used as it is, and its columns keep their
			// own qualifiers.
			if (s.getAlias() == null) return plan;
			// Renames the subquery's columns after its alias.
			List<ProjectionNode.Column> columns = new ArrayList<ProjectionNode.Column>();
			for (Schema.Var v : plan.getSchemaVars()) columns.add(new ProjectionNode.Column(v.name, v.toColumn()));
			// This projection passes each column through unchanged and only qualifies it by the
			// alias.
			return ProjectionNode.make(s.getAlias(), plan, columns);
		}
		feature("FROM: " + item);
		// An empty source with no rows lets the translation go on until checkError throws.
		return new NullSourceNode(0);
	}

	/**
	 * What each ORDER BY element sorts by: an element that names select-list column i sorts by
	 * targets[i]; any other is read against schema.
	 */
	List<Expression> orderExprs(List<?> orderBy, List<Schema.Var> schema, List<String> names, List<Expression> exprs,
			List<Expression> targets) throws SqlException {
		List<Expression> ret = new ArrayList<Expression>();
		// No ORDER BY gives an empty list, and sort then returns the plan unchanged.
		if (orderBy == null) return ret;
		for (Object o : orderBy) {
			Expression e = ((OrderByElement) o).getExpression();
			int i = selectListIndex(e, names, exprs);
			// ORDER BY s against SELECT a+b AS s gives i = 0 and sorts by targets[0]; an unmatched
			// element is resolved like any other expression.
			ret.add(i >= 0 ? targets.get(i) : resolve(e, schema));
		}
		return ret;
	}

	/** A sort over plan by the sort expressions, in the directions of the ORDER BY, if any. */
	PlanNode sort(PlanNode plan, List<?> orderBy, List<Expression> sorts) {
		if (sorts.isEmpty()) return plan;
		SortNode s = new SortNode();
		s.setChild(plan);
		// sorts[i] was built from orderBy element i, so the two lists line up by index.
		for (int i = 0; i < sorts.size(); i++) s.addSort(sorts.get(i), ((OrderByElement) orderBy.get(i)).isAsc());
		return s;
	}

	/** The select-list column that e names, by its output name or as the same expression, or -1. */
	int selectListIndex(Expression e, List<String> names, List<Expression> exprs) {
		for (int i = 0; i < names.size(); i++) {
			// Only an unqualified column may match by output name, ignoring case; otherwise the
			// expression's text must equal the select item's text, and the first match wins.
			if ((e instanceof Column && ((Column) e).getTable().getName() == null
					&& names.get(i).equalsIgnoreCase(((Column) e).getColumnName()))
					|| e.toString().equalsIgnoreCase(exprs.get(i).toString())) {
				return i;
			}
		}
		return -1;
	}

	PlanNode limit(PlanNode plan, Limit limit) {
		if (limit == null) return plan;
		if (limit.isRowCountJdbcParameter() || limit.isOffsetJdbcParameter()) feature("LIMIT ?");
		return LimitNode.make(plan, limit.isLimitAll() ? -1 : limit.getRowCount(), limit.getOffset());
	}

	/** Qualifies each column reference by the first schema column of its name. */
	static Expression resolve(Expression e, final List<Schema.Var> schema) throws SqlException {
		return new ExpressionRewrite() {
			@Override
			public void visit(Column c) {
				Schema.Var v = Schema.Var.fromColumn(c);
				for (Schema.Var s : schema) {
					// Schema order settles ties: a bare a against R.a and S.a resolves to R.a,
					// since a join lists its left side first. The fallback test compares names
					// with equals, so their case must match.
					if (s.equals(v) || (v.table == null && s.name.equals(v.name))) {
						ret(s.toColumn());
						return;
					}
				}
				ret(c);
			}
		}.rewrite(e);
	}
}
