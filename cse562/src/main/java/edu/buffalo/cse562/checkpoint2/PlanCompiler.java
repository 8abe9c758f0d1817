/*
 * Query compiler that adds hash-join support on top of the checkpoint-one compiler. A HashJoinNode
 * becomes a HashJoinTupleIterator, and every other node type goes to the parent compile.
 */
package edu.buffalo.cse562.checkpoint2;

import edu.buffalo.cse562.checkpoint1.eval.TupleIterator;
import edu.buffalo.cse562.checkpoint1.plan.PlanNode;
import edu.buffalo.cse562.checkpoint2.eval.HashJoinTupleIterator;
import edu.buffalo.cse562.checkpoint2.plan.HashJoinNode;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import net.sf.jsqlparser.statement.create.table.CreateTable;

public class PlanCompiler extends edu.buffalo.cse562.checkpoint1.PlanCompiler {
    public PlanCompiler(Map<String, CreateTable> db, File dataholder) throws SQLException
    {
        super(db, dataholder);
    }

    public TupleIterator compile(PlanNode node) throws SQLException
    {
        // The type check comes first, because HashJoinNode extends ProductNode and would otherwise
        // be compiled by the parent as a plain product.
        if(node instanceof HashJoinNode) {
            return compileHashJoin((HashJoinNode)node);
        }
        return super.compile(node);
    }
    
    public TupleIterator compileHashJoin(HashJoinNode node) throws SQLException
    {
        // Children are compiled through this class's compile, so a hash join nested under another
        // hash join is also compiled as one. The left child becomes the side that is hashed.
        return new HashJoinTupleIterator(
            compile(node.getLHS()),
            compile(node.getRHS()),
            node.getLHS().getSchemaVars(),
            node.getRHS().getSchemaVars(),
            node.getLeftExpression(),
            node.getRightExpression()
            );
    }
}
