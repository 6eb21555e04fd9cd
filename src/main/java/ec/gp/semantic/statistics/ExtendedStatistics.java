package ec.gp.semantic.statistics;

import ec.EvolutionState;
import ec.Statistics;
import ec.util.Parameter;

import solvara.DataSet;
import solvara.DatabaseEngine;

/**
 * Collects the run's data sets and saves them into the results database at the end of the run.
 * Parameters under its base: file (the results database), method and problem.
 */
public class ExtendedStatistics extends Statistics {

	private String file;
	private DataSet experiment;
	private DataSet iteration;

	private long startTime;
	private long suspendedTime;
	private long suspendStart;

	@Override
	public void setup(EvolutionState state, Parameter base) {
		super.setup(state, base);
		file = state.parameters.getString(base.push("file"), null);
		experiment = new DataSet("experiments");
		experiment.put("in_method", state.parameters.getString(base.push("method"), null));
		experiment.put("in_problem", state.parameters.getString(base.push("problem"), null));
		startTime = System.nanoTime();
	}

	public DataSet getExperiment() {
		return experiment;
	}

	/**
	 * @return The current generation's data set.
	 */
	public DataSet getIteration() {
		return iteration;
	}

	/**
	 * Stops the run's clock, so that logging work is not timed.
	 */
	public void SuspendTimers() {
		suspendStart = System.nanoTime();
	}

	public void ResumeTimers() {
		suspendedTime += System.nanoTime() - suspendStart;
	}

	/**
	 * Starts the generation's data set before its evaluation, so that breeding in this generation
	 * logs into it.
	 */
	@Override
	public void preEvaluationStatistics(EvolutionState state) {
		super.preEvaluationStatistics(state);
		iteration = experiment.newChildDataSet("generations");
		iteration.put("generation", state.generation);
	}

	@Override
	public void postEvaluationStatistics(EvolutionState state) {
		super.postEvaluationStatistics(state);
		iteration.put("totalTime", (System.nanoTime() - startTime - suspendedTime) / 1e6d);
	}

	@Override
	public void finalStatistics(EvolutionState state, int result) {
		super.finalStatistics(state, result);
		DatabaseEngine db = new DatabaseEngine(file);
		try {
			db.save(experiment);
		} finally {
			db.close();
		}
	}
}
