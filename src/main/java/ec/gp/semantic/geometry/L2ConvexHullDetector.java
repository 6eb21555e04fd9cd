/*
 * Tests whether a semantics is a convex combination of the stored points by solving a linear
 * feasibility problem with lp_solve. The inherited bounding-box test first rejects points outside
 * the box. Each stored point becomes a weight variable in [0,1]. One equality per component
 * matches the weighted sum to the tested point, and one more fixes the sum of the weights at 1.
 * Counts of feasible and infeasible outcomes persist across calls.
 */
package ec.gp.semantic.geometry;

import ec.gp.semantic.ISemantics;

import lpsolve.LpSolve;
import lpsolve.LpSolveException;

public class L2ConvexHullDetector extends L1ConvexHullDetector {

	private int feasible = 0;
	private int infeasible = 0;
	
	@Override
	public boolean isInConvexHull(ISemantics semantics) {
		assert semantics != null;
		
		if (existingSemantics.size() <= 1) return false;
		
		if (!super.isInConvexHull(semantics)) {
			infeasible++;
			return false;
		}
		
		LpSolve solver = null;
		try {
			solver = LpSolve.makeLp(0, existingSemantics.size());
			double infinite = 1e15;
			solver.setInfinite(infinite);
			
			// Column 0 stays zero because lp_solve ignores element 0 of a row. Stored points fill
			// columns 1 to n, and the last row holds the sum-to-one coefficients. Example: points
			// (0,0) and (2,2) with target (1,1) are satisfied by weights 0.5 and 0.5.
			double[][] constraints = new double[semantics.size() + 1][existingSemantics.size() + 1];
			
			double v = 0.0d;
			double[] sData = null;
			int col = 1;
			for (ISemantics sem : existingSemantics) {
				sData = (double[])sem.getValue();
				for (int r = 0; r < sData.length; ++r) {
					v = sData[r];
					// Values are clamped to the solver's infinity and NaN becomes 0, so every
					// coefficient is finite.
					if (v > infinite) {
						v = infinite;
					} else if (v < -infinite) {
						v = -infinite;
					} else if (Double.isNaN(v)) {
						v = 0.0d;
					}
					constraints[r][col] = v;
				}
				constraints[sData.length][col++] = 1.0d;
			}
			
			
			for (int r = 0; r < constraints.length-1; ++r) {
				v = (Double)semantics.getValue(r);
				if (v > infinite) {
					v = infinite;
				} else if (v < -infinite) {
					v = -infinite;
				} else if (Double.isNaN(v)) {
					v = 0.0d;
				}
				solver.addConstraint(constraints[r], LpSolve.EQ, v);
			}
			solver.addConstraint(constraints[constraints.length-1], LpSolve.EQ, 1.0d);
			
			for (int c = 1; c <= existingSemantics.size(); ++c) {
				solver.setBounds(c, 0d, 1d);
			}
			
			// set LP_solve options
			solver.setAntiDegen(24);
			solver.setPresolve(270373, 1000);
			solver.setTimeout(3);
			
			solver.setVerbose(2);
			
			int result = solver.solve();
			// status codes treated as a found solution, as infeasible, or (default) as failure
			switch (result) {
				case 0:
				case 1:
				case 9:
				case 12:
					break;
				case 2:
				case 5:
				case 13:
					infeasible++;
					return false;
				default:
					return false;
			}
			
			double[] solution = solver.getPtrVariables();
			double sum = 0.0d;
			for (int i = 0; i < solution.length; ++i) {
				sum += solution[i];
			}
			assert Math.abs(sum-1.0d) < 1e-6 : String.format("Sum=%f", sum);
			
			feasible++;
			System.out.println(String.format("Feasible: %d (%.2f), Total: %d",
					feasible, feasible / (double)(feasible+infeasible), feasible+infeasible));
			
			return true;
		}
		catch (LpSolveException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// The native model is freed on every exit path, including the returns inside the
			// switch and caught exceptions.
			if (solver != null) solver.deleteLp();
		}
	}
}
