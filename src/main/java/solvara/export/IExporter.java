package solvara.export;

import java.util.Map;

import solvara.DatabaseEngine;

/**
 * Reads the results database and writes an export of it.
 */
public interface IExporter {

	public void setup(Map<String, String> parameters);

	public void export(DatabaseEngine db);
}
