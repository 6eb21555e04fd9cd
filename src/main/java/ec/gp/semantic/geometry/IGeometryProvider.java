/*
 * Declares two operations, each building a GPNode from two parent nodes and a root, given the
 * evolution state.
 */
package ec.gp.semantic.geometry;

import ec.EvolutionState;
import ec.gp.GPNode;

public interface IGeometryProvider {

	public GPNode combine(EvolutionState state, GPNode parent1, GPNode parent2, GPNode root);
	
	public GPNode differencingCombine(EvolutionState state, GPNode parent1, GPNode parent2, GPNode root);
}
