package ec.gp.semantic;

/**
 * A program's semantics: its outputs on the fitness cases. Implementations compare by value.
 */
public interface ISemantics {

	/**
	 * @return True if this lies on the segment between a and b in the given norm.
	 */
	public boolean isBetween(ISemantics a, ISemantics b, int norm);

	/**
	 * @return True if no component is NaN or infinite.
	 */
	public boolean isWellDefined();

	public double distanceTo(ISemantics other, int norm);

	/**
	 * @return The L1 distance to the nearest point of the box spanned by a and b.
	 */
	public double distanceToManhattanSegment(ISemantics a, ISemantics b);

	public Object getValue();

	public Object getValue(int index);

	public int size();

	/**
	 * @return The componentwise minimum of this and other.
	 */
	public ISemantics min(ISemantics other);

	/**
	 * @return The componentwise maximum of this and other.
	 */
	public ISemantics max(ISemantics other);

	public boolean isAnyComponentSmallerThan(ISemantics other);

	public boolean isAnyComponentBiggerThan(ISemantics other);
}
