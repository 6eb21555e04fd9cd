/*
 * Holds a program's outputs as a double array and implements ISemantics on it: Minkowski distances
 * of any integer norm, the L1 distance to the box two points span, a betweenness test built from
 * those distances, and componentwise min, max and comparisons. Each method that takes another
 * ISemantics casts its value to double[] and walks this array's length, so the other array must be
 * at least as long.
 */
package ec.gp.semantic;

import java.util.Arrays;
import java.util.function.DoubleBinaryOperator;

/**
 * Semantics over double[]. Norm 1 is Manhattan, norm 2 Euclidean.
 */
public class DoubleSemantics implements ISemantics {

	/**
	 * Relative tolerance of isBetween.
	 */
	private static final double TOLERANCE = 1e-9;

	private final double[] values;

	public DoubleSemantics(double... values) {
		// Keeps the given array itself, so later writes to that array change this value, equals
		// and hashCode.
		this.values = values;
	}

	private static double[] of(ISemantics semantics) {
		return (double[])semantics.getValue();
	}

	@Override
	public boolean isBetween(ISemantics a, ISemantics b, int norm) {
		final double ab = a.distanceTo(b, norm);
		// Betweenness is equality in the triangle inequality, with slack relative to the distance
		// ab but never below 1e-9: for a=[0,0], b=[2,0] and this=[1,0] in norm 2, 1 + 1 - 2 = 0,
		// so it is between.
		return distanceTo(a, norm) + distanceTo(b, norm) - ab <= TOLERANCE * Math.max(1.0d, ab);
	}

	@Override
	public boolean isWellDefined() {
		for (double v : values) {
			if (Double.isNaN(v) || Double.isInfinite(v)) return false;
		}
		return true;
	}

	@Override
	public double distanceTo(ISemantics other, int norm) {
		final double[] o = of(other);
		double sum = 0.0d;
		for (int i = 0; i < values.length; ++i) {
			sum += Math.pow(Math.abs(values[i] - o[i]), norm);
		}
		// The norm-th root of the summed norm-th powers; in norm 1, [0,4] to [2,1] gives 2 + 3 =
		// 5.
		return Math.pow(sum, 1.0d / norm);
	}

	@Override
	public double distanceToManhattanSegment(ISemantics a, ISemantics b) {
		final double[] av = of(a);
		final double[] bv = of(b);
		double sum = 0.0d;
		for (int i = 0; i < values.length; ++i) {
			final double low = Math.min(av[i], bv[i]);
			final double high = Math.max(av[i], bv[i]);
			// Each component adds how far it lies outside [low, high], zero inside: a=[0,4],
			// b=[2,1] and this=[3,2] add 1 + 0 = 1.
			sum += Math.max(0.0d, Math.max(low - values[i], values[i] - high));
		}
		return sum;
	}

	@Override
	public Object getValue() {
		return values;
	}

	@Override
	public Object getValue(int index) {
		return values[index];
	}

	@Override
	public int size() {
		return values.length;
	}

	private ISemantics combine(ISemantics other, DoubleBinaryOperator operator) {
		final double[] o = of(other);
		final double[] result = new double[values.length];
		for (int i = 0; i < values.length; ++i) {
			result[i] = operator.applyAsDouble(values[i], o[i]);
		}
		return new DoubleSemantics(result);
	}

	@Override
	public ISemantics min(ISemantics other) {
		return combine(other, Math::min);
	}

	@Override
	public ISemantics max(ISemantics other) {
		return combine(other, Math::max);
	}

	@Override
	public boolean isAnyComponentSmallerThan(ISemantics other) {
		final double[] o = of(other);
		for (int i = 0; i < values.length; ++i) {
			if (values[i] < o[i]) return true;
		}
		return false;
	}

	@Override
	public boolean isAnyComponentBiggerThan(ISemantics other) {
		final double[] o = of(other);
		for (int i = 0; i < values.length; ++i) {
			if (values[i] > o[i]) return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		// Arrays.equals compares doubles by bit pattern, so NaN equals NaN but 0.0 differs from
		// -0.0.
		return other instanceof DoubleSemantics && Arrays.equals(values, ((DoubleSemantics)other).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}
}
