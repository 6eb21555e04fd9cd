/*
 * Collects per-generation statistics on how crossover, mutation and initialization place offspring
 * semantics relative to parent and target semantics, and writes them into ExtendedStatistics data
 * sets. Crossover logging enters at checkGeometricity, which climbs from the crossover point to
 * the root and calls logGeometricity at each level. That method counts whether the target lies
 * between the parents, then logGeometricityOffspring evaluates the child and aggregates its
 * placement and fitness change. Aggregate rows sit in static maps keyed by level, depth and
 * fitness change, and are cleared when the generation number grows. logGeometricity,
 * logGeometricityOffspring, logMutation and logInitialization each suspend the statistics timers
 * on entry and resume them before returning.
 */
package ec.gp.semantic.geometry;

import ec.EvolutionState;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.GPProblem;
import ec.gp.GPTree;
import ec.gp.koza.KozaFitness;
import ec.gp.semantic.ISemanticProblem;
import ec.gp.semantic.ISemantics;
import ec.gp.semantic.func.SimpleNodeBase;
import ec.gp.semantic.statistics.ExtendedStatistics;

import solvara.DataSet;

import java.util.HashMap;

public class GeometricHelpers {

	/**
	 * Tolerance of 2^-52 (about 2.2e-16). Semantic L1 distances below it count as identical, and
	 * fitness differences must exceed it to count as better or worse.
	 */
	private static final double SENSITIVITY = 1d / (1L << 52);

	/**
	 * Shared by all logInitialization calls and never cleared in this class, so each hull test
	 * covers every initial program's semantics seen so far.
	 */
	private static final L1ConvexHullDetector l1ConvexHullDetector = new L1ConvexHullDetector();
	private static final L2ConvexHullDetector l2ConvexHullDetector = new L2ConvexHullDetector();
	
	/**
	 * Counts, in the current iteration data set, how many parent pairs enclose the target
	 * semantics under L1 and under L2, and how many pairs differ at all. It then delegates to
	 * logGeometricityOffspring for the child. Both parents must already be evaluated.
	 */
	public static void logGeometricity(
			int xoverLevel,
			SimpleNodeBase<?> parent1,
			SimpleNodeBase<?> parent2,
			SimpleNodeBase<?> child,
			GPIndividual parentIndividual1,
			GPIndividual parentIndividual2,
			GPIndividual childIndividual,
			EvolutionState state) {

		assert parentIndividual1.evaluated;
		assert parentIndividual2.evaluated;
		
		final ExtendedStatistics statistics = (ExtendedStatistics)state.statistics;
		statistics.SuspendTimers();
		
		final ISemantics target = ((ISemanticProblem)state.evaluator.p_problem).getTargetSemantics();
		
		final ISemantics p1Sem = parent1.getSemantics();
		final ISemantics p2Sem = parent2.getSemantics();
		
		// Here the target is tested as lying between the two parents; the child is tested later,
		// in logGeometricityOffspring.
		final boolean isGeometricL1 = target.isBetween(p1Sem, p2Sem, 1);
		final boolean isGeometricL2 = target.isBetween(p1Sem, p2Sem, 2);
		// A pair counts as effective only when the two parents' semantics are not equal by equals.
		final boolean isEffective = !(p1Sem.equals(p2Sem));
		
		final DataSet iteration = statistics.getIteration();
			
		Integer L1Count = (Integer)iteration.get("geometricSelectionL1");
		Integer L2Count = (Integer)iteration.get("geometricSelectionL2");
		Integer effectiveCount = (Integer)iteration.get("effectiveSelection");
			
		// All four counters are created together on the first call for an iteration, so a null L1
		// count means the others are absent too. Later calls assume all four exist and unbox them.
		if (L1Count == null) {
			iteration.put("geometricSelectionL1", isGeometricL1 ? 1 : 0);
			iteration.put("geometricSelectionL2", isGeometricL2 ? 1 : 0);
			iteration.put("effectiveSelection", isEffective ? 1 : 0);
			iteration.put("totalSelections", 1);
		} else {
			// Counters grow only for true flags, while totalSelections grows on every call. For
			// example, the L1 count divided by totalSelections gives the share of geometric
			// selections.
			if (isGeometricL1) iteration.put("geometricSelectionL1", L1Count+1);
			if (isGeometricL2) iteration.put("geometricSelectionL2", L2Count+1);
			if (isEffective) iteration.put("effectiveSelection", effectiveCount+1);
			iteration.put("totalSelections", (Integer)iteration.get("totalSelections") + 1);
		}

		// Timers are resumed before delegating because logGeometricityOffspring suspends them
		// again itself.
		statistics.ResumeTimers();
		
		logGeometricityOffspring(xoverLevel, parent1, parent2, child,
				parentIndividual1, parentIndividual2, childIndividual, state);
	}
	
