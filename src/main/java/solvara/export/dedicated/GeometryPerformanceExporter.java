package solvara.export.dedicated;

import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Map;

/**
 * Generates exports for performance and geometry test.
 * 
 */
public class GeometryPerformanceExporter extends PerformanceExporter {

	/**
	 * Ratios over crossover rows with measureDepth 1, per method, problem and generation.
	 * geometricExcEquivalent divides by all offspring, geometricIncEquivalent also counts
	 * offspring equivalent to a parent as geometric, and geometric leaves those offspring out of
	 * the divisor. Example: manhattan 30, count 100, equivalent 20 gives 0.3, 0.5 and 0.375. There
	 * are no placeholders and no generation cap.
	 */
	private static final String QUERY = 
		"SELECT " + 
		"  e.in_method, " + 
		"  e.in_problem, " + 
		"  g.generation, " + 
		" (CAST(SUM(c.geometricManhattan) AS REAL)/CAST(SUM(c.count) AS REAL)) AS geometricExcEquivalent, " + 
		"  ((CAST((SUM(c.geometricManhattan) + SUM(c.offspringEquivalentToParent)) AS REAL))/CAST(SUM(c.count) AS REAL)) AS geometricIncEquivalent, " + 
		"  (CAST(SUM(c.geometricManhattan) AS REAL)/CAST((SUM(c.count) - SUM(c.offspringEquivalentToParent)) AS REAL)) AS geometric, " + 
		"  AVG(g.totalEvaluations) AS `totalEvaluations`, " + 
		"  AVG(g.totalTime) AS `totalTime` " + 
		"FROM  " + 
		"  experiments e " + 
		"  JOIN  " + 
		"  generations g " + 
		"  ON e.id = g.parent " + 
		"  JOIN  " + 
		"  crossover c " + 
		"  ON g.id = c.parent " +
		"WHERE " + 
		"  +c.measureDepth = 1 " + 
		"GROUP BY e.in_method, e.in_problem, g.generation " + 
		"ORDER BY e.in_problem, g.generation, e.in_method";
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.IExporter#setup(java.util.Map)
	 */
	@Override
	public void setup(Map<String, String> parameters) {
		// Does not call the parent setup, so these three are the only criteria, and each names a
		// column of QUERY.
		criterions.add("geometricExcEquivalent");
		criterions.add("geometricIncEquivalent");
		criterions.add("geometric");
	}
			
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#getQueryTemplate()
	 */
	@Override
	protected String getQueryTemplate() {
		return QUERY;
	}
		
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#getCriterionQueryPartTemplate()
	 */
	@Override
	protected String getCriterionQueryPartTemplate() {
		return ""; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceExporter#getCriterionHavingPartTemplate(boolean)
	 */
	@Override
	protected String getCriterionHavingPartTemplate(boolean hasNext) {
		return "";
	}
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceExporter#printHeader(java.io.FileWriter, java.lang.String)
	 */
	@Override
	protected void printHeader(FileWriter output, String method) throws Exception {
		// Iterates the same set as the row code, then names the geometric, eval and time columns
		// that every row carries after the criteria, so header and value columns line up.
		for (String criterion : criterions) {
			output.write(String.format("%s_%s\t", method, criterion));			
		}
		output.write(String.format("%s_geometric\t%s_eval\t%s_time\t", method, method, method));
	}
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceExporter#printCriterion(java.lang.StringBuilder, java.lang.String, java.sql.ResultSet)
	 */
	@Override
	protected void printCriterion(StringBuilder output, String criterion,
			ResultSet results) throws Exception {
		double value = results.getDouble(criterion);
		output.append(String.format(Locale.ROOT, "%f\t", value));
	}
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceExporter#getNoDataEquivalent()
	 */
	@Override
	protected String getNoDataEquivalent() {
		// One column per criterion, matching printCriterion.
		return "0\t";
	}
}
