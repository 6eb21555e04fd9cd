/*
 * Fills a small results database once, runs Export.main with one named exporter per test, and
 * checks the files that exporter leaves in the working directory: tab-separated tables under plots
 * and R scripts under statistics. All tests share the database path set in fill. Each test exports
 * before it reads, because every export writes its files to the same relative paths.
 */
package solvara.export;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvara.DataSet;
import solvara.DatabaseEngine;

/**
 * Runs each exporter through the export program on a small results database: methods A and B,
 * problems P, Q, R and S, two runs each with generations 0, 50 and 100, but A stops at 50 on Q
 * and B on R.
 */
class ExportTest {

	/**
	 * A static TempDir is created once for the whole class, before the BeforeAll method runs, so
	 * the database made in fill lasts through all the tests.
	 */
	@TempDir
	static Path dir;

	static String database;

	@BeforeAll
	static void fill() {
		database = dir.resolve("results.db").toString();
		DatabaseEngine db = new DatabaseEngine(database);
		for (String problem : new String[] {"P", "Q", "R", "S"}) {
			for (String method : new String[] {"A", "B"}) {
				for (int run = 0; run < 2; ++run) {
					DataSet experiment = new DataSet("experiments");
					experiment.put("in_method", method);
					experiment.put("in_problem", problem);
					for (int generation : new int[] {0, 50, 100}) {
						// The ternary picks Q for method A and R for method B, so only those two
						// pairs lose their generation-100 rows.
						if (generation == 100 && problem.equals(method.equals("A") ? "Q" : "R")) continue;
						DataSet g = experiment.newChildDataSet("generations");
						g.put("generation", generation);
						// Method B is offset by 10, so at generation 50 method A's runs give 50
						// and 51 (average 50.5), and method B's runs give 60 and 61 (average
						// 60.5).
						g.put("bestFitness", generation + run + (method.equals("B") ? 10.0 : 0.0));
						g.put("testSetFitness", 2.0 * generation + run);
						// At generation 50 this gives 100 * 51 = 5100, the eval value expected for
						// both methods.
						g.put("totalEvaluations", 100 * (generation + 1));
						// At generation 50 the two runs give 500 and 501, whose average 500.5 is
						// the expected A_time.
						g.put("totalTime", 10.0 * generation + run);
						// There are two crossover records per generation. The ratio tests read the
						// depth-1 record, where count 10, geometric 3 and equivalent 2 match the
						// expected 3/10, 5/10 and 3/8.
						crossover(g, 1, 3, 2);
						crossover(g, 2, 9, 0);
					}
					db.save(experiment);
				}
			}
		}
		db.close();
	}

	private static void crossover(DataSet generation, int measureDepth, int geometric, int equivalent) {
		DataSet c = generation.newChildDataSet("crossover");
		c.put("measureDepth", measureDepth);
		c.put("count", 10);
		c.put("geometricManhattan", geometric);
		c.put("offspringEquivalentToParent", equivalent);
	}

	/**
	 * The plot table's row for a generation, keyed by the header's column names.
	 */
	private static Map<String, String> row(String problem, int generation) throws Exception {
		List<String> lines = Files.readAllLines(Path.of("plots", problem + ".dat"));
		List<String> header = Arrays.asList(lines.get(0).split("\t"));
		for (String line : lines) {
			List<String> values = Arrays.asList(line.split("\t"));
			// A line is chosen by its first field only. The header is skipped unless its first
			// field happens to equal the generation.
			if (values.get(0).equals(Integer.toString(generation))) {
				assertEquals(header.size(), values.size(), "header and row widths");
				Map<String, String> row = new HashMap<String, String>();
				// The loop runs backwards, so if a column name is repeated, the value from its
				// first occurrence ends up in the map.
				for (int i = header.size() - 1; i >= 0; --i) {
					row.put(header.get(i), values.get(i));
				}
				return row;
			}
		}
		throw new AssertionError("no generation " + generation);
	}

	private static void export(String exporter) throws Exception {
		// The second argument gives the exporter by its fully qualified class name.
		Export.main(new String[] {database, "solvara.export.dedicated." + exporter});
	}

