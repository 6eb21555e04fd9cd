package ec.gp.semantic.geometry;

import ec.gp.semantic.ISemantics;

/**
 * Accumulates support points and tests whether a semantics lies in their convex hull.
 */
public interface IConvexHullDetector {
 
	public boolean isEmpty();
	
	public void clear();
	
	public int size();
	
	/**
	 * Adds the specified semantics to the support points
	 * defining the convex hull.
	 * 
	 * @param semantics The semantics to add
	 */
	public void addSupportPoint(ISemantics semantics);
	
	/**
	 * @param semantics The semantics to test
	 * @return True if the point is inside the hull, false otherwise.
	 */
	public boolean isInConvexHull(ISemantics semantics);	
}
