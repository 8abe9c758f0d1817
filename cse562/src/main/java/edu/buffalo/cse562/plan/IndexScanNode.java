package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.index.IndexDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for a leaf node, reading data from an index scan.
 * <p>
 * Contructs:
 * <ul>
 * <li> {@link #IndexScanNode(String, Schema.Table, IndexDefinition, IndexDefinition.Key, IndexDefinition.Key)}
 * </ul>
 */
public class IndexScanNode extends PlanNode.Leaf {
    /**
     * Leaf that reads rows of one table through an index, limited to keys from low to high.
     */
    public final String table;
    public final Schema.Table schema;
    public final IndexDefinition index;
    public final IndexDefinition.Key low;
    public final IndexDefinition.Key high;

    /**
     * Default constructor.
     * @param table
     * @param schema
     * @param index
     * @param low
     * @param high
     */
    public IndexScanNode(String table, Schema.Table schema,
            IndexDefinition index, IndexDefinition.Key low,
            IndexDefinition.Key high) {
        super(Type.INDEXSCAN);
        this.table = table;
        this.schema = schema;
        this.low = low;
        this.high = high;
        this.index = index;
    }

    @Override
    public String detailString() {
        StringBuilder sb = new StringBuilder(super.detailString());
        String sep = "";
        sb.append(" [");
        sb.append(index.getIndexID());
        sb.append("(");
        // Both bounds are printed through string concatenation, so a null bound shows as "null".
        sb.append(low + " -> " + high);
        sb.append(")]");
        return sb.toString();
    }

    @Override
    public List<Schema.Var> getSchemaVars() {
        List<Schema.Var> vars = new ArrayList<Schema.Var>();
        // Output variables follow the table's column order.
        for(Schema.Column c : schema) vars.add(c.name);
        return vars;
    }
}
