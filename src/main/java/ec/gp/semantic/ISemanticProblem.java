package ec.gp.semantic;

/**
 * A problem whose programs have semantics, with the semantics of the target.
 */
public interface ISemanticProblem<NodeType, SemanticsType extends ISemantics> {

	public SemanticsType getTargetSemantics();
}
