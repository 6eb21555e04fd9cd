/*
 * Approximates hull membership with an axis-aligned bounding box. Distinct semantics are stored in
 * a set, and the component-wise minimum and maximum are updated on each added point. A point is
 * inside when no component is below the minimum or above the maximum. No point is inside while
 * fewer than two distinct points exist.
 */
package ec.gp.semantic.geometry;

import ec.gp.semantic.ISemantics;

import java.util.HashSet;

public class L1ConvexHullDetector implements IConvexHullDetector {
	
	protected final HashSet<ISemantics> existingSemantics = new HashSet<ISemantics>(1024);
	
	/**
	 * Both stay null until the first point is added, which isEmpty relies on.
	 */
	protected ISemantics minSemantics = null;
	protected ISemantics maxSemantics = null;
	
	@Override
	public boolean isEmpty() {
		return minSemantics == null;
	}
	
	@Override
	public void clear() {
		minSemantics = null;
		maxSemantics = null;
		existingSemantics.clear();
	}
	
	@Override
	public int size() {
		return existingSemantics.size();
	}
	
	@Override
	public void addSupportPoint(ISemantics semantics) {
		assert semantics != null;
		
		existingSemantics.add(semantics);
		
		if (minSemantics == null) {
			minSemantics = semantics;
			maxSemantics = semantics;
		} else {
			minSemantics = minSemantics.min(semantics);
			maxSemantics = maxSemantics.max(semantics);
		}
	}
	
	@Override
	public boolean isInConvexHull(ISemantics semantics) {
		assert semantics != null;
		
		if (existingSemantics.size() <= 1) return false;
		
		return !(semantics.isAnyComponentSmallerThan(minSemantics)
				|| semantics.isAnyComponentBiggerThan(maxSemantics));
	}
}