	/**
	 * Evaluates the child individual, an extra fitness evaluation whose time is excluded because
	 * the timers are suspended. It then classifies the child semantics as neutral, L1-geometric or
	 * L2-geometric relative to the parents, and adds the result to the aggregate row for this
	 * crossover level, measured depth and fitness change.
	 */
	public static void logGeometricityOffspring(
			int xoverLevel,
			SimpleNodeBase<?> parent1,
			SimpleNodeBase<?> parent2,
			SimpleNodeBase<?> child,
			GPIndividual parentIndividual1,
			GPIndividual parentIndividual2,
			GPIndividual childIndividual,
			EvolutionState state) {

		assert parentIndividual1.evaluated;
		assert parentIndividual2.evaluated;

		final ExtendedStatistics statistics = (ExtendedStatistics)state.statistics;
		statistics.SuspendTimers();
		
		((GPProblem)state.evaluator.p_problem).evaluate(state, childIndividual, 0, 0);
		assert childIndividual.evaluated;
		
		// Standardized Koza fitness is lower-is-better, which the -1/1 meaning of fitnessChange
		// below relies on.
		final float p1Fitness = ((KozaFitness)parentIndividual1.fitness).standardizedFitness();
		final float p2Fitness = ((KozaFitness)parentIndividual2.fitness).standardizedFitness();
		final float childFitness = ((KozaFitness)childIndividual.fitness).standardizedFitness();
		
		final ISemantics p1Sem = parent1.getSemantics();
		final ISemantics p2Sem = parent2.getSemantics();
		final ISemantics childSem = child.getSemantics();
		
		// Samples whose semantics are not well defined are dropped from all counts. The timers
		// must still be resumed before this early return, or timing would stay suspended.
		if (!p1Sem.isWellDefined() || !p2Sem.isWellDefined() || !childSem.isWellDefined()) {
			statistics.ResumeTimers();
			return;
		}
		
		// Neutral means the child is within SENSITIVITY of either parent in L1. Such a child is
		// never counted as geometric, which the assert below checks.
		final boolean isNeutral = childSem.distanceTo(p1Sem, 1) < SENSITIVITY ||
								  childSem.distanceTo(p2Sem, 1) < SENSITIVITY;
		final boolean isGeometricL1 = !isNeutral && childSem.isBetween(p1Sem, p2Sem, 1);
		final boolean isGeometricL2 = !isNeutral && childSem.isBetween(p1Sem, p2Sem, 2);
		// The distance to the L1 segment is added for every well-defined sample, neutral or not.
		final double distanceToGeometricL1 = childSem.distanceToManhattanSegment(p1Sem, p2Sem);
		
		// Depth of the measured node, counting the root as 1. Because checkGeometricity walks
		// upward, this value falls toward 1 while xoverLevel stays fixed.
		final int measureDepth = parent1.atDepth() + 1;
		
		// -1: better than both parents, 1: worse than both parents, 0: otherwise
		int fitnessChange = 0;
		// Both comparisons must hold, so a child whose fitness lies between the parents' gets 0.
		// Example: with parents at 2.0 and 5.0, a child at 1.0 gives -1 and a child at 3.0 gives
		// 0.
		if ((childFitness + SENSITIVITY < p1Fitness)
				&& (childFitness + SENSITIVITY < p2Fitness)) {
			fitnessChange = -1;
		} else
		if ((childFitness - SENSITIVITY > p1Fitness)
				&& (childFitness - SENSITIVITY > p2Fitness)) {
			fitnessChange = 1;
		}
		
		assert (isNeutral && !isGeometricL1 && !isGeometricL2) || !isNeutral;
		
		// Rows are kept per generation. The first call of a newer generation drops the previous
		// rows from the map, so fresh child data sets are created in the current iteration.
		if (state.generation > xoverStatsForGen) {
			xoverStatsForGen = state.generation;
			xoverStats.clear();
		}
		
		assert xoverLevel <= 255 : "Adjust the range for xoverLevel, measureDepth and fitnessChange.";
		assert measureDepth <= 255 : "Adjust the range for xoverLevel, measureDepth and fitnessChange.";
		// Level and depth fill the low two bytes, and fitnessChange fills bits 16 and up. A -1
		// sign-extends those high bits, but the keys stay distinct. Example: level 3, depth 4 and
		// change 1 give 3 + 1024 + 65536 = 66563, while change -1 gives -64509.
		final int key = xoverLevel | (measureDepth << 8) | (fitnessChange << 16);
		
		// A new row stores the key's parts and the first sample. Later samples only add to the
		// counts and the distance sum, and the asserts check that the row matches the key.
		DataSet set = xoverStats.get(key);
		if (set == null) {
			set = statistics.getIteration().newChildDataSet("crossover");
			xoverStats.put(key, set);
			set.put("depth", xoverLevel);
			set.put("fitnessChange", fitnessChange);
			set.put("count", 1);
			set.put("measureDepth", measureDepth);
			set.put("geometricManhattan", isGeometricL1 ? 1 : 0);
			set.put("geometricL2", isGeometricL2 ? 1 : 0);
			set.put("offspringEquivalentToParent", isNeutral ? 1 : 0);
			set.put("sumDistanceToGeometricL1", distanceToGeometricL1);
		} else {
			assert (Integer)set.get("depth") == xoverLevel;
			assert (Integer)set.get("measureDepth") == measureDepth;
			assert ((Integer)set.get("fitnessChange")) == fitnessChange;
			set.put("count", (Integer)set.get("count") + 1);
			set.put("sumDistanceToGeometricL1",
					(Double)set.get("sumDistanceToGeometricL1") + distanceToGeometricL1);
			if (isGeometricL1) set.put("geometricManhattan", (Integer)set.get("geometricManhattan") + 1);
			if (isGeometricL2) set.put("geometricL2", (Integer)set.get("geometricL2") + 1);
			if (isNeutral) set.put("offspringEquivalentToParent", (Integer)set.get("offspringEquivalentToParent") + 1);
		}
		
		statistics.ResumeTimers();
	}
	
