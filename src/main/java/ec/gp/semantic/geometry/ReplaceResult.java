package ec.gp.semantic.geometry;

import ec.gp.GPNode;

/**
 * The copy made by GeometricHelpers.cloneReplacing and the clone inserted into it.
 */
public class ReplaceResult {
	public GPNode root;
	public GPNode insertedNode;
}
