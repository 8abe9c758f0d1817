/*
 * Checks the checkpoint-one tuple iterators by scanning a small pipe-separated file from a
 * temporary folder and draining each operator built on it into printed rows. Every test goes
 * through scan, which fixes the column types, and drain, which calls done before each read. Two
 * tests also reset a drained iterator and expect the same rows again.
 */
package edu.buffalo.cse562.checkpoint1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.buffalo.cse562.checkpoint1.eval.AggregateImpl;
import edu.buffalo.cse562.checkpoint1.eval.AggregateTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.DistinctTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.FileScanTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.GroupingAggregateTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.LimitTupleIterator;
import edu.buffalo.cse562.checkpoint1.eval.TupleIterator;
import edu.buffalo.cse562.data.DataDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.ColDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IteratorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final Column K = new Column(new Table(null, "T"), "K");
    static final Column N = new Column(new Table(null, "T"), "N");
    static final Column X = new Column(new Table(null, "T"), "X");
    static final List<Column> SCHEMA = List.of(K, N, X);

    /** Rows (K, N, X) of types char, int, decimal. */
    TupleIterator scan(String rows) throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), rows);
        List<ColDataType> types = new ArrayList<ColDataType>();
        for (String t : new String[] { "char", "int", "decimal" }) {
            ColDataType c = new ColDataType();
            c.setDataType(t);
            types.add(c);
        }
        return new FileScanTupleIterator(types, new DataDecoder.CSV("\\|"), f);
    }

    static List<String> drain(TupleIterator it) throws Exception {
        List<String> rows = new ArrayList<String>();
        while (!it.done()) rows.add(TupleUtils.stringOfRow(it.read()));
        return rows;
    }

    /**
     * The second and fourth rows are identical, and K takes only the values a and b, so distinct,
     * grouping and count-distinct each have a duplicate to remove.
     */
    static final String DATA = "a|1|0.5\nb|2|1.5\na|3|2.0\nb|2|1.5\n";

    @Test
    public void aggregateFoldsEveryRowIntoOneRow() throws Exception {
        Multiplication nx = new Multiplication();
        nx.setLeftExpression(N);
        nx.setRightExpression(X);
        List<AggregateImpl.Factory> aggs = List.of(new AggregateImpl.SumFactory(N),
            new AggregateImpl.SumFactory(nx), new AggregateImpl.CountFactory(),
            new AggregateImpl.AvgFactory(N), new AggregateImpl.MaxFactory(X),
            new AggregateImpl.MinFactory(N),
            new AggregateImpl.CountDistinctFactory(new Expression[] { K }));
        // Over DATA: sum N = 1+2+3+2 = 8; sum N*X = 0.5+3.0+6.0+3.0 = 12.5; count 4; avg N = 8/4 =
        // 2.0; max X = 2.0; min N = 1; distinct K = 2 (a, b).
        TupleIterator agg = new AggregateTupleIterator(scan(DATA), aggs, SCHEMA);
        assertEquals(List.of("< 8, 12.5, 4, 2.0, 2.0, 1, 2 >"), drain(agg));
        agg.fullReset();
        assertEquals(List.of("< 8, 12.5, 4, 2.0, 2.0, 1, 2 >"), drain(agg));
    }

    @Test
    public void groupingAggregateGivesOneRowPerKey() throws Exception {
        // Group a has N = 1+3 = 4 over two rows and group b has 2+2 = 4 over two rows; output
        // order is not asserted, so the rows are sorted before comparing.
        TupleIterator agg = new GroupingAggregateTupleIterator(scan(DATA), List.<Expression>of(K),
            List.of(new AggregateImpl.SumFactory(N), new AggregateImpl.CountFactory()), SCHEMA);
        List<String> rows = drain(agg);
        Collections.sort(rows);
        assertEquals(List.of("< 'a', 4, 2 >", "< 'b', 4, 2 >"), rows);
    }

    @Test
    public void distinctDropsRepeatedRows() throws Exception {
        // The second and fourth rows match, so three of the four remain.
        List<String> rows = drain(new DistinctTupleIterator(scan(DATA)));
        Collections.sort(rows);
        assertEquals(List.of("< 'a', 1, 0.5 >", "< 'a', 3, 2.0 >", "< 'b', 2, 1.5 >"), rows);
    }

    @Test
    public void limitSkipsTheOffsetThenStopsAtTheCount() throws Exception {
        // From the expected rows, the second argument is the count and the third the offset:
        // skipping one row leaves rows two and three of DATA, whereas an offset of 2 with count 1
        // would give only a|3|2.0.
        TupleIterator limit = new LimitTupleIterator(scan(DATA), 2, 1);
        assertEquals(List.of("< 'b', 2, 1.5 >", "< 'a', 3, 2.0 >"), drain(limit));
        limit.reset();
        assertEquals(List.of("< 'b', 2, 1.5 >", "< 'a', 3, 2.0 >"), drain(limit));
        // An offset of 10 passes all four rows, so the iterator is done before any read.
        assertTrue(new LimitTupleIterator(scan(DATA), 2, 10).done());
    }

    @Test
    public void scanTypesFieldsByDeclaredTypeAndResetRereads() throws Exception {
        TupleIterator s = scan("a|7|2.5\n");
        assertEquals(List.of("< 'a', 7, 2.5 >"), drain(s));
        assertTrue(s.done());
        s.reset();
        assertEquals(1, drain(s).size());
    }
}
