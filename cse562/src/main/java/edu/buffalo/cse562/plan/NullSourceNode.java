package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the given number of rows with no columns, for a query without a table to read.
 */
public class NullSourceNode extends PlanNode.Leaf {
    /**
     * SqlToRA uses 1 for a SELECT without FROM and 0 for a plan that yields nothing.
     */
    public final int rows;

    public NullSourceNode(int rows) {
        super(Type.NULLSOURCE);
        this.rows = rows;
    }

    @Override
    public List<Schema.Var> getSchemaVars() { return new ArrayList<Schema.Var>(); }

    @Override
    public String detailString() { return super.detailString() + " [" + rows + "]"; }
}
