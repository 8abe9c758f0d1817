/*
 * Checks grouping, aggregates and each kind of subquery against the five-row R and four-row S that
 * MainRun writes. Each query goes through assertRows, so its rows must match both with and without
 * -o1.
 */
package edu.buffalo.cse562;

import org.junit.Test;

public class AggregateSubqueryTest extends MainRun {
	@Test
	public void groupedAggregatesWithHavingOrderedByAnAlias() throws Exception {
		// B=30 holds one row, so HAVING drops it; B=20 sums 2+5=7 and averages 3.5, so it sorts
		// above B=10's total of 4.
		assertRows("SELECT B, SUM(A) AS total, COUNT(*), AVG(A), MIN(A), MAX(A) FROM R GROUP BY B "
				+ "HAVING COUNT(*) > 1 ORDER BY total DESC;", "20|7|2|3.5|2|5", "10|4|2|2.0|1|3");
	}

	@Test
	public void aggregatesWithoutGroupByGiveOneRow() throws Exception {
		// The join pairs each B=10 row of R with two S rows and each B=20 row with one, so
		// SUM(A*B) is 2*(10+30)+(40+100)=220. SUM(A)/COUNT(*) is 15/6, which integer division
		// makes 2, and E=9.0 sits on b=40, which joins nothing, so MAX(E) is 4.0.
		assertRows("SELECT SUM(A * B), SUM(A) / COUNT(*), MAX(E) FROM R, S WHERE R.B = S.B;", "220|2|4.0");
	}

	@Test
	public void countDistinct() throws Exception {
		assertRows("SELECT COUNT(DISTINCT B), COUNT(B) FROM R;", "3|5");
	}

	@Test
	public void subqueryInFromIsReadThroughItsAlias() throws Exception {
		assertRows("SELECT T.X FROM (SELECT A + 1 AS X FROM R WHERE B = 20) AS T ORDER BY T.X;", "3", "6");
		assertRows("SELECT T.B FROM (SELECT B, COUNT(*) AS N FROM R GROUP BY B) T WHERE T.N > 1 ORDER BY T.B;", "10", "20");
	}

	@Test
	public void inAndNotIn() throws Exception {
		assertRows("SELECT A FROM R WHERE B IN (SELECT b FROM S WHERE e > 2) ORDER BY A;", "1", "2", "3", "5");
		assertRows("SELECT A FROM R WHERE B NOT IN (SELECT b FROM S) ORDER BY A;", "4");
	}

	@Test
	public void inRunsAnAggregateSubqueryAfreshForEachRow() throws Exception {
		assertRows("SELECT A FROM R WHERE B IN (SELECT MAX(b) FROM S WHERE b < 40) ORDER BY A;", "2", "5");
		assertRows("SELECT A FROM R WHERE B IN (SELECT b FROM S GROUP BY b HAVING COUNT(*) > 1) ORDER BY A;", "1", "3");
		// The inner WHERE reads R.A, so the subquery's answer changes per row: for A=3 only e 9.0
		// and 4.0 pass, giving b 40 and 10, which holds R.B=10; for A=4 only b=40 remains, which
		// misses B=30.
		assertRows("SELECT A FROM R WHERE B IN (SELECT b FROM S WHERE S.e > R.A GROUP BY b ORDER BY b) ORDER BY A;",
				"1", "2", "3");
	}

	@Test
	public void correlatedExistsAndNotExists() throws Exception {
		assertRows("SELECT A FROM R WHERE EXISTS (SELECT * FROM S WHERE S.B = R.B) ORDER BY A;", "1", "2", "3", "5");
		// Only S rows (10, 4.0) and (40, 9.0) have E above 3, so the two B=10 rows of R, A=1 and
		// A=3, are the ones dropped.
		assertRows("SELECT A FROM R WHERE NOT EXISTS (SELECT * FROM S WHERE S.B = R.B AND S.E > 3) ORDER BY A;", "2", "4", "5");
	}

	@Test
	public void anyAndAll() throws Exception {
		assertRows("SELECT A FROM R WHERE B > ANY (SELECT b FROM S) ORDER BY A;", "2", "4", "5");
		assertRows("SELECT A FROM R WHERE B < ALL (SELECT b FROM S WHERE b > 10) ORDER BY A;", "1", "3");
		assertRows("SELECT A FROM R WHERE B = ANY (SELECT b FROM S WHERE e > 3) ORDER BY A;", "1", "3");
		assertRows("SELECT A FROM R WHERE B <> ALL (SELECT b FROM S) ORDER BY A;", "4");
	}

	@Test
	public void scalarSubqueries() throws Exception {
		assertRows("SELECT A FROM R WHERE A = (SELECT MAX(A) FROM R);", "5");
		assertRows("SELECT A FROM R WHERE 3 < (SELECT MAX(S.E) FROM S WHERE S.B = R.B) ORDER BY A;", "1", "3");
		// A=4 has B=30, which no S row shares, so the count subquery gives 0 rather than no row.
		assertRows("SELECT A, (SELECT COUNT(*) FROM S WHERE S.b = R.B) FROM R ORDER BY A;",
				"1|2", "2|1", "3|2", "4|0", "5|1");
	}
}
