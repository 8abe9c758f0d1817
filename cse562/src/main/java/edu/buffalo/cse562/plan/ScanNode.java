package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.List;

/**
 * Reads every row of a stored table. Its columns are named after the range variable, the table's
 * alias or else its name.
 */
public class ScanNode extends PlanNode.Leaf {
    public final String table;
    public final Schema.Table schema;

    public ScanNode(String table, String rangeVariable, Schema.Table tableColumns) {
        super(Type.SCAN);
        // Stored upper case, as SqlToRA keys db.tables.
        this.table = table.toUpperCase();
        this.schema = new Schema.Table();
        for(Schema.Column c : tableColumns) {
            // Only each column's name and type are kept; its qualifier is replaced by
            // rangeVariable.
            schema.add(new Schema.Column(rangeVariable, c.name.name, c.type));
        }
    }

    @Override
    public List<Schema.Var> getSchemaVars() { return schema.names(); }

    @Override
    public String detailString() { return super.detailString() + " [" + table + " " + schema.names() + "]"; }
}
