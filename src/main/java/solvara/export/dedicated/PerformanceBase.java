/*
 * Runs one SQL export. export asks the subclass for a query template and fills
 * %criterionPlaceholder% with one getCriterionQueryPartTemplate fragment per name in criterions,
 * and %criterionHavingPart% with the HAVING fragments. It then executes the query through the
 * DatabaseEngine and hands the ResultSet to processResults. setup must fill criterions before
 * export runs, and subclasses that override setup without calling super replace this list rather
 * than extend it. Any failure while building, running or processing is rethrown as
 * DatabaseException, and the statement and result set are closed afterwards.
 */
package solvara.export.dedicated;

import solvara.DatabaseEngine;
import solvara.DatabaseException;
import solvara.export.IExporter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base class for performance test exporter.
 * 
 * 
 */
abstract class PerformanceBase implements IExporter {
	
	/**
	 * A HashSet, so iteration order is not insertion order; header and row code stay aligned only
	 * because they iterate this same unchanged set.
	 */
	protected Set<String> criterions = new HashSet<String>();
	
	/**
	 * IExporter.setup
	 */
	@Override
	public void setup(Map<String, String> parameters) {
		criterions.add("bestFitness");
		criterions.add("nodeCountAvg");
		criterions.add("nodeInMemoryAvg"); 
		criterions.add("bestNodeCount");
		criterions.add("testSetFitness");
		criterions.add("semanticallyUniqueIndividuals");	
	}
	
	/**
	 * IExporter.export
	 */
	@Override
	public void export(DatabaseEngine db) {
		PreparedStatement query = null;
		ResultSet results = null;
		
		
		try {
			String queryTpl = getQueryTemplate();
			queryTpl = queryTpl.replaceAll("%criterionPlaceholder%", buildCriterionQueryPart());
			queryTpl = queryTpl.replaceAll("%criterionHavingPart%", buildCriterionHavingPart());
			query = db.prepareStatement(queryTpl);
			results = query.executeQuery(); 
			processResults(results);
		} catch (Exception ex) {
			throw new DatabaseException("Cannot perform export", ex);
		} finally {
			try { 
				if (query != null) {
					query.close();
				}
				if (results != null) { 
					results.close();
				} 
			} catch (SQLException e) { }			
		}
	}
	
	private String buildCriterionQueryPart() {
		StringBuilder output = new StringBuilder();
		for (String criterion: criterions) {
			output.append(getCriterionQueryPartTemplate().replaceAll("%criterion%", criterion));
		}
		return output.toString();
	}
	
	private String buildCriterionHavingPart() {
		StringBuilder output = new StringBuilder(); 
		for (Iterator<String> it = criterions.iterator(); it.hasNext();) {
			String val = it.next();
			// hasNext lets a template put a joiner between terms but not after the last, e.g. "a
			// OR b OR c".
			output.append(getCriterionHavingPartTemplate(it.hasNext()).replaceAll("%criterion%", val));
		}
		return output.toString();
	}
	
	protected abstract String getQueryTemplate();
	
	protected abstract String getCriterionQueryPartTemplate();
		
	protected abstract String getCriterionHavingPartTemplate(boolean hasNext);
	
	protected abstract void processResults(ResultSet results) throws Exception;
				
}
