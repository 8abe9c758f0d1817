/*
 * Describes a projection step: an ordered list of name and expression pairs over one child, with
 * getSchemaVars deriving the output columns from the names alone. Columns are added one at a time
 * through addColumn or all at once through make.
 */
package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;

/**
 * Computes one named column per expression from each row of its child. The columns are
 * qualified by the range variable, which may be null.
 */
public class ProjectionNode extends PlanNode.Unary {
    public static class Column {
        public final String name;
        public final Expression expr;

        public Column(String name, Expression expr) {
            this.name = name;
            this.expr = expr;
        }

        @Override
        public String toString() { return name + ":=" + expr; }
    }

    protected String rangeVariable;
    /**
     * The order of this list is the column order of the output rows.
     */
    protected List<Column> columns = new ArrayList<Column>();

    public ProjectionNode(String rangeVariable) {
        super(Type.PROJECT);
        this.rangeVariable = rangeVariable;
    }

    public List<Column> getColumns() { return columns; }
    public void addColumn(String name, Expression expr) { columns.add(new Column(name, expr)); }
    public String getRangeVariable() { return rangeVariable; }

    public static PlanNode make(String rangeVariable, PlanNode child, List<Column> columns) {
        ProjectionNode p = new ProjectionNode(rangeVariable);
        p.setChild(child);
        // addAll copies the entries into this node's own list, so later additions to the caller's
        // list do not reach it.
        p.columns.addAll(columns);
        return p;
    }

    @Override
    public List<Schema.Var> getSchemaVars() {
        List<Schema.Var> ret = new ArrayList<Schema.Var>();
        for(Column c : columns) ret.add(new Schema.Var(rangeVariable, c.name));
        return ret;
    }

    @Override
    public String detailString() {
        // A null range variable is left out of the line, giving for example PROJECT [x:=a].
        return super.detailString() + " " + (rangeVariable == null ? "" : rangeVariable + ": ") + columns;
    }
}
