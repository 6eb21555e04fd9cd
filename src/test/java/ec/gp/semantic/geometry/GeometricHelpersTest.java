/*
 * Tests GeometricHelpers through the example's crossover and mutation helpers on one shared
 * EvolutionState. Each statistics test starts its own generation, so its counts land in a fresh
 * iteration data set, and group picks the child data set for one measure depth and fitness change.
 * The initialization test expects that no earlier initialization was logged on this state. The
 * database file is never written, because finalStatistics is not called.
 */
package ec.gp.semantic.geometry;

import static ec.gp.semantic.example.GeometryExample.crossover;
import static ec.gp.semantic.example.GeometryExample.individual;
import static ec.gp.semantic.example.GeometryExample.mutate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ec.EvolutionState;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.semantic.example.ExampleNode;
import ec.gp.semantic.example.ExampleNode.Add;
import ec.gp.semantic.example.ExampleNode.Const;
import ec.gp.semantic.example.ExampleNode.Mul;
import ec.gp.semantic.example.ExampleNode.X;
import ec.gp.semantic.example.GeometryExample;
import ec.gp.semantic.statistics.ExtendedStatistics;

import solvara.DataSet;

/**
 * One run, as GeometricHelpers keeps its state for one: each test starts a later generation.
 * The target is x*x + x on the cases -1, 0, 1, 2, that is [0, 0, 2, 6].
 */
class GeometricHelpersTest {

	static EvolutionState state;

	@BeforeAll
	static void run() {
		state = GeometryExample.newState("unused.db");
	}

	/**
	 * Advancing the generation and calling preEvaluationStatistics gives later logging a new
	 * iteration data set, kept apart from the earlier tests.
	 */
	private static DataSet nextGeneration() {
		state.generation++;
		state.statistics.preEvaluationStatistics(state);
		return ((ExtendedStatistics)state.statistics).getIteration();
	}

	private static DataSet group(DataSet parent, String name, int measureDepth, int fitnessChange) {
		for (DataSet set : parent.getChildren()) {
			// Stored values are compared by equals against boxed ints, so they match only when
			// they were stored as Integer.
			if (set.getName().equals(name) && set.get("measureDepth").equals(measureDepth)
					&& set.get("fitnessChange").equals(fitnessChange)) return set;
		}
		throw new AssertionError("no " + name + " group");
	}

	@Test
	void crossoverCountsGeometricAndEquivalentOffspringPerGroup() {
		DataSet iteration = nextGeneration();
		GPIndividual twoX = individual(state, new Add(new X(), new X()));
		// child x + x*x: the midpoint of 2x and 2x*x, better than both
		crossover(state, twoX, individual(state, new Add(new Mul(new X(), new X()), new Mul(new X(), new X()))), 1);
		// child x + x*x: equal to the second parent
		crossover(state, twoX, individual(state, new Add(new X(), new Mul(new X(), new X()))), 1);
		// child x*1 = x: outside the box of x*x and 2, at L1 distance 2
		crossover(state, individual(state, new Mul(new X(), new X())),
				individual(state, new Add(new Const(1), new Const(1))), 1);

		// Three crossovers make six selections. In the first crossover 2x is [-2, 0, 2, 4] and
		// 2x*x is [2, 0, 2, 8]; the child [0, 0, 2, 6] scores 0 against 4 for each parent, which
		// puts it under fitness change -1.
		assertEquals(6, iteration.get("totalSelections"));
		assertEquals(2, iteration.get("geometricSelectionL1"));
		assertEquals(2, iteration.get("geometricSelectionL2"));
		assertEquals(6, iteration.get("effectiveSelection"));

		DataSet better = group(iteration, "crossover", 1, -1);
		assertEquals(2, better.get("depth"));
		assertEquals(1, better.get("count"));
		assertEquals(1, better.get("geometricManhattan"));
		assertEquals(1, better.get("geometricL2"));
		assertEquals(0, better.get("offspringEquivalentToParent"));
		// Change 0 holds the second crossover, whose child equals its second parent, and the
		// third, whose child x = [-1, 0, 1, 2] lies 2 outside the box of [1, 0, 1, 4] and [2, 2,
		// 2, 2] in its first component; together they give the sum 2.0.
		DataSet same = group(iteration, "crossover", 1, 0);
		assertEquals(2, same.get("count"));
		assertEquals(0, same.get("geometricManhattan"));
		assertEquals(0, same.get("geometricL2"));
		assertEquals(1, same.get("offspringEquivalentToParent"));
		assertEquals(2.0, same.get("sumDistanceToGeometricL1"));
		// At the crossover point the child's subtree is the second parent's.
		DataSet point = group(iteration, "crossover", 2, 0);
		assertEquals(2, point.get("count"));
		assertEquals(0, point.get("geometricManhattan"));
		assertEquals(2, point.get("offspringEquivalentToParent"));
		assertEquals(0.0, point.get("sumDistanceToGeometricL1"));
	}