	@Test
	void performanceExporterWritesStatisticsPerMethodAndPadsMissingOnes() throws Exception {
		export("PerformanceExporter");
		Map<String, String> row = row("P", 50);
		assertEquals("50.500000", row.get("A_bestFitness_avg"));
		assertEquals("49.807048", row.get("A_bestFitness_low"));
		assertEquals("1.385904", row.get("A_bestFitness_high"));
		assertEquals("50.500000", row.get("A_bestFitness_med"));
		assertEquals("50.000000", row.get("A_bestFitness_medLow"));
		assertEquals("1.000000", row.get("A_bestFitness_medHigh"));
		assertEquals("60.500000", row.get("B_bestFitness_avg"));
		assertEquals("0.375000", row.get("A_geometric"));
		assertEquals("5100", row.get("A_eval"));
		assertEquals("500.500000", row.get("A_time"));

		row = row("Q", 100);
		// Method A has no generation 100 on Q, so its average is written as nan and its geometric
		// value as 0.
		assertEquals("nan", row.get("A_bestFitness_avg"));
		assertEquals("0", row.get("A_geometric"));
		// Method B does reach generation 100 on Q, giving 110 and 111, which average 110.5.
		assertEquals("110.500000", row.get("B_bestFitness_avg"));
	}

	@Test
	void geometryPerformanceExporterWritesRatiosAtMeasureDepthOne() throws Exception {
		export("GeometryPerformanceExporter");
		Map<String, String> row = row("P", 50);
		assertEquals("0.300000", row.get("A_geometricExcEquivalent"));
		assertEquals("0.500000", row.get("A_geometricIncEquivalent"));
		assertEquals("0.375000", row.get("A_geometric"));
		assertEquals("5100", row.get("B_eval"));
	}

	@Test
	void friedmanExporterWritesTheTableAtGeneration100() throws Exception {
		export("PerformanceFriedmanExporter");
		String script = Files.readString(Path.of("statistics", "bestFitness_avg.r"));
		assertTrue(script.contains("methods <- c('A', 'B')\nproblems <- c('P', 'Q', 'R', 'S')\n"), script);
		// The table has one line per problem and one column per method. The problem where a method
		// stopped at 50 gets 0 in that method's column. Method A's full runs give 100 and 101
		// (100.5), and method B's give 110.5.
		assertTrue(script.contains("\t1.005000e+02, 1.105000e+02, \n\t0.000000e+00, 1.105000e+02, \n"
				+ "\t1.005000e+02, 0.000000e+00, \n\t1.005000e+02, 1.105000e+02\n"), script);
		assertTrue(script.contains("Problems = factor(c(rep(c('P'), 2), rep(c('Q'), 2), rep(c('R'), 2), rep(c('S'), 2)))"), script);
	}

	@Test
	void friedmanTestSetExporterWritesTheTestSetFitness() throws Exception {
		export("PerformanceFriedmanTestSetExporter");
		String script = Files.readString(Path.of("statistics", "testSetFitness_med.r"));
		// At generation 100 the test-set values are 200 and 201 for both methods, so both medians
		// are 200.5.
		assertTrue(script.contains("\t2.005000e+02, 2.005000e+02, \n\t0.000000e+00, 2.005000e+02, \n"
				+ "\t2.005000e+02, 0.000000e+00, \n\t2.005000e+02, 2.005000e+02\n"), script);
	}

	@Test
	void problemsOfOneGenerationEachGetTheirOwnFiles() throws Exception {
		String single = dir.resolve("single.db").toString();
		DatabaseEngine db = new DatabaseEngine(single);
		for (String problem : new String[] {"U", "V"}) {
			DataSet experiment = new DataSet("experiments");
			experiment.put("in_method", "A");
			experiment.put("in_problem", problem);
			DataSet g = experiment.newChildDataSet("generations");
			g.put("generation", 0);
			crossover(g, 1, 3, 2);
			db.save(experiment);
		}
		db.close();
		Export.main(new String[] {single, "solvara.export.dedicated.GeometryPerformanceExporter"});
		assertEquals("0.300000", row("U", 0).get("A_geometricExcEquivalent"));
		assertEquals("0.300000", row("V", 0).get("A_geometricExcEquivalent"));
	}

	@Test
	void anEmptyDatabaseExportsWithoutFailing() {
		// Nothing is ever saved at this path. Both exporters are run on a database that has no
		// experiments.
		String empty = dir.resolve("empty.db").toString();
		assertDoesNotThrow(() -> Export.main(new String[] {empty, "solvara.export.dedicated.PerformanceExporter"}));
		assertDoesNotThrow(() -> Export.main(new String[] {empty, "solvara.export.dedicated.PerformanceFriedmanExporter"}));
	}
}
