/*
 * The command-line entry point. It builds the exporter named by the second argument through its
 * no-argument constructor and sets it up with the name=value arguments that follow. It then runs
 * the exporter on the database named by the first argument and closes that database even if the
 * export fails.
 */
package solvara.export;

import java.util.HashMap;
import java.util.Map;

import solvara.DatabaseEngine;

/**
 * The export program: runs one exporter on a results database.
 */
public class Export {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Export <results database> <exporter class> [name=value ...]");
			System.exit(2);
		}
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 2; i < args.length; ++i) {
			// The limit of 2 keeps any further '=' inside the value. A bare name maps to an empty
			// string, and a repeated name keeps its last value.
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		IExporter exporter = (IExporter)Class.forName(args[1]).getDeclaredConstructor().newInstance();
		exporter.setup(parameters);
		DatabaseEngine db = new DatabaseEngine(args[0]);
		try {
			exporter.export(db);
		} finally {
			db.close();
		}
	}
}