	/**
	 * Convenience overload that uses the crossover point's own depth as the crossover level.
	 */
	public static void checkGeometricity(
			SimpleNodeBase<?> xoverPt1parent,
			SimpleNodeBase<?> xoverPt2parent,
			SimpleNodeBase<?> xoverPtchild,
			GPIndividual parent1,
			GPIndividual parent2,
			GPIndividual child,
			EvolutionState state) {
		
		checkGeometricity(xoverPt1parent.atDepth(), xoverPt1parent, xoverPt2parent, xoverPtchild,
				parent1, parent2, child, state);
	}
	
	/**
	 * Logs one record per ancestor level, from the crossover point up to the root, passing
	 * xoverLevel+1 each time. The three nodes must sit at the same depth, so both parents and the
	 * child are walked in lockstep.
	 */
	public static void checkGeometricity(
			int xoverLevel,
			SimpleNodeBase<?> xoverPt1parent,
			SimpleNodeBase<?> xoverPt2parent,
			SimpleNodeBase<?> xoverPtchild,
			GPIndividual parent1,
			GPIndividual parent2,
			GPIndividual child,
			EvolutionState state) {
		
		final int depth = xoverPt1parent.atDepth();
		assert depth == xoverPt2parent.atDepth();
		assert depth == xoverPtchild.atDepth();
		
		// potentially 'expensive' geometricity computation
		logGeometricity(xoverLevel+1, xoverPt1parent, xoverPt2parent, xoverPtchild, parent1, parent2, child, state);
		
		// Recursion stops when the parent link is not a SimpleNodeBase, as at the tree root. The
		// other two parent links are cast without a check, so all three trees must have
		// SimpleNodeBase ancestors at the same levels.
		if (xoverPt1parent.parent instanceof SimpleNodeBase<?>) {
			checkGeometricity(xoverLevel, (SimpleNodeBase<?>)xoverPt1parent.parent, 
					(SimpleNodeBase<?>)xoverPt2parent.parent, (SimpleNodeBase<?>)xoverPtchild.parent,
					parent1, parent2, child, state);
		}
	}

