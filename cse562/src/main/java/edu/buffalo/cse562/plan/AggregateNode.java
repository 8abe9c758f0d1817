/*
 * Describes a grouping step of a plan: the group-by entries reuse ProjectionNode.Column name and
 * expression pairs, and each AggColumn names one aggregate with its kind and argument. make builds
 * the node and attaches the child, and getSchemaVars derives the output columns from the two
 * lists, qualified by the range variable.
 */
package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;

/**
 * Groups the rows of its child by the group-by columns and gives one row per group: the group-by
 * columns, then the aggregates. With no group-by columns the whole input is one group.
 */
public class AggregateNode extends PlanNode.Unary {
    public enum AType { SUM, COUNT, AVG, MAX, MIN, COUNT_DISTINCT }

    public static class AggColumn {
        public final String name;
        public final Expression[] expr;
        public final AType aggType;

        /** COUNT reads no expression, so it may be null there. */
        public AggColumn(String name, Expression expr, AType aggType) {
            this.name = name;
            // The argument is wrapped in a one-element array, so a COUNT without an argument holds
            // [null] and toString prints it that way.
            this.expr = new Expression[] { expr };
            this.aggType = aggType;
        }

        @Override
        public String toString() { return name + ":=" + aggType + Arrays.toString(expr); }
    }

    protected String rangeVariable;
    protected List<ProjectionNode.Column> groupBy;
    protected List<AggColumn> aggregates;

    public AggregateNode(String rangeVariable, List<ProjectionNode.Column> groupBy, List<AggColumn> aggregates) {
        super(Type.AGGREGATE);
        this.rangeVariable = rangeVariable;
        // The given lists are stored by reference, so later changes to them also change this
        // node's schema.
        this.groupBy = groupBy;
        this.aggregates = aggregates;
    }

    public static PlanNode make(String rangeVariable, PlanNode child, List<ProjectionNode.Column> groupBy,
            List<AggColumn> aggregates) {
        AggregateNode a = new AggregateNode(rangeVariable, groupBy, aggregates);
        a.setChild(child);
        return a;
    }

    public List<ProjectionNode.Column> getGroupByVars() { return groupBy; }
    public List<AggColumn> getAggregates() { return aggregates; }
    public String getRangeVariable() { return rangeVariable; }

    @Override
    public List<Schema.Var> getSchemaVars() {
        List<Schema.Var> ret = new ArrayList<Schema.Var>();
        // Group-by names come first, then aggregate names: groupBy [a] and aggregates [s] under
        // range variable r give (r, a), then (r, s).
        for(ProjectionNode.Column c : groupBy) ret.add(new Schema.Var(rangeVariable, c.name));
        for(AggColumn c : aggregates) ret.add(new Schema.Var(rangeVariable, c.name));
        return ret;
    }

    @Override
    public String detailString() { return super.detailString() + " [GROUP BY " + groupBy + "] " + aggregates; }
}
