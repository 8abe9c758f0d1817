package edu.buffalo.cse562;

import static org.junit.Assert.assertEquals;

import edu.buffalo.cse562.optimizer.Optimizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as a user does, on two small tables in a temporary folder, and hands back what it
 * printed.
 */
public abstract class MainRun {
	/**
	 * Each test gets a fresh folder, so the files written here never leak between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected File dir;
	/** Whether Main runs in a process of its own, as the index store allows one open per process. */
	protected boolean fork = false;

	@Before
	public void writeData() throws Exception {
		dir = tmp.getRoot();
		write("schema.sql", "CREATE TABLE R (A int, B int, C char(10), D date, PRIMARY KEY (A), INDEX rb (B));\n"
				+ "CREATE TABLE s (b int, e decimal, f char(10), INDEX sb (b));\n");
		write("R.dat", "1|10|ant|1995-03-15\n2|20|bee|1996-01-02\n3|10|cat|1994-07-07\n4|30|dog|1995-12-31\n"
				+ "5|20|eel|1997-01-01\n");
		write("S.dat", "10|1.5|x\n20|2.25|y\n40|9.0|z\n10|4.0|w\n");
	}

	@After
	public void optimizerBackOn() {
		// The optimizer switch is static, and a -o1 run turns it off for every later test in the
		// JVM.
		Optimizer.setOptimizerActive(true);
	}

	protected File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/**
	 * Main's output for the schema and then sql, with the options; the index store's log lines
	 * are left out.
	 */
	protected List<String> run(String sql, String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		// The schema file comes before the query file so the tables exist when the query is read.
		args.addAll(List.of("--data", dir.getPath(), new File(dir, "schema.sql").getPath(), write("q.sql", sql).getPath()));
		String output;
		if (fork) {
			args.addAll(0, List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					Main.class.getName()));
			// Only stdout is captured; stderr goes to the test's own console.
			Process p = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Output is read to the end before waitFor, so a full pipe cannot stall the child.
			output = new String(p.getInputStream().readAllBytes());
			assertEquals("exit code", 0, p.waitFor());
		} else {
			PrintStream out = System.out;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Autoflush, so nothing printed is lost in the buffer when output is read.
			System.setOut(new PrintStream(buf, true));
			try {
				Main.main(args.toArray(new String[0]));
			} finally {
				System.setOut(out);
				// Reset here too, in case Main throws before the @After method runs.
				Optimizer.setOptimizerActive(true);
			}
			output = buf.toString();
		}
		List<String> lines = new ArrayList<String>();
		for (String l : output.split("\n")) {
			// Store log lines vary with the index state, so they are dropped before comparing.
			if (!l.isEmpty() && !l.matches("(Initializing table store|   Initializing index|Compare:|Loading Index|Would insert:).*")
					&& !l.contains("Extracting key for")) {
				lines.add(l);
			}
		}
		return lines;
	}

	/** The rows of sql, the same with the optimizer on and off. */
	protected void assertRows(String sql, String... rows) throws Exception {
		assertEquals(Arrays.asList(rows), run(sql));
		assertEquals(Arrays.asList(rows), run(sql, "-o1"));
	}

	/** The part of -d's output from the optimized plan to the results. */
	protected String optimizedPlan(String sql, String... options) throws Exception {
		String all = String.join("\n", run(sql, options));
		// Throws if -d printed either marker not at all.
		return all.substring(all.indexOf("=== OPTIMIZED PLAN ==="), all.indexOf("=== RESULTS ==="));
	}
}
