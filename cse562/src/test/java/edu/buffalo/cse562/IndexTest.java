/*
 * Builds an index store over R and S in a forked run before each test. The tests then check that
 * runs reading the store give the same rows as plain scans, that the plan uses index scans and
 * index joins, and that inserts, updates and deletes persist into later runs.
 */
package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class IndexTest extends MainRun {
	String idx;

	@Before
	public void buildStore() throws Exception {
		fork = true;
		idx = tmp.newFolder("idx").getPath();
		// The build run prints no rows even though a query is given.
		assertEquals(List.of(), run("SELECT * FROM R;", "--index", idx, "--build"));
	}

	@Test
	public void queriesReadTheBuiltStore() throws Exception {
		String sql = "SELECT * FROM R, S WHERE R.B >= S.B OR R.A = 1 ORDER BY A, e;";
		assertEquals(run(sql), run(sql, "--index", idx));
		List<String> dump = run("SELECT A FROM R WHERE A = 4;", "--index", idx, "--dumpIndex");
		assertEquals("4", dump.get(0));
		assertTrue(dump.toString(), dump.contains(" === Dumping S === ") && dump.size() == 12);
	}

	@Test
	public void aConstantBoundOnAnIndexedColumnBecomesAnIndexScan() throws Exception {
		String range = "SELECT A FROM R WHERE A >= 2 AND A < 5 AND C <> 'cat' ORDER BY A;";
		// The two bounds on the key A give the scan range 2 to 5; C <> 'cat' stays a filter and
		// drops A=3 from that range.
		assertTrue(optimizedPlan(range, "-d", "--index", idx).contains("INDEXSCAN [R___PRIMARY(< 2 > -> < 5 >)]"));
		assertEquals(List.of("2", "4"), run(range, "--index", idx));
		// The constant stands on the left of the comparison here.
		assertEquals(List.of("2", "5"), run("SELECT A FROM R WHERE 20 = B ORDER BY A;", "--index", idx));
		assertEquals(List.of("4", "5"), run("SELECT A FROM R WHERE A > 3 ORDER BY A;", "--index", idx));
		// Two lower bounds on A must give the same rows as the tighter one alone.
		assertEquals(List.of("4", "5"), run("SELECT A FROM R WHERE A > 3 AND A > 1 ORDER BY A;", "--index", idx));
	}

	@Test
	public void anEquiJoinOnAnIndexedColumnBecomesAnIndexJoin() throws Exception {
		String sql = "SELECT R.A, S.E FROM R, S WHERE R.B = S.B ORDER BY R.A, S.E;";
		// The join probes S's index sb on b with each R.B value.
		assertTrue(optimizedPlan(sql, "-d", "--index", idx).contains("INDEXJOIN [R.B -> S.B @ S___SB@S[B]]"));
		assertEquals(run(sql), run(sql, "--index", idx));
		String inequality = "SELECT R.A, S.B FROM R, S WHERE R.B < S.B ORDER BY R.A, S.B;";
		// An inequality join must give the same rows with the store as without it.
		assertEquals(run(inequality), run(inequality, "--index", idx));
	}

	@Test
	public void insertsUpdatesAndDeletesReachLaterQueriesAndRuns() throws Exception {
		String check = "SELECT A, C FROM R WHERE B = 10 ORDER BY A;";
		// Row 10 gets no D, so the conditions on D are unknown for it and leave it alone.
		assertEquals(List.of("3|cat", "7|gnu", "8|hen", "10|ant"), run(
				"insert into r (a, b, c, d) values (7, 10, 'gnu', DATE('2000-01-01'));"
				+ "INSERT INTO R VALUES (8, 10, 'hen', DATE('2001-01-01'));"
				+ "INSERT INTO R (A, B, C) SELECT A * 10, B, C FROM R WHERE A = 1;"
				+ "UPDATE R SET B = 99 WHERE D = DATE('1996-01-02');"
				+ "DELETE FROM R WHERE D = DATE('1995-03-15');" + check, "--index", idx));
		// This is a new process, so the first run's changes can reach it only through the store.
		// Only A=3 has its own D, and CASE labels rows 3 and 10 early and 7 and 8 late.
		assertEquals(List.of("3|cat", "7|gnu", "8|hen", "10|ant", "3", "3|early", "7|late", "8|late", "10|early"),
				run(check + "SELECT A FROM R WHERE D IN (SELECT x.D FROM R x WHERE x.A = 3);"
				+ "SELECT A, CASE WHEN D > DATE('1995-06-01') THEN 'late' ELSE 'early' END FROM R WHERE B = 10 ORDER BY A;",
				"--index", idx));
		// The UPDATE moved A=2 from B=20 to 99; A=4's B of 30 is not above 30.
		assertEquals(List.of("2|99"), run("SELECT A, B FROM R WHERE B > 30;", "--index", idx));
	}
}
