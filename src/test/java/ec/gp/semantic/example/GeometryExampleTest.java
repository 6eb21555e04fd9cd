/*
 * Runs GeometryExample end to end into a temporary file, reopens that file and checks through one
 * SQL row that the experiment, its generation and their child rows were saved.
 */
package ec.gp.semantic.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvara.DatabaseEngine;

class GeometryExampleTest {

	@TempDir
	Path dir;

	@Test
	void theExampleSavesTheExperimentWithAllItsData() throws Exception {
		String file = dir.resolve("example.db").toString();
		GeometryExample.main(new String[] {file});

		DatabaseEngine db = new DatabaseEngine(file);
		ResultSet row = db.prepareStatement("SELECT e.in_method, e.in_problem, g.generation, g.totalSelections, "
				+ "g.totalTime > 0, (SELECT COUNT(*) FROM crossover c WHERE c.parent = g.id), "
				+ "(SELECT SUM(geometricManhattan) FROM crossover c WHERE c.parent = g.id AND measureDepth = 1), "
				+ "(SELECT COUNT(*) FROM mutation m WHERE m.parent = g.id), "
				+ "(SELECT COUNT(*) FROM initialization i WHERE i.parent = e.id) "
				+ "FROM experiments e JOIN generations g ON g.parent = e.id").executeQuery();
		assertEquals("subtree-crossover", row.getString(1));
		assertEquals("x2-plus-x", row.getString(2));
		assertEquals(0, row.getInt(3));
		// Four selections means two per crossover, just as the three crossovers in
		// GeometricHelpersTest give six.
		assertEquals(4, row.getInt(4));
		// The comparison totalTime > 0 reads back as 1.
		assertEquals(1, row.getInt(5));
		assertEquals(4, row.getInt(6));
		assertEquals(1, row.getInt(7));
		assertEquals(1, row.getInt(8));
		// One initialization row for each program the example logs.
		assertEquals(4, row.getInt(9));
		db.close();
	}
}
