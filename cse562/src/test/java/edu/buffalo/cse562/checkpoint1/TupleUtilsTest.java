/*
 * Checks TupleUtils.compare on single values and whole rows, and that rows which compare equal
 * also get the same hashOfRow.
 */
package edu.buffalo.cse562.checkpoint1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.LeafValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;

import org.junit.Test;

public class TupleUtilsTest {
    @Test
    public void equalValuesCompareEqualAndOthersByTypeThenValue() {
        // Equal values built through different constructors, the long form and the quoted-text
        // form, compare as 0.
        assertEquals(0, TupleUtils.compare(new LongValue(5), new LongValue("5")));
        assertEquals(0, TupleUtils.compare(new StringValue("'x'"), new StringValue("'x'")));
        assertEquals(0, TupleUtils.compare(new DateValue("'1995-03-15'"), new DateValue("'1995-03-15'")));
        // A whole number and a decimal compare by numeric value in both orders, so 2 and 2.0 are
        // equal.
        assertTrue(TupleUtils.compare(new LongValue(2), new DoubleValue(2.5)) < 0);
        assertTrue(TupleUtils.compare(new DoubleValue(3.0), new LongValue(2)) > 0);
        assertEquals(0, TupleUtils.compare(new LongValue(2), new DoubleValue(2.0)));
        assertEquals(0, TupleUtils.compare(new DoubleValue(2.0), new LongValue(2)));
        assertTrue(TupleUtils.compare(new StringValue("'a'"), new StringValue("'b'")) < 0);
        assertTrue(TupleUtils.compare(new DateValue("'1995-03-15'"), new DateValue("'1996-01-01'")) < 0);
        // Asserted orders across kinds: true sorts before false, and a number sorts before text
        // and after a date.
        assertTrue(TupleUtils.compare(new BooleanValue(true), new BooleanValue(false)) < 0);
        assertTrue(TupleUtils.compare(new LongValue(1), new StringValue("'a'")) < 0);
        assertTrue(TupleUtils.compare(new LongValue(1), new DateValue("'1995-03-15'")) > 0);
    }

    @Test
    public void equalRowsHashAlike() {
        // The same values are built from numbers in one row and from text in the other; rows that
        // compare equal must also hash alike, as any hash table keyed by rows requires.
        LeafValue[] a = { new LongValue(1), new StringValue("'x'"), new DoubleValue(0.5) };
        LeafValue[] b = { new LongValue("1"), new StringValue("'x'"), new DoubleValue("0.5") };
        assertEquals(0, TupleUtils.compare(a, b));
        assertEquals(TupleUtils.hashOfRow(a), TupleUtils.hashOfRow(b));
    }
}
