/*
 * Builds R scripts under statistics, one for each criterion and each of the avg and med
 * aggregates, that run a Friedman test with post-hoc analysis over methods, blocked by problem.
 * The query keeps only generation finalGeneration, grouped per method and problem, with the
 * criteria's non-null checks chained by OR. processResults turns the rows, ordered by problem then
 * method, into one table per criterion_metric. Each table is a list of per-problem vectors holding
 * one value per method, with 0.0 for absent methods. writeFile then emits each table with matching
 * Methods and Problems factors.
 */
package solvara.export.dedicated;

import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generates files for Friedman analysis.
 * 
 */
public class PerformanceFriedmanExporter extends PerformanceBase {
	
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
	
	/**
	 * The aliases end in _avg and _med, the same suffixes listed in metrics that processResults
	 * reads back.
	 */
	private static final String CRITERION_QUERY_PART = 
		"AVG(g.%criterion%) AS `%criterion%_avg`, " +
		"MEDIAN2(g.%criterion%) AS `%criterion%_med`, ";
	
	/**
	 * getCriterionHavingPartTemplate chains these checks with OR across all criteria.
	 */
	private static final String CRITERION_HAVING_PART = 
		"g.%criterion% IS NOT NULL ";
	
	protected final int finalGeneration = 100; 
	
	private String[] metrics = {"avg", "med"};
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#setup(java.util.Map)
	 */
	@Override
	public void setup(Map<String, String> parameters) {
		// Replaces the base list, since super.setup is not called; testSetFitness is not among
		// these.
		criterions.add("bestFitness");
		criterions.add("nodeCountAvg");
		criterions.add("bestNodeCount"); 
		criterions.add("nodeInMemoryAvg"); 
		criterions.add("semanticallyUniqueIndividuals");			
	}
	
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#getQueryTemplate()
	 */
	@Override
	protected String getQueryTemplate() {
		return QUERY.replaceAll("%generation%", Integer.toString(finalGeneration));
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
		return CRITERION_HAVING_PART + (hasNext ? " OR " : "");
	}
		
	/*
	 * (non-Javadoc)
	 * @see solvara.export.dedicated.PerformanceBase#processResults(java.sql.ResultSet)
	 */
	@Override	
	protected void processResults(ResultSet results) throws Exception {
		String lastProblem = null;
		int currColumn = 0;
		List<String> methods = new ArrayList<String>(); 
		List<String> problems = new ArrayList<String>();
		HashMap<String, List<List<Double>>>  tables = new HashMap<String, List<List<Double>>>();
		
		while (results.next()) {
			String method = results.getString("in_method");
			if (!methods.contains(method)) {
				methods.add(method);
			}
			String problem = results.getString("in_problem");
			// Starts again at the first method on a change of problem, and wraps back to it once
			// the methods are done.
			if (currColumn >= methods.size() || !problem.equals(lastProblem)) {
				currColumn = 0;
			}
			// Ends up as the index where this row's value lands, so currColumn can move past it.
			int correctCurrColumn = currColumn;
			if (!problems.contains(problem)) {
				problems.add(problem);
			}
			
			for (String criterion : criterions) {
				for (String metric : metrics) {
					List<List<Double>> table = tables.get(criterion + "_" + metric);
					if (table == null) {
						table = new ArrayList<List<Double>>();
						tables.put(criterion + "_" + metric, table);
					}
					
					List<Double> vector;
					// A new problem starts a new vector in every table, and later rows of the same
					// problem append to the last one.
					if (!problem.equals(lastProblem)) {
						vector = new ArrayList<Double>();
						table.add(vector);
					} else {
						vector = table.get(table.size() - 1);
					}
					
					// Pads 0.0 for skipped methods: with methods [A, B, C] and a problem having
					// only A and C, C finds methods[1] = B, adds 0.0 and lands at index 2, giving
					// [a, 0.0, c].
					for (int i = currColumn; !method.equals(methods.get(i)); i++) {
						vector.add(0.0);
						correctCurrColumn = i + 1;
					}
					vector.add(results.getDouble(criterion + "_" + metric));
				}
			}
			
			lastProblem = problem;
			currColumn = correctCurrColumn + 1; 
		}
		// Fills 0.0 for the methods that a problem lacks after its last row.
		for (List<List<Double>> table : tables.values()) {
			// This also pads earlier problems for methods first seen in later ones, since methods
			// only grows at its end.
			for (List<Double> vector : table) {
				while (vector.size() < methods.size()) {
					vector.add(0.0);
				}
			}
		}
				
		for (String criterion : criterions) {
			for (String metric: metrics) {
				writeFile(criterion, metric, methods, problems, tables);				
			}
		}
	}
	
