/*
 * Runs sorts, merge joins, grouping and subqueries with a --swap folder and checks their rows and
 * plans. A large generated table forces sorted runs onto disk.
 */
package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SwapTest extends MainRun {
	File swap;

	@Before
	public void swapFolder() throws Exception {
		swap = tmp.newFolder("swap");
	}

	@Test
	public void sortMergesSortedRunsWrittenToTheSwapFolder() throws Exception {
		// More rows than one run holds (MAX_ROWS_IN_MEMORY, 100000), so several runs are merged.
		StringBuilder rows = new StringBuilder();
		// b is i*7919 mod 1000, and 7919*321 = 2541999, so i=321 is the smallest i with b=999 and
		// heads the descending sort.
		for (int i = 0; i < 130000; i++) rows.append(i).append('|').append(i * 7919 % 1000).append('\n');
		write("BIG.dat", rows.toString());
		write("schema.sql", "CREATE TABLE big (a int, b int);");
		String sql = "SELECT b, a FROM big ORDER BY b DESC, a;";
		List<String> sorted = run(sql, "--swap", swap.getPath());
		assertEquals(run(sql), sorted);
		assertEquals("999|321", sorted.get(0));
		// At least two run files must be left in the swap folder.
		assertTrue(swap.list().length >= 2);
	}

	@Test
	public void equiJoinBecomesAMergeJoinAndKeepsRepeatedKeys() throws Exception {
		String sql = "SELECT R.A, S.E FROM R, S WHERE R.B = S.B ORDER BY R.A, S.E;";
		assertTrue(optimizedPlan(sql, "-d", "--swap", swap.getPath()).contains("JOIN [MERGE: R.B = S.B]"));
		// R and S each have two rows with B=10, so the merge join must give all four pairs: A 1
		// and 3 against e 1.5 and 4.0.
		assertEquals(List.of("1|1.5", "1|4.0", "2|2.25", "3|1.5", "3|4.0", "5|2.25"), run(sql, "--swap", swap.getPath()));
	}

	@Test
	public void aSubqueryOverSortsIsReadAgainFromItsFirstRow() throws Exception {
		// The subquery's sorts are read once per outer row, and each reading must start over from
		// the first row.
		assertEquals(List.of("1", "2", "3"), run("SELECT A FROM R WHERE B IN "
				+ "(SELECT b FROM S WHERE S.e > R.A GROUP BY b ORDER BY b) ORDER BY A;", "--swap", swap.getPath()));
		// The merge join stops with a row of x held back, and the limited sort with its third row.
		assertEquals(List.of("2", "5"), run("SELECT A FROM R WHERE B IN "
				+ "(SELECT S.b FROM R x, S WHERE x.B = S.b AND S.e > 2 AND S.e < 3) ORDER BY A;", "--swap", swap.getPath()));
		// The limited sort yields e 1.5 and 2.25, and both must come back for each of the two R
		// rows below A=3.
		assertEquals(List.of("1|1.5", "1|2.25", "2|1.5", "2|2.25"), run(
				"SELECT R.A, T.e FROM R, (SELECT e FROM S ORDER BY e LIMIT 2) T WHERE R.A < 3;", "--swap", swap.getPath()));
	}

	@Test
	public void groupByRunsOverSortedInput() throws Exception {
		String sql = "SELECT B, COUNT(*), SUM(A) FROM R GROUP BY B ORDER BY B;";
		// The plan must group above a sort on R.B.
		assertTrue(optimizedPlan(sql, "-d", "--swap", swap.getPath()).contains("  AGGREGATE [GROUP BY [__R::B:=R.B]] [___INTERNAL_AGG_1:=COUNT[null], ___INTERNAL_AGG_2:=SUM[R.A]]\n      SORT[R.B ASC]"));
		assertEquals(List.of("10|2|4", "20|2|7", "30|1|4"), run(sql, "--swap", swap.getPath()));
	}
}