	/**
	 * Strict per-component test: every component of center must lie strictly between the matching
	 * components of sem1 and sem2, in either order. A component where sem1[i] == sem2[i] makes it
	 * return false, and empty arrays return true.
	 */
	public static boolean isBetween(final double[] sem1, final double[] sem2, final double[] center) {
		assert sem1.length == sem2.length;
		assert sem1.length == center.length;
		
		for (int i = 0; i < sem1.length; ++i) {
			if (!((sem1[i] < center[i] && center[i] < sem2[i])
					|| (sem2[i] < center[i] && center[i] < sem1[i])))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the Euclidean distance from center to the parents' midpoint, divided by the
	 * Euclidean distance between the parents. Example: sem1 {0}, sem2 {2} and center {2} give
	 * sqrt(1/4) = 0.5.
	 */
	public static double getDistanceFromGeometricity(final double[] sem1, final double[] sem2, final double[] center) {
		double distance = 0.0d;
		double distanceBetweenParents = 0.0d;
		
		for (int i = 0; i < sem1.length; ++i) {
			double diff = 0.5*(sem1[i]+sem2[i]) - center[i];
			distance += diff * diff;
			
			diff = sem1[i] - sem2[i];
			distanceBetweenParents += diff * diff;
		}
		
		// When both parents are identical the denominator is 0, so the result is NaN if center
		// equals the midpoint and infinity otherwise.
		return Math.sqrt(distance / distanceBetweenParents);
	}
		
	/**
	 * Aggregate crossover rows for the generation held in xoverStatsForGen, keyed as built in
	 * logGeometricityOffspring. The map is static, so all callers in the process share it.
	 */
	private static HashMap<Integer, DataSet> xoverStats = new HashMap<Integer, DataSet>(60);
	private static int xoverStatsForGen = -1;
	
	/**
	 * Mutation counterpart of xoverStats, which also holds running sums next to each row's data
	 * set.
	 */
	private static HashMap<Integer, MutationContainer> mutationStats = new HashMap<Integer, MutationContainer>(60);
	private static int mutationStatsForGen = -1;
	
	/**
	 * Evaluates the mutated child and aggregates, per mutation level, measured depth and fitness
	 * change, the child's L1 and L2 distances to the parent semantics. It records their means,
	 * population standard deviations and how many children were neutral. The parent individual
	 * must already be evaluated.
	 */
	public static void logMutation(
			final int mutationLevel,
			SimpleNodeBase<?> parent,
			SimpleNodeBase<?> child,
			final GPIndividual parentIndividual,
			final GPIndividual childIndividual,
			final EvolutionState state) {
		
		assert parentIndividual.evaluated;
		
		final ExtendedStatistics statistics = (ExtendedStatistics)state.statistics;
		statistics.SuspendTimers();
		
		// Unlike the crossover path, the per-generation reset here runs before the child is
		// evaluated and before the semantics are checked.
		if (state.generation > mutationStatsForGen) {
			mutationStatsForGen = state.generation;
			mutationStats.clear();
		}
		
		((GPProblem)state.evaluator.p_problem).evaluate(state, childIndividual, 0, 0);
		assert childIndividual.evaluated;
		
		final float parentFitness = ((KozaFitness)parentIndividual.fitness).standardizedFitness();
		final float childFitness = ((KozaFitness)childIndividual.fitness).standardizedFitness();
		
		final ISemantics parentSem = parent.getSemantics();
		final ISemantics childSem = child.getSemantics();
		
		if (!parentSem.isWellDefined() || !childSem.isWellDefined()) {
			statistics.ResumeTimers();
			return;
		}
		
		final double distanceToParentL1 = childSem.distanceTo(parentSem, 1);
		final double distanceToParentL2 = childSem.distanceTo(parentSem, 2);
		// Neutrality uses only the L1 distance, with the same SENSITIVITY tolerance as crossover.
		final boolean isNeutral = distanceToParentL1 < SENSITIVITY;
		
		final int measureDepth = parent.atDepth() + 1;
		
		// -1: better than the parent, 1: worse than the parent, 0: otherwise
		int fitnessChange = 0;
		if (childFitness + SENSITIVITY < parentFitness) {
			fitnessChange = -1;
		} else
		if (childFitness - SENSITIVITY > parentFitness) {
			fitnessChange = 1;
		}
		
		assert mutationLevel <= 255 : "Adjust the range for mutationLevel, measureDepth and fitnessChange.";
		assert measureDepth <= 255 : "Adjust the range for mutationLevel, measureDepth and fitnessChange.";
		// Same packing as the crossover key. It is held in a separate map, so equal keys from
		// mutation and crossover never collide.
		final int key = mutationLevel | (measureDepth << 8) | (fitnessChange << 16);
		
		// Sums are kept in the container rather than read back from the data set, because the
		// stored values are capped at Double.MAX_VALUE while the sums may grow to infinity.
		MutationContainer stat = mutationStats.get(key);
		if (stat == null) {
			stat = new MutationContainer(statistics.getIteration().newChildDataSet("mutation"));
			mutationStats.put(key, stat);

			stat.sumDistanceToParentL1 = distanceToParentL1;
			stat.sumDistanceToParentL2 = distanceToParentL2;
			stat.sumSqDistanceToParentL1 = distanceToParentL1 * distanceToParentL1;
			stat.sumSqDistanceToParentL2 = distanceToParentL2 * distanceToParentL2;
			
			stat.set.put("depth", mutationLevel);
			stat.set.put("fitnessChange", fitnessChange);
			stat.set.put("count", 1);
			stat.set.put("measureDepth", measureDepth);
			stat.set.put("avgDistanceToParentL1", stat.sumDistanceToParentL1);
			stat.set.put("avgDistanceToParentL2", stat.sumDistanceToParentL2);
			stat.set.put("stddevDistanceToParentL1", 0.0d);
			stat.set.put("stddevDistanceToParentL2", 0.0d);
			stat.set.put("sumSqDistanceToParentL1", stat.sumSqDistanceToParentL1);
			stat.set.put("sumSqDistanceToParentL2", stat.sumSqDistanceToParentL2);
			stat.set.put("neutral", isNeutral ? 1 : 0);
		} else {
			assert (Integer)stat.set.get("depth") == mutationLevel;
			assert (Integer)stat.set.get("measureDepth") == measureDepth;
			assert ((Integer)stat.set.get("fitnessChange")) == fitnessChange;
			
			// Example: distances 1 then 3 give count 2, sum 4 and sum of squares 10. That yields
			// mean 2, variance 10/2 - 4 = 1 and standard deviation 1.
			final int count = (Integer)stat.set.get("count") + 1;
			stat.set.put("count", count);
			
			stat.sumDistanceToParentL1 += distanceToParentL1;
			stat.sumDistanceToParentL2 += distanceToParentL2;
			stat.sumSqDistanceToParentL1 += distanceToParentL1 * distanceToParentL1;
			stat.sumSqDistanceToParentL2 += distanceToParentL2 * distanceToParentL2;
			
			// Population variance as E[x^2] - E[x]^2, clamped at 0 because rounding can make it
			// slightly negative. Overflowed sums give infinity or NaN, replaced by MAX_VALUE below.
			double stddevDistanceToParentL1 = Math.sqrt(Math.max(0.0d, stat.sumSqDistanceToParentL1/count
					- (stat.sumDistanceToParentL1/count) * (stat.sumDistanceToParentL1/count)));
			double stddevDistanceToParentL2 = Math.sqrt(Math.max(0.0d, stat.sumSqDistanceToParentL2/count
					- (stat.sumDistanceToParentL2/count) * (stat.sumDistanceToParentL2/count)));
			if (Double.isInfinite(stddevDistanceToParentL1) || Double.isNaN(stddevDistanceToParentL1)) {
				stddevDistanceToParentL1 = Double.MAX_VALUE;
			}
			if (Double.isInfinite(stddevDistanceToParentL2) || Double.isNaN(stddevDistanceToParentL2)) {
				stddevDistanceToParentL2 = Double.MAX_VALUE;
			}
			
			stat.set.put("avgDistanceToParentL1", Math.min(stat.sumDistanceToParentL1/count, Double.MAX_VALUE));
			stat.set.put("avgDistanceToParentL2", Math.min(stat.sumDistanceToParentL2/count, Double.MAX_VALUE));
			stat.set.put("stddevDistanceToParentL1", stddevDistanceToParentL1);
			stat.set.put("stddevDistanceToParentL2", stddevDistanceToParentL2);
			stat.set.put("sumSqDistanceToParentL1", Math.min(stat.sumSqDistanceToParentL1, Double.MAX_VALUE));
			stat.set.put("sumSqDistanceToParentL2", Math.min(stat.sumSqDistanceToParentL2, Double.MAX_VALUE));
			
			if (isNeutral) stat.set.put("neutral", (Integer)stat.set.get("neutral") + 1);
		}
		
		statistics.ResumeTimers();
	}
	
	/**
	 * Wraps a newly created program in a single-tree individual, evaluates it and adds its
	 * semantics to the shared hull detectors. It then records one initialization row: how many
	 * distinct semantics exist so far, whether the target lies in their L1 and L2 hulls, and the
	 * new program's fitness.
	 */
	public static void logInitialization(SimpleNodeBase<?> newProgram, EvolutionState state) {

		ExtendedStatistics statistics = (ExtendedStatistics)state.statistics;
		statistics.SuspendTimers();
		
		@SuppressWarnings("unchecked")
		ISemanticProblem<SimpleNodeBase<?>, ISemantics> problem = (ISemanticProblem<SimpleNodeBase<?>, ISemantics>)state.evaluator.p_problem;
		
		ISemantics target = problem.getTargetSemantics();
		
		// The temporary individual exists only so the problem can evaluate the bare tree; it is
		// not added to any population here.
		GPIndividual dummyInd = new GPIndividual();
		dummyInd.trees = new GPTree[]{new GPTree()};
		dummyInd.trees[0].child = newProgram;
		dummyInd.fitness = new KozaFitness();
		((GPProblem)state.evaluator.p_problem).evaluate(state, dummyInd, 0, 0);
		float newIndFitness = ((KozaFitness)dummyInd.fitness).standardizedFitness();
		
		// The point is added before the test, so the test includes this program. Hull tests return
		// false until two distinct semantics have been added.
		l1ConvexHullDetector.addSupportPoint(newProgram.getSemantics());
		boolean isInL1ConvexHull = l1ConvexHullDetector.isInConvexHull(target);
		
		boolean isInL2ConvexHull = false;
		// The L2 detector reads semantics values as double[], so it is fed and queried only when
		// the target holds a double[]. Otherwise L2geometric is recorded as false.
		if (target.getValue() instanceof double[]) {
			l2ConvexHullDetector.addSupportPoint(newProgram.getSemantics());
			isInL2ConvexHull = l2ConvexHullDetector.isInConvexHull(target);
		}
		
		DataSet experiment = statistics.getExperiment();
		DataSet set = experiment.newChildDataSet("initialization");
		// popSize counts the distinct semantics in the detector's set, so programs with equal
		// semantics count once.
		set.put("popSize", l1ConvexHullDetector.size());
		set.put("L1geometric", isInL1ConvexHull);
		set.put("L2geometric", isInL2ConvexHull);
		set.put("newIndFitness", newIndFitness);
		
		statistics.ResumeTimers();
	}
	
	/**
	 * Returns a copy of tree in which the node identical to oldSubtree, compared by reference, is
	 * replaced by a deep copy of newSubtree. insertedNode points to that copy inside the new tree,
	 * or stays null when oldSubtree is not found. root is the new tree's root.
	 */
	public static ReplaceResult cloneReplacing(
			GPNode tree, GPNode newSubtree, GPNode oldSubtree)
	{
	    
	    ReplaceResult res = null;
	    // A match at the current node replaces it whole, so its children are not copied.
	    if (tree == oldSubtree)
	        {
	        res = new ReplaceResult();
	        res.insertedNode = newSubtree.cloneReplacing();
	        res.root = res.insertedNode;
	        return res;
	        }
	
	    // Any other node is copied without its children, and the children slots are then filled
	    // with recursively built copies.
	    GPNode newnode = tree.lightClone();
	    
	    for(int x=0;x<tree.children.length;x++)
	        {
	        ReplaceResult resTmp =
	            cloneReplacing(tree.children[x], newSubtree, oldSubtree);
	        // Keeps the result that carries insertedNode so it reaches the caller. Its root field
	        // is overwritten below with this level's node.
	        if (resTmp.insertedNode != null) res = resTmp;
	        newnode.children[x] = resTmp.root;
	        // Parent links and argument positions are reset so the copied children point at the
	        // new node rather than the originals.
	        newnode.children[x].parent = newnode;
	        newnode.children[x].argposition = (byte)x;
	        }
	    if (res == null)
	        res = new ReplaceResult();
	    res.root = newnode;
	    return res;
	}
}
