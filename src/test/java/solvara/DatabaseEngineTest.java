/*
 * Each test opens a fresh results database in a temporary directory through DatabaseEngine and
 * closes it afterwards. The tests then check the saved rows and the median aggregates with plain
 * SQL.
 */
package solvara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseEngineTest {

	@TempDir
	Path dir;

	DatabaseEngine db;

	@BeforeEach
	void open() {
		db = new DatabaseEngine(dir.resolve("results.db").toString());
	}

	@AfterEach
	void close() {
		db.close();
	}

	@Test
	void saveWritesTheTreeWithParentLinks() throws Exception {
		DataSet experiment = new DataSet("experiments");
		experiment.put("in_method", "SGX");
		DataSet generation = experiment.newChildDataSet("generations");
		generation.put("generation", 3);
		generation.newChildDataSet("crossover").put("count", 7);
		experiment.newChildDataSet("initialization").put("L1geometric", true);
		db.save(experiment);

		ResultSet rows = db.prepareStatement(
				"SELECT e.in_method, e.parent, g.generation, c.count, i.L1geometric FROM experiments e "
				+ "JOIN generations g ON g.parent = e.id JOIN crossover c ON c.parent = g.id "
				+ "JOIN initialization i ON i.parent = e.id").executeQuery();
		assertTrue(rows.next());
		assertEquals("SGX", rows.getString(1));
		// The root data set is saved with a NULL parent.
		assertNull(rows.getObject(2));
		assertEquals(3, rows.getInt(3));
		assertEquals(7, rows.getInt(4));
		// A boolean true is stored as 1.
		assertEquals(1, rows.getInt(5));
		assertFalse(rows.next());
	}

	@Test
	void mediansSkipNullsAndUseOrderStatistics() throws Exception {
		DataSet experiment = new DataSet("experiments");
		// The values are inserted in descending order so that the aggregates' own sorting is
		// exercised.
		for (int i = 100; i >= 1; --i) {
			experiment.newChildDataSet("generations").put("bestFitness", (double)i);
		}
		// This NULL row must be skipped by the aggregates; otherwise n would be 101.
		experiment.newChildDataSet("generations").put("bestFitness", null);
		db.save(experiment);

		// For the values 1 to 100, (50 + 51) / 2 = 50.5, and the confidence bounds are ranks 40
		// and 61.
		assertEquals(50.5, aggregate("SELECT MEDIAN2(bestFitness) FROM generations"));
		assertEquals(40.0, aggregate("SELECT MedianLowCF(bestFitness) FROM generations"));
		assertEquals(61.0, aggregate("SELECT MedianHighCF(bestFitness) FROM generations"));
		// Nine values, 92 to 100, remain; both middle indices are 4, which gives 96.
		assertEquals(96.0, aggregate("SELECT MEDIAN2(bestFitness) FROM generations WHERE bestFitness > 91"));
		// No row sets bestNodeCount, and NULL is expected, as for a group with no non-NULL values.
		assertNull(aggregate("SELECT MEDIAN2(bestNodeCount) FROM generations"));
		assertNull(aggregate("SELECT MedianLowCF(bestNodeCount) FROM generations"));
	}

	private Double aggregate(String sql) throws Exception {
		PreparedStatement query = db.prepareStatement(sql);
		ResultSet result = query.executeQuery();
		result.next();
		Object value = result.getObject(1);
		query.close();
		// SQL NULL maps to null and any number maps to a Double, so integer and real results
		// compare alike.
		return value == null ? null : ((Number)value).doubleValue();
	}
}