	@Test
	void mutationAveragesDistancesAndTheirDeviation() {
		DataSet iteration = nextGeneration();
		// x*x is [1, 0, 1, 4] and scores 4. Replacing its right x gives x*(x + c), which scores
		// 3.2 for c = 0.2 and 1.6 for c = 0.6, so both land under fitness change -1.
		GPIndividual square = individual(state, new Mul(new X(), new X()));
		for (int i = 0; i < 3; ++i) {
			mutate(state, square, 1, new Add(new X(), new Const(0.2)));
		}
		DataSet equal = group(iteration, "mutation", 2, -1);
		assertEquals(3, equal.get("count"));
		// These depth-2 figures match the distances between the replaced subtree x and x + 0.2:
		// 0.2 on each of the four cases, giving L1 0.8 and L2 0.4. Three equal distances give a
		// deviation of 0.
		assertEquals(0.8, (Double)equal.get("avgDistanceToParentL1"), 1e-12);
		assertEquals(0.0, equal.get("stddevDistanceToParentL1"));
		assertEquals(0.0, equal.get("stddevDistanceToParentL2"));
		assertEquals(0, equal.get("neutral"));

		iteration = nextGeneration();
		mutate(state, square, 1, new Add(new X(), new Const(0.2)));
		mutate(state, square, 1, new Add(new X(), new Const(0.6)));
		DataSet unequal = group(iteration, "mutation", 2, -1);
		assertEquals(2, unequal.get("count"));
		assertEquals(1.6, (Double)unequal.get("avgDistanceToParentL1"), 1e-12);
		// Distances 0.8 and 2.4 average 1.6 and each deviate from it by 0.8, so the deviation is
		// the population form; in L2, 0.4 and 1.2 give 0.4.
		assertEquals(0.8, (Double)unequal.get("stddevDistanceToParentL1"), 1e-12);
		assertEquals(0.4, (Double)unequal.get("stddevDistanceToParentL2"), 1e-12);
	}

	@Test
	void initializationTellsWhetherTheTargetIsInTheHullsSoFar() {
		ExampleNode[] programs = {new X(), new Mul(new X(), new X()),
				new Add(new Mul(new X(), new X()), new Mul(new X(), new X())), new X(), new Add(new X(), new X())};
		int[] popSize = {1, 2, 3, 3, 4};
		// L1 turns true once the per-case ranges of x, x*x and 2x*x contain [0, 0, 2, 6]. With
		// only x and x*x, the last range is [2, 4], which falls short of 6. A repeated x does not
		// raise popSize.
		boolean[] inL1 = {false, false, true, true, true};
		// L2 turns true only once 2x is added, since the target is the midpoint of 2x and 2x*x.
		boolean[] inL2 = {false, false, false, false, true};
		DataSet experiment = ((ExtendedStatistics)state.statistics).getExperiment();
		for (int i = 0; i < programs.length; ++i) {
			GeometricHelpers.logInitialization(programs[i], state);
			DataSet set = experiment.getChildren().get(experiment.getChildren().size() - 1);
			assertEquals("initialization", set.getName());
			assertEquals(popSize[i], set.get("popSize"));
			assertEquals(inL1[i], set.get("L1geometric"));
			assertEquals(inL2[i], set.get("L2geometric"));
		}
	}

	@Test
	void cloneReplacingCopiesTheTreeWithTheNewSubtree() {
		GPNode old = new Mul(new X(), new X());
		GPNode tree = new Add(new X(), old);
		GPNode subtree = new Const(1);

		// Replacing the root itself returns a copy of subtree as the whole new tree.
		ReplaceResult root = GeometricHelpers.cloneReplacing(tree, subtree, tree);
		assertSame(root.root, root.insertedNode);
		assertTrue(root.insertedNode instanceof Const);
		assertNotSame(subtree, root.insertedNode);

		ReplaceResult inner = GeometricHelpers.cloneReplacing(tree, subtree, old);
		assertNotSame(tree, inner.root);
		assertSame(inner.insertedNode, inner.root.children[1]);
		assertSame(inner.root, inner.insertedNode.parent);
		assertEquals(1, inner.insertedNode.argposition);
		assertSame(inner.root, inner.root.children[0].parent);
		assertSame(old, tree.children[1]);

		// Nodes are matched by identity, so a fresh X matches nothing even though the tree holds X
		// nodes, and the copy keeps the old subtree.
		ReplaceResult none = GeometricHelpers.cloneReplacing(tree, subtree, new X());
		assertNull(none.insertedNode);
		assertTrue(none.root.children[1] instanceof Mul);
	}

	@Test
	void arraysAreStrictlyBetweenAndMeasuredFromTheMidpoint() {
		assertTrue(GeometricHelpers.isBetween(new double[] {0, 4}, new double[] {2, 1}, new double[] {1, 2}));
		// The test is strict per component: here 1 equals the lower bound of the second component.
		assertFalse(GeometricHelpers.isBetween(new double[] {0, 4}, new double[] {2, 1}, new double[] {1, 1}));
		assertFalse(GeometricHelpers.isBetween(new double[] {0, 4}, new double[] {2, 1}, new double[] {3, 2}));
		// 1.5 lies 0.5 from 1, the midpoint of 0 and 2.
		assertEquals(0.25, GeometricHelpers.getDistanceFromGeometricity(
				new double[] {0}, new double[] {2}, new double[] {1.5}));
	}
}
