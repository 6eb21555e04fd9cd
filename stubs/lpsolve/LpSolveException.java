/*
 * Stand-in for lp_solve's Java wrapper (its native library is not served here): the exception
 * that LpSolve's calls declare. The LP itself is handed to commons-math3, see LpSolve.
 */
package lpsolve;

public class LpSolveException extends Exception {

	public LpSolveException(String message) {
		super(message);
	}
}
