/*
 * Stand-in for lp_solve's Java wrapper (its native library is not served here), with only the
 * calls that L2ConvexHullDetector makes. It hands the LP to commons-math3's SimplexSolver.
 */
package lpsolve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;

public class LpSolve {

	/** Constraint type of an equality row. */
	public static final int EQ = 3;

	private final int columns;
	private final List<LinearConstraint> rows = new ArrayList<LinearConstraint>();
	private final double[] lower;
	private final double[] upper;
	private double infinite = 1e30;
	private double[] solution;

	private LpSolve(int columns) {
		this.columns = columns;
		lower = new double[columns];
		upper = new double[columns];
		Arrays.fill(upper, Double.POSITIVE_INFINITY);
	}

	/** Rows are added with addConstraint, so the initial row count is not kept. */
	public static LpSolve makeLp(int rows, int columns) throws LpSolveException {
		return new LpSolve(columns);
	}

	public void setInfinite(double infinite) {
		this.infinite = infinite;
	}

	/** row[0] is unused, as columns are 1-based. */
	public void addConstraint(double[] row, int type, double rhs) throws LpSolveException {
		if (type != EQ) throw new LpSolveException("Only EQ rows are supported");
		rows.add(new LinearConstraint(Arrays.copyOfRange(row, 1, columns + 1), Relationship.EQ, rhs));
	}

	public void setBounds(int column, double lower, double upper) throws LpSolveException {
		this.lower[column - 1] = lower;
		this.upper[column - 1] = upper;
	}

	public void setAntiDegen(int antiDegen) {
	}

	public void setPresolve(int mode, int maxLoop) {
	}

	public void setTimeout(long seconds) {
	}

	public void setVerbose(int verbose) {
	}

	/** @return 0 when a solution is found, 2 when the model is infeasible, 3 when unbounded */
	public int solve() throws LpSolveException {
		List<LinearConstraint> constraints = new ArrayList<LinearConstraint>(rows);
		for (int c = 0; c < columns; ++c) {
			double[] unit = new double[columns];
			unit[c] = 1.0d;
			if (lower[c] > -infinite) constraints.add(new LinearConstraint(unit, Relationship.GEQ, lower[c]));
			if (upper[c] < infinite) constraints.add(new LinearConstraint(unit, Relationship.LEQ, upper[c]));
		}
		try {
			PointValuePair optimum = new SimplexSolver().optimize(
					new LinearObjectiveFunction(new double[columns], 0.0d),
					new LinearConstraintSet(constraints),
					new NonNegativeConstraint(false));
			solution = optimum.getPoint();
			return 0;
		} catch (NoFeasibleSolutionException e) {
			return 2;
		} catch (UnboundedSolutionException e) {
			return 3;
		}
	}

	public double[] getPtrVariables() throws LpSolveException {
		return solution;
	}

	public void deleteLp() {
	}
}
