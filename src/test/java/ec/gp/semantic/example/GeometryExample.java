package ec.gp.semantic.example;

import ec.EvolutionState;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.GPProblem;
import ec.gp.GPTree;
import ec.gp.koza.KozaFitness;
import ec.gp.semantic.example.ExampleNode.Add;
import ec.gp.semantic.example.ExampleNode.Const;
import ec.gp.semantic.example.ExampleNode.Mul;
import ec.gp.semantic.example.ExampleNode.X;
import ec.gp.semantic.func.SimpleNodeBase;
import ec.gp.semantic.geometry.GeometricHelpers;
import ec.gp.semantic.geometry.ReplaceResult;
import ec.gp.semantic.statistics.ExtendedStatistics;
import ec.simple.SimpleEvaluator;
import ec.util.Parameter;
import ec.util.ParameterDatabase;

/**
 * Does a GP run's part in logging: initialization, then in generation 0 two crossovers and a
 * mutation, and the final statistics, which write the results database.
 * Usage: GeometryExample [results database]
 */
public class GeometryExample {

	public static EvolutionState newState(String file) {
		EvolutionState state = new EvolutionState();
		state.parameters = new ParameterDatabase();
		state.parameters.set(new Parameter("stat.file"), file);
		state.parameters.set(new Parameter("stat.method"), "subtree-crossover");
		state.parameters.set(new Parameter("stat.problem"), "x2-plus-x");
		state.evaluator = new SimpleEvaluator();
		state.evaluator.p_problem = new ExampleProblem();
		state.statistics = new ExtendedStatistics();
		state.statistics.setup(state, new Parameter("stat"));
		return state;
	}

	public static GPIndividual individual(EvolutionState state, GPNode root) {
		GPIndividual individual = new GPIndividual();
		individual.trees = new GPTree[] {new GPTree()};
		individual.trees[0].child = root;
		root.parent = individual.trees[0];
		individual.fitness = new KozaFitness();
		((GPProblem)state.evaluator.p_problem).evaluate(state, individual, 0, 0);
		return individual;
	}

	/**
	 * Replaces the first parent's subtree at child index point of its root with the second
	 * parent's, as a subtree crossover does, and logs it.
	 */
	public static GPIndividual crossover(EvolutionState state, GPIndividual parent1, GPIndividual parent2, int point) {
		GPNode point1 = parent1.trees[0].child.children[point];
		GPNode point2 = parent2.trees[0].child.children[point];
		ReplaceResult result = GeometricHelpers.cloneReplacing(parent1.trees[0].child, point2, point1);
		GPIndividual child = individual(state, result.root);
		GeometricHelpers.checkGeometricity((SimpleNodeBase<?>)point1, (SimpleNodeBase<?>)point2,
				(SimpleNodeBase<?>)result.insertedNode, parent1, parent2, child, state);
		return child;
	}

	/**
	 * Replaces the parent's subtree at child index point of its root with subtree, and logs it.
	 */
	public static GPIndividual mutate(EvolutionState state, GPIndividual parent, int point, GPNode subtree) {
		GPNode old = parent.trees[0].child.children[point];
		ReplaceResult result = GeometricHelpers.cloneReplacing(parent.trees[0].child, subtree, old);
		GPIndividual child = individual(state, result.root);
		GeometricHelpers.logMutation(old.atDepth(), (SimpleNodeBase<?>)old,
				(SimpleNodeBase<?>)result.insertedNode, parent, child, state);
		return child;
	}

	public static void main(String[] args) {
		String file = args.length > 0 ? args[0] : "example.db";
		EvolutionState state = newState(file);

		for (GPNode program : new GPNode[] {new X(), new Mul(new X(), new X()),
				new Add(new Mul(new X(), new X()), new Mul(new X(), new X())), new Add(new X(), new X())}) {
			GeometricHelpers.logInitialization((SimpleNodeBase<?>)program, state);
		}

		state.generation = 0;
		state.statistics.preEvaluationStatistics(state);
		GPIndividual twoX = individual(state, new Add(new X(), new X()));
		// The child, x + x*x, is the midpoint of 2x and 2x*x: geometric.
		crossover(state, twoX, individual(state, new Add(new Mul(new X(), new X()), new Mul(new X(), new X()))), 1);
		// The child equals the second parent.
		crossover(state, twoX, individual(state, new Add(new X(), new Mul(new X(), new X()))), 1);
		mutate(state, individual(state, new Mul(new X(), new X())), 1, new Add(new X(), new Const(0.5)));
		state.statistics.postEvaluationStatistics(state);

		state.statistics.finalStatistics(state, EvolutionState.R_SUCCESS);
		System.out.println("Results database written: " + file);
	}
}
