/*
 * Writes one tab-separated .dat file per problem under plots, with a line per generation. Each
 * line holds, for every method, six statistics per criterion followed by geometric, evaluations
 * and time. The query groups generations up to 100 one by one and folds each experiment's last
 * timed generation into 101. Its rows come ordered by problem, generation and method, which
 * processResults relies on to switch files and fill columns. Methods seen in a problem's first
 * generation fix the header, and later generations pad absent methods with the no-data strings so
 * columns keep their place.
 */
package solvara.export.dedicated;

import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Generates exports for performance test.
 * Typically those are used for average and variation graphs. 
 * 
 */
public class PerformanceExporter extends PerformanceBase {

	/**
	 * Expanded once per criterion in place of %criterionPlaceholder%; each fragment ends with a
	 * comma so c.geometric can follow. _var is AVG(x²) - AVG(x)², e.g. values 2 and 4 give 10 - 9
	 * = 1.
	 */
	private static final String CRITERION_QUERY_PART = 
		"  AVG(g.%criterion%) AS `%criterion%_avg`, " +
		"  (AVG(g.%criterion% * g.%criterion%) - AVG(g.%criterion%) * AVG(g.%criterion%)) AS `%criterion%_var`, " + 
		" MEDIAN2(g.%criterion%) AS `%criterion%_median`, " + 
		"  MedianLowCF(g.%criterion%) AS `%criterion%_medianLowCF`, " +
		"  MedianHighCF(g.%criterion%) AS `%criterion%_medianHighCF`, ";
	
	/**
	 * MIN(g.generation, 101) puts any last timed generation beyond 100 into group 101, while one
	 * at or below 100 stays at its own number. The LEFT JOIN keeps generations without depth-1
	 * crossover rows, leaving geometric NULL, which getDouble reads as 0.
	 */
	private static final String QUERY = 
		"SELECT " + 
		"  e.in_method, " + 
		"  e.in_problem, " + 
		"  MIN(g.generation, 101) AS generation, " + 
		" %criterionPlaceholder% " +
		"  c.geometric, " + 
		"  COUNT(*) AS `count`, " + 
		"  MEDIAN2(g.totalEvaluations) AS `totalEvaluations`, " + 
		"  (CASE WHEN g.generation = (SELECT MAX(g2.generation) FROM generations g2 WHERE g2.parent = e.id AND g2.totalTime IS NOT NULL) THEN MAX(101, MEDIAN2(g.totalTime)) ELSE MEDIAN2(g.totalTime) END) AS `totalTime` " + 
		"FROM  " + 
		"  experiments e " + 
		"  JOIN  " + 
		"  generations g " + 
		"  ON e.id = g.parent " + 
		"  LEFT JOIN " +  
		"    (SELECT " + 
		"        cr.parent AS parent," +
		"        (CAST(SUM(cr.geometricManhattan) AS REAL)/CAST((SUM(cr.count) - SUM(cr.offspringEquivalentToParent)) AS REAL)) AS geometric " + 
		"     FROM " +  
		"        crossover cr " +
		"     WHERE " +   
		"       cr.measureDepth = 1 " +
		"    GROUP BY " + 
		"      cr.parent " + 
		"   ) c " + 
		"  ON g.id = c.parent " + 
		"WHERE " + 
		"  g.generation <= 100 " + 
		"    OR " + 
		"  g.generation = (SELECT MAX(g2.generation) FROM generations g2 WHERE g2.parent = e.id AND g2.totalTime IS NOT NULL) " + 
		"GROUP BY e.in_method, e.in_problem, MIN(g.generation, 101) " + 
		"ORDER BY e.in_problem, generation, e.in_method ";

	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#processResults(java.sql.ResultSet)
	 */
	@Override
	protected void processResults(ResultSet results) throws Exception {
		
		String lastProblem = null;
		int currGeneration = -1;
		FileWriter output = null;
		StringBuilder rowBuffer = new StringBuilder();
		List<String> methods = new ArrayList<String>(); 
		boolean firstRow = true;
		int currColumn = -1;
		
		// Rows must come ordered by problem, generation and method. Each pass of the outer loop
		// writes one line for a generation, and a change of problem starts a new file.
		// A query without rows leaves no file to write.
		if (!results.next()) {
			return;
		}
		try {
			while(!results.isAfterLast()) {
				String currProblem = results.getString("in_problem");
				if (!currProblem.equals(lastProblem)) {
					// open output file for this problem
					if (output != null) {
						output.close();
					}
					output = new FileWriter(getFile(currProblem));
					output.write("Generation\t");
					methods.clear();
					firstRow = true;
					lastProblem = currProblem;
				}
				// The line starts with the generation number; currColumn indexes methods and names
				// the block the next row should fill.
				rowBuffer.append(String.format("%d\t", results.getInt("generation")));
				currColumn = 0;
				// Consumes every row of the current problem and generation and leaves the cursor on
				// the next generation's first row or after the last.
				do {
					currGeneration = results.getInt("generation");
					String method = results.getString("in_method");
					// Only the problem's first generation defines the method columns, in the order
					// its rows arrive; later rows look their method up in this list.
					if (firstRow) {
						methods.add(method);
						printHeader(output, method);
					}
					// Fills skipped methods: with methods [A, B, C] and a generation holding only
					// A and C, C's row sees methods[1] = B, appends B's no-data block and moves on
					// to column 2.
					while (!methods.get(currColumn).equals(method)) {
						for (int i = 0; i < criterions.size(); i++) {
							rowBuffer.append(getNoDataEquivalent());
						}
						rowBuffer.append(getNoDataEquivalentFinal());
						currColumn++;
					}
					for (String criterion: criterions) {
						printCriterion(rowBuffer, criterion, results);
					}
					printGeometric(rowBuffer, results);
					int totalEvaluations = results.getInt("totalEvaluations");
					double totalTime = results.getDouble("totalTime");
					rowBuffer.append(String.format(Locale.ROOT, "%d\t%f\t", totalEvaluations, totalTime));
					currColumn++;
				} while (results.next() && results.getInt("generation") == currGeneration
						&& results.getString("in_problem").equals(currProblem));
				// Pads methods missing after this generation's last row, e.g. only A present pads
				// B and C.
				while (currColumn < methods.size()) {
					for (int i = 0; i < criterions.size(); i++) {
						rowBuffer.append(getNoDataEquivalent());
					}
					rowBuffer.append(getNoDataEquivalentFinal());
					currColumn++;
				}
				// The header goes straight to the file during the first generation while its
				// values wait in rowBuffer, so this newline ends the header before the first data
				// line.
				if (firstRow) {
					firstRow = false;
					output.write('\n');
				}
				rowBuffer.append('\n');
				output.write(rowBuffer.toString());
				rowBuffer.delete(0, rowBuffer.length());
			}
		} finally {
			if (output != null) {
				output.close();
			}			
		}
	}
	
