package edu.buffalo.cse562.plan;

import edu.buffalo.cse562.Schema;

import java.util.List;

/**
 * Plan Node to limit the results returned. 
 * <p>
 * Contructs:
 * <ul>
 * <li> {@link #LimitNode(long)}
 * </ul>
 */
public class LimitNode extends PlanNode.Unary {

    /**
     * Count limit. 
     */
    protected long cnt;
    /**
     * Number of rows skipped before any are counted. The one-argument constructor sets it to 0.
     */
    protected long offset;

    public LimitNode(long cnt) {
        super(Type.LIMIT);
        this.cnt = cnt;
        this.offset = 0;
    }

    public LimitNode(long cnt, long offset) {
        super(Type.LIMIT);
        this.cnt = cnt;
        this.offset = offset;
    }

    public long getCount() { return cnt; }
    public long getOffset() { return offset; }

    /**
     * Only the count appears in the plan text, and the offset is not shown.
     */
    @Override public String detailString() { return super.detailString() + "[" + cnt + "]"; }

    /**
     * Limiting removes rows only, so the schema is the child's.
     */
    @Override
    public List<Schema.Var> getSchemaVars() { return getChild().getSchemaVars(); } 

    /** Make a Limit Node over the given source. **/
    public static LimitNode make(PlanNode source, long cnt, long offset) {
        LimitNode s = new LimitNode(cnt, offset);
        s.setChild(source);
        return s;
    }
}
