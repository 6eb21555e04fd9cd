/*
 * A test problem whose target is x*x + x on CASES, that is [0, 0, 2, 6]. Evaluation scores only
 * the root of tree 0, by its L1 distance to that target.
 */
package ec.gp.semantic.example;

import ec.EvolutionState;
import ec.Individual;
import ec.gp.GPIndividual;
import ec.gp.GPProblem;
import ec.gp.koza.KozaFitness;
import ec.gp.semantic.DoubleSemantics;
import ec.gp.semantic.ISemanticProblem;
import ec.gp.semantic.func.SimpleNodeBase;

/**
 * The example's problem: x*x + x on the fitness cases; the fitness is the L1 error.
 */
public class ExampleProblem extends GPProblem
		implements ISemanticProblem<SimpleNodeBase<DoubleSemantics>, DoubleSemantics> {

	private final DoubleSemantics target;

	public ExampleProblem() {
		double[] values = new double[ExampleNode.CASES.length];
		for (int i = 0; i < values.length; ++i) {
			values[i] = ExampleNode.CASES[i] * ExampleNode.CASES[i] + ExampleNode.CASES[i];
		}
		target = new DoubleSemantics(values);
	}

	@Override
	public DoubleSemantics getTargetSemantics() {
		return target;
	}

	@Override
	public void evaluate(EvolutionState state, Individual individual, int subpopulation, int threadnum) {
		DoubleSemantics semantics = ((ExampleNode)((GPIndividual)individual).trees[0].child).getSemantics();
		((KozaFitness)individual.fitness).setStandardizedFitness(state, (float)semantics.distanceTo(target, 1));
		individual.evaluated = true;
	}
}