	protected void printHeader(FileWriter output, String method) throws Exception {
		for (String criterion: criterions) {
			output.write(String.format(
					"%s_%s_avg\t%s_%s_low\t%s_%s_high\t%s_%s_med\t%s_%s_medLow\t%s_%s_medHigh\t",
					method, criterion, method, criterion, method, criterion, 
					method, criterion, method, criterion, method, criterion));			
		}
		output.write(String.format("%s_geometric\t%s_eval\t%s_time\t", 
				method, method, method));
	}
		
	/**
	 * Six fields: mean, lower 95% bound using the normal z value 1.959963985, interval width,
	 * median, lower median bound and its width; lower bounds are floored at 0.000001. E.g. avg 10,
	 * var 4, count 16 gives cf about 0.98, printing 10, 9.02 and 1.96.
	 */
	protected void printCriterion(StringBuilder output, String criterion, ResultSet results) throws Exception {
		double avg = results.getDouble(criterion + "_avg");
		double var = results.getDouble(criterion + "_var");
		double count = results.getDouble("count");
		double cf = 1.959963985 * Math.sqrt(var / count);
		double median = results.getDouble(criterion + "_median");
		double lowCF = results.getDouble(criterion + "_medianLowCF");
		double highCF = results.getDouble(criterion + "_medianHighCF");
		output.append(String.format(Locale.ROOT,
				"%f\t%f\t%f\t%f\t%f\t%f\t", 
				avg, Math.max(0.000001, avg - cf), cf + cf, median, Math.max(0.000001, lowCF), highCF - lowCF ));
	}
	
	protected void printGeometric(StringBuilder output, ResultSet results) throws Exception {
		double geometric = results.getDouble("geometric");
		output.append(String.format(Locale.ROOT, "%f\t", geometric));
	}

	/**
	 * Stands in for printCriterion's six fields when a method has no row, and must match that
	 * field count so columns stay aligned.
	 */
	protected String getNoDataEquivalent() {
		return "nan\t0\t0\tnan\t0\t0\t";
	}
	
	/**
	 * Stands in for the geometric, evaluation and time fields.
	 */
	protected String getNoDataEquivalentFinal() {
		return "0\t0\t0\t";
	}
	
	/**
	 * Creates plots under the working directory if needed; the FileWriter opened on this path
	 * replaces an earlier file for the same problem.
	 */
	private File getFile(String problemName) {
		new File("plots").mkdirs();
		return new File("plots" + File.separatorChar + problemName + ".dat");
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
		return CRITERION_QUERY_PART; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#getCriterionHavingPartTemplate(boolean)
	 */
	@Override
	protected String getCriterionHavingPartTemplate(boolean hasNext) {
		return "";
	}
	
}
