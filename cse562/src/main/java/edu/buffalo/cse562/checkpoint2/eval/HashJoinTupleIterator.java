/*
 * Runs an equi-join by hashing the left input and streaming the right input. On first use, every
 * left tuple is read into a map keyed by the left key expression's value. Each right tuple is then
 * probed in turn, and one joined row, left columns followed by right, is produced for each
 * matching left tuple. The iterator holds its place in currIter and rhsValue across calls. Callers
 * must call done() and get false before each read().
 */
package edu.buffalo.cse562.checkpoint2.eval;

import edu.buffalo.cse562.checkpoint1.TupleUtils;
import edu.buffalo.cse562.checkpoint1.eval.EvalTuple;
import edu.buffalo.cse562.checkpoint1.eval.TupleIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.schema.Column;

public class HashJoinTupleIterator extends TupleIterator {
    TupleIterator lhs;
    TupleIterator rhs;
    /**
     * Null means the left input has not yet been read into the map.
     */
    HashMap<LeafValueWrapper, ArrayList<LeafValue[]>> hashTable = null;
    /**
     * Walks the left tuples that match rhsValue. While rhsValue is non-null, it always has at
     * least one more tuple.
     */
    Iterator<LeafValue[]> currIter = null;
    LeafValue[] rhsValue = null;
    int lhsWidth;
    int rhsWidth;
    List<Column> lhsSch;
    List<Column> rhsSch;
    Expression lhsExpr;
    Expression rhsExpr;
    EvalTuple rhsEval;
    
    public HashJoinTupleIterator(TupleIterator lhs, TupleIterator rhs, List<Column> lhsSchema, List<Column> rhsSchema, Expression lhsExpr, Expression rhsExpr)
    {
        this.lhs = lhs;
        this.rhs = rhs;
        lhsWidth = lhsSchema.size();
        rhsWidth = rhsSchema.size();
        lhsSch = lhsSchema;
        rhsSch = rhsSchema;
        rhsEval = new EvalTuple(rhsSchema);
        this.lhsExpr = lhsExpr;
        this.rhsExpr = rhsExpr;
    }
    protected void buildHash()  throws SQLException
    {
        if(hashTable == null)
        {
            // Reads the left input to the end, so the whole left side is held in memory before the
            // first output row.
            hashTable = new HashMap<LeafValueWrapper, ArrayList<LeafValue[]>>();
            EvalTuple e = new EvalTuple(lhsSch);
            while(! lhs.done())
            {
                LeafValue[] lhsValue = lhs.read();
                e.setTuple(lhsValue);
                // Wrapping makes map lookups hash and compare values through TupleUtils instead of
                // LeafValue's own equals.
                LeafValueWrapper d = new LeafValueWrapper(e.eval(lhsExpr)); 
                if(! hashTable.containsKey(d))
                {
                    hashTable.put(d, new ArrayList<LeafValue[]>());
                }
                hashTable.get(d).add(lhsValue);
            }
        }
    }
    public void reset() throws SQLException
    {
        // The map of left tuples stays valid, so only the right side is rewound and the left input
        // is not read again.
        rhs.reset();
        currIter = null;
        rhsValue = null;
    }
    public void fullReset() throws SQLException
    {
        rhs.fullReset();
        lhs.fullReset();
        // Clearing the map makes the next buffer rebuild it from the freshly reset left input.
        hashTable = null;
        currIter = null;
        rhsValue = null;
    }
    public void buffer() throws SQLException
    {
        if(hashTable == null)
        {
            buildHash();
        }
        // A non-null rhsValue means a match is still pending, so nothing more is read from the
        // right input.
        if(rhsValue == null)
        {
            while(! rhs.done())
            {
                rhsValue = rhs.read();
                rhsEval.setTuple(rhsValue);
                LeafValueWrapper d = new LeafValueWrapper(rhsEval.eval(rhsExpr));
                if(hashTable.containsKey(d))
                {
                    currIter = hashTable.get(d).iterator();
                    return;
                }
                // A right tuple with no match is dropped. If the right input runs out here,
                // rhsValue stays null, and done then reports true.
                rhsValue = null;
            }
        }
    }

    public LeafValue[] read() throws SQLException
    {
        buffer();
        LeafValue[] lhsValue = currIter.next();
        // For example, a left width of 2 and a right width of 3 give a 5-slot row: left values in
        // slots 0 to 1, right values in slots 2 to 4.
        LeafValue[] retValue = new LeafValue[lhsWidth+rhsWidth];
        for(int i = 0; i < lhsWidth; i++) retValue[i] = lhsValue[i];
        for(int i = 0; i < rhsWidth; i++) retValue[i+lhsWidth] = rhsValue[i];
        // After the last matching left tuple, the state is cleared so that the next buffer call
        // moves to the next right tuple.
        if(! currIter.hasNext())
        {
            currIter = null;
            rhsValue = null;
        }
        return retValue;
    }
    
    public boolean done() throws SQLException
    {
        buffer();
        // When this returns false, buffer has found a right tuple with at least one left match, so
        // read can proceed.
        return rhsValue == null;
    }

    /** Wraps a LeafValue so that hashing and equality go through TupleUtils. **/
    public static class LeafValueWrapper
    {
        public final LeafValue val;
        public LeafValueWrapper(LeafValue val)
        {
            this.val = val;
        }
        /**
         * Lookups depend on values that compare equal under TupleUtils.compare also giving the
         * same hashOfLeaf.
         */
        public int hashCode()
        {
            return TupleUtils.hashOfLeaf(val);
        }
        public boolean equals(Object o)
        {
            return TupleUtils.compare(val, ((LeafValueWrapper) o).val) == 0;
        }
    }
}
