/*
 * Runs whole queries through Main: joins with sort, limit and offset; the -d plan dump; the --test
 * and unknown-option paths; column resolution; DISTINCT, UNION, CASE and LIKE; failures on
 * unsupported SQL; and EnumerateFeatures' listing.
 */
package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class MainTest extends MainRun {
	@Test
	public void selectJoinsFiltersSortsAndLimits() throws Exception {
		// The join with A>1 gives 2|2.25, 3|4.0, 3|1.5, 5|2.25 in this order; OFFSET 1 skips the
		// first row and LIMIT 3 keeps the rest.
		assertRows("SELECT R.A, S.E FROM R, S WHERE R.B = S.B AND R.A > 1 ORDER BY R.A, S.E DESC LIMIT 3 OFFSET 1;",
				"3|4.0", "3|1.5", "5|2.25");
		// Only two of the five rows follow an offset of 3, so LIMIT 3 returns fewer, and an offset
		// past the end returns none.
		assertRows("SELECT A FROM R ORDER BY A LIMIT 3 OFFSET 3;", "4", "5");
		assertRows("SELECT A FROM R ORDER BY A LIMIT 3 OFFSET 10;");
	}

	@Test
	public void debugShowsTheHashJoinWithEachTablesConditionBelowIt() throws Exception {
		String plan = optimizedPlan("SELECT R.A FROM R JOIN S ON R.B = S.B WHERE R.A > 1 AND S.F = 'y';", "-d");
		// Each table's own condition is pushed below the hash join, onto that table's scan.
		assertTrue(plan, plan.contains("\n  JOIN [HASH: R.B = S.B]\n    SELECT [R.A > 1]\n      SCAN [R "));
		assertTrue(plan, plan.contains("\n    SELECT [S.F = 'y']\n      SCAN [S "));
	}

	@Test
	public void testOptionPlansButPrintsNoRows() throws Exception {
		assertEquals(List.of(), run("SELECT A FROM R;", "--test"));
	}

	@Test
	public void anUnknownOptionStopsTheRunBeforeAnyFile() throws Exception {
		// The file named before the bad option does not exist, yet the only output is the error
		// line, so the option stops the run before the file is read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "missing.sql", "--bogus").start();
		assertEquals("Invalid argument: --bogus\n", new String(p.getInputStream().readAllBytes()));
		assertTrue(p.waitFor() != 0);
	}

	@Test
	public void columnsResolveByNameTableOrAliasAndOrderByAnAlias() throws Exception {
		// Lowercase c resolves to column C, and the alias x stands for R.
		assertRows("SELECT A, x.C FROM R x WHERE x.B = 10 AND c = 'cat';", "3|cat");
		// F is unqualified, but only S, aliased y here, has that column.
		assertRows("SELECT R.* FROM R, S y WHERE R.B = y.B AND F = 'y' ORDER BY A;",
				"2|20|bee|1996-01-02", "5|20|eel|1997-01-01");
		assertRows("SELECT A AS k, C FROM R ORDER BY k DESC LIMIT 2;", "5|eel", "4|dog");
	}

	@Test
	public void distinctUnionAndExpressions() throws Exception {
		assertRows("SELECT DISTINCT B FROM R ORDER BY B DESC;", "30", "20", "10");
		// UNION ALL keeps S's duplicate 10, while the plain UNION below merges R's 10 and 20 with
		// S's.
		assertRows("SELECT A FROM R WHERE B = 10 UNION ALL SELECT b AS A FROM S ORDER BY A;",
				"1", "3", "10", "10", "20", "40");
		assertRows("SELECT B FROM R WHERE A < 3 UNION SELECT b AS B FROM S WHERE e < 3 ORDER BY B;", "10", "20");
		// A=1 passes through LIKE because 'ant' contains n, while A=5's 'eel' fails both tests; B
		// + A * 2 for A=4 is 30 + 8 = 38.
		assertRows("SELECT A, B + A * 2, CASE WHEN D > DATE('1995-06-01') THEN 'late' ELSE 'early' END FROM R "
				+ "WHERE A BETWEEN 2 AND 4 OR C LIKE '%n%' ORDER BY A;",
				"1|12|early", "2|24|late", "3|16|early", "4|38|late");
		// A CASE without ELSE gives null for rows that match no WHEN, and null prints as null.
		assertRows("SELECT T.A, T.X FROM (SELECT A, CASE WHEN A > 3 THEN 'big' END AS X FROM R) T;",
				"1|null", "2|null", "3|null", "4|big", "5|big");
	}

	@Test
	public void anUntranslatedFeatureEndsTheRunNamingIt() throws Exception {
		// Runs happen inside this JVM, so Main's SqlException reaches the test instead of an exit
		// code.
		try {
			run("SELECT A FROM R LEFT OUTER JOIN S ON R.B = S.B;");
			fail();
		} catch (SqlException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("LEFT OUTER JOIN"));
		}
		try {
			run("DROP TABLE R;");
			fail();
		} catch (SqlException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unhandled Statement Type"));
		}
	}

	@Test
	public void enumerateFeaturesPrintsEachStatementAndItsFeatures() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// Each statement prints as text followed by a blank line, and only the SELECT is then
			// followed by its features, one per line, in the order shown.
			EnumerateFeatures.main(new String[] { write("f.sql",
					"CREATE TABLE T (A int);\nSELECT DISTINCT SUM(A) FROM T WHERE A IN (SELECT A FROM T) ORDER BY A;").getPath() });
		} finally {
			System.setOut(out);
		}
		assertEquals(List.of("CREATE TABLE T (A int ) ", "",
				"SELECT DISTINCT SUM(A) FROM T WHERE A IN (SELECT A FROM T) ORDER BY A", "",
				"DISTINCT", "SUM", "TABLE:T", "WHERE", "IN", "ORDER BY"), List.of(buf.toString().split("\n")));
	}
}
