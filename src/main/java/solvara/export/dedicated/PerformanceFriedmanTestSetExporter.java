/*
 * Runs its parent's Friedman processing on testSetFitness alone, at the same finalGeneration of
 * 100. setup does not call super, so the parent's criteria are left out. The query text repeats
 * the parent's, since that constant is private there.
 */
package solvara.export.dedicated;

import java.util.Map;

/**
 * Generates files for Friedman analysis of the test set.
 * 
 */
public class PerformanceFriedmanTestSetExporter extends PerformanceFriedmanExporter {

	private static final String QUERY =
		"SELECT " +  
		"  %criterionPlaceholder% " + 
		"  e.in_problem," + 
		"  e.in_method " + 
		"FROM " + 
		"  experiments e " +
		"JOIN " + 
		"  generations g " +
		"ON e.id = g.parent " + 
		"WHERE g.generation=%generation% " + 
		"GROUP BY e.in_method, e.in_problem " +
		"HAVING %criterionHavingPart% " +
		"ORDER BY e.in_problem, e.in_method";
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#setup(java.util.Map)
	 */
	@Override
	public void setup(Map<String, String> parameters) {
		criterions.add("testSetFitness");
	}
		
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#getQueryTemplate()
	 */
	@Override
	protected String getQueryTemplate() {
		return QUERY.replaceAll("%generation%", Integer.toString(finalGeneration));
	}
	
}
