/*
 * Checks how CCJSqlParser.Statement() splits a script: one statement per call, then null once the
 * input is used up.
 */
package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.select.Select;

import org.junit.Test;

public class ParserTest {
    @Test
    public void readsEachStatementThenNull() throws Exception {
        // The ';' inside the quoted string is not a terminator, and the last statement has no ';'
        // and is followed only by a comment.
        CCJSqlParser p = new CCJSqlParser(new StringReader(
            "CREATE TABLE T (A int, S char(5));\n"
            + "SELECT A FROM T WHERE S = 'x;y';\n"
            + "SELECT A FROM T\n-- the last one has no ';'\n"));
        Statement s;
        assertEquals(CreateTable.class, p.Statement().getClass());
        s = p.Statement();
        assertEquals("SELECT A FROM T WHERE S = 'x;y'", s.toString());
        assertEquals(Select.class, p.Statement().getClass());
        // Null comes back again on every call after the end.
        assertNull(p.Statement());
        assertNull(p.Statement());
    }

    @Test
    public void blanksAndCommentsHoldNoStatement() throws Exception {
        assertNull(new CCJSqlParser(new StringReader("")).Statement());
        // Empty input, a lone ';' and a comment all yield no statement.
        assertNull(new CCJSqlParser(new StringReader(" ;\n-- nothing;\n")).Statement());
    }
}
