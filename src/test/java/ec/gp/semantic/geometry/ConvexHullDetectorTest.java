/*
 * Checks the L1 and L2 convex hull detectors on two-dimensional points.
 */
package ec.gp.semantic.geometry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ec.gp.semantic.DoubleSemantics;

class ConvexHullDetectorTest {

	@Test
	void l1UsesTheInclusiveBoundingBoxOfAtLeastTwoPoints() {
		L1ConvexHullDetector detector = new L1ConvexHullDetector();
		detector.addSupportPoint(new DoubleSemantics(0, 4));
		// With only one support point, even that same point is reported as outside.
		assertFalse(detector.isInConvexHull(new DoubleSemantics(0, 4)));
		detector.addSupportPoint(new DoubleSemantics(2, 0));
		// The box of (0,4) and (2,0) is inclusive, so its corner (2,4) counts as inside.
		assertTrue(detector.isInConvexHull(new DoubleSemantics(2, 4)));
		assertTrue(detector.isInConvexHull(new DoubleSemantics(1, 1)));
		assertFalse(detector.isInConvexHull(new DoubleSemantics(3, 1)));
		assertFalse(detector.isInConvexHull(new DoubleSemantics(1, -1)));
	}

	@Test
	void l2SolvesTheLpInsideTheBoundingBox() {
		L2ConvexHullDetector detector = new L2ConvexHullDetector();
		detector.addSupportPoint(new DoubleSemantics(0, 0));
		detector.addSupportPoint(new DoubleSemantics(4, 0));
		detector.addSupportPoint(new DoubleSemantics(0, 4));
		assertTrue(detector.isInConvexHull(new DoubleSemantics(1, 1)));
		// (3,3) lies inside the bounding box [0,4] x [0,4] but beyond the edge x + y = 4, so only
		// the hull test rejects it.
		assertFalse(detector.isInConvexHull(new DoubleSemantics(3, 3)));
		assertFalse(detector.isInConvexHull(new DoubleSemantics(5, 1)));
	}
}