	private void writeFile(String criterion, String metric, List<String> methods, List<String> problems, HashMap<String, List<List<Double>>> tables) throws Exception {
		List<List<Double>> table = tables.get(criterion + "_" + metric);
		// No rows at finalGeneration: there is nothing to test, so no script is written.
		if (table == null) {
			return;
		}
		FileWriter writer = new FileWriter(getFile(criterion, metric));
		try {
			writer.write("source('friedman.r', chdir = T)\n");
			writer.write("methods <- c(");
			for (int i = 0; i < methods.size(); i++) {
				writer.write(String.format("'%s'", methods.get(i)));
				if (i < methods.size() - 1) {
					writer.write(", ");
				}
			}
			writer.write(")\n");
			writer.write("problems <- c(");
			for (int i = 0; i < problems.size(); i++) {
				writer.write(String.format("'%s'", problems.get(i)));
				if (i < problems.size() - 1) {
					writer.write(", ");
				}
			}
			writer.write(")\n");			
			writer.write("Data <- data.frame(\n");
			writer.write("\tTable = c(\n");
			// One line per problem, with a comma after every value but the very last, so Table
			// reads problem by problem in the same order as the Methods and Problems factors
			// below.
			for (int i = 0; i < table.size(); i++) {
				List<Double> vector = table.get(i);
				writer.write('\t');
				for (int j = 0; j < vector.size(); j++) {
					writer.write(String.format(Locale.ROOT, "%e", vector.get(j)));
					if (i < table.size() - 1 || j < vector.size() - 1) {
						writer.write(", ");
					}
				}
				writer.write('\n');
			}
			writer.write("\t),\n");
			// Methods repeats the method list once per problem and Problems repeats each problem
			// once per method; with 3 methods and 2 problems both have 6 entries, matching the
			// padded Table.
			writer.write(String.format("\tMethods = factor(rep(methods, %d)),\n", problems.size()));
			writer.write("\tProblems = factor(c(");
			for (int i = 0; i < problems.size(); i++) {
				writer.write(String.format("rep(c('%s'), %d)", problems.get(i), methods.size()));
				if (i < problems.size() - 1) {
					writer.write(", ");
				}
			}
			writer.write("))\n)\n");
			writer.write("output <- friedman.test.with.post.hoc(Table ~ Methods | Problems, Data, to.print.friedman = F, to.plot.parallel = F, to.plot.boxplot = F)\n");
			writer.write("source('friedmanPostAnalysis.r', chdir = T)\n");
			// The plot goes to criterion_metric.png and the p-value with the table to
			// criterion_metric.tex, both relative to R's working directory.
			writer.write(String.format("\npng('%s')\n", criterion + "_" + metric + ".png"));
			writer.write("plot(graph, layout=layout.circle, vertex.size=50, edge.color='Black')\n");
			writer.write("dev.off()\n");
			writer.write(String.format("\nsink('%s')\n", criterion + "_" + metric + ".tex"));
			writer.write("cat(paste('Friedman\\'s p-value = $', pvalue(output[[1]]), '$\n', sep=''))\n");
			writer.write("print(xtable(matrix, digits = 3), type='latex', sanitize.text.function = function(x){x})\n");
			writer.write("sink()\n");			
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Creates statistics under the working directory if needed; each criterion and metric pair
	 * gets its own .r file, replaced on every run.
	 */
	private File getFile(String criterion, String metric) {
		new File("statistics").mkdirs();
		return new File("statistics" + File.separatorChar + criterion + "_" + metric + ".r");		
	}
}
