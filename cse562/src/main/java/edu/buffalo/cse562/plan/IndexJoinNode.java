/*
 * Plan node that joins its child's tuples against a table through an index lookup, keyed by match
 * conditions on the index columns. The constructor records one equality condition.
 * buildEqExpressions turns the conditions into a per-column lookup key. The output schema is the
 * child's variables followed by the table's.
 */
package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.index.IndexDefinition;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

/**
 * Table scan that joins on an index lookup.
 */
public class IndexJoinNode extends PlanNode.Unary {

    // Match conditions on the index attributes, i.e.
    // [a == 5] AND [b == "foo"]

    public final IndexAttribute[] attributes;
    public final IndexDefinition index;
    public final Schema.Table sourceSchema;

    /**
     * One match condition on an index column, held as a low/high range over col. The constructor
     * shown sets both bounds to the same expression and marks the condition as an equality.
     */
    public class IndexAttribute {
        public final Expression low;
        public final Expression high; // could be the same as low
        public final Column col;

        /** True if we've converted high/low to an == match */
        boolean isEq;

        public IndexAttribute(Expression eq, Column col) {
            this.low = eq;
            this.high = eq;
            this.isEq = true;
            this.col = col;
        }
    }

    public IndexJoinNode(Expression joinExpression,
            Column joinColumn,
            IndexDefinition index,
            Schema.Table sourceSchema) {
        super(Type.INDEXJOIN);
        this.attributes = new IndexAttribute[] {
            new IndexAttribute(joinExpression, joinColumn)
        };
        this.index = index;
        this.sourceSchema = sourceSchema;
    }

    /**
     * Get the mapping of Expressions to build an EQ value object.
     */
    public Expression[] buildEqExpressions() throws SqlException {
        // One slot per index column. The conditions fill a leading prefix and the trailing columns
        // stay null; e.g. an index on (a, b, c) with a == 5 gives [5, null, null].
        Expression[] ret = new Expression[index.getColumns().size()];
        for(int i = 0; i < attributes.length; i++) {
            // A range condition has no single key value, so an equality lookup cannot be built
            // from it.
            if(!attributes[i].isEq) throw new SqlException("Building EQ index lookup on non-EQ");
            ret[i] = attributes[i].low;
        }
        for(int i = attributes.length; i < ret.length; i++) {
            ret[i] = null;
        }
        return ret;
    }

    @Override
    public String detailString() {
        StringBuilder sb = new StringBuilder(super.detailString());
        String sep = "";
        sb.append(" [");
        // Renders each condition as 'low -> col', or as '(low:high) -> col' for a range, then
        // appends the index after '@'.
        for(IndexAttribute idx : attributes) {
            sb.append(sep);
            if(idx.isEq) {
                sb.append(idx.low);
            } else {
                sb.append("(" + idx.low + ":" + idx.high + ")");
            }
            sb.append(" -> ");
            sb.append(""+idx.col);
            sep = ", ";
        }
        sb.append(" @ ");
        sb.append(index.toString());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public List<Schema.Var> getSchemaVars() {
        ArrayList<Schema.Var> vars = new ArrayList<Schema.Var>();
        vars.addAll(getChild().getSchemaVars());
        vars.addAll(sourceSchema.names());
        return vars;
    }
}
