package ec.gp.semantic.func;

import ec.gp.GPNode;
import ec.gp.semantic.ISemantics;

/**
 * A GP node that can tell the semantics of the subtree it roots.
 */
public abstract class SimpleNodeBase<SemanticsType extends ISemantics> extends GPNode {

	public abstract SemanticsType getSemantics();
}
