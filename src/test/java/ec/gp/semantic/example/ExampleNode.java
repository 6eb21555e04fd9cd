/*
 * A test node set whose nodes compute their semantics directly from their children's semantics on
 * the four fixed inputs in CASES, without using eval. Each getSemantics call rebuilds the
 * semantics of the whole subtree recursively, and every child must itself be an ExampleNode.
 */
package ec.gp.semantic.example;

import java.util.Arrays;

import ec.EvolutionState;
import ec.Problem;
import ec.gp.ADFStack;
import ec.gp.GPData;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.semantic.DoubleSemantics;
import ec.gp.semantic.func.SimpleNodeBase;

/**
 * The example's node set: each node computes its semantics, its outputs on the fitness cases.
 */
public abstract class ExampleNode extends SimpleNodeBase<DoubleSemantics> {

	public static final double[] CASES = {-1, 0, 1, 2};

	/**
	 * Links each child to this node along with its index. Leaves pass no children and so get an
	 * empty array.
	 */
	protected ExampleNode(GPNode... children) {
		this.children = children;
		for (int i = 0; i < children.length; ++i) {
			children[i].parent = this;
			children[i].argposition = (byte)i;
		}
	}

	protected double[] child(int index) {
		return (double[])((ExampleNode)children[index]).getSemantics().getValue();
	}

	/**
	 * Not used: the problem evaluates programs through their semantics.
	 */
	@Override
	public void eval(EvolutionState state, int thread, GPData input, ADFStack stack,
			GPIndividual individual, Problem problem) {
	}

	public static class X extends ExampleNode {
		@Override
		public DoubleSemantics getSemantics() {
			// CASES is cloned because it is shared and DoubleSemantics keeps the array it
			// receives.
			return new DoubleSemantics(CASES.clone());
		}

		@Override
		public String toString() {
			return "x";
		}
	}

	public static class Const extends ExampleNode {
		private final double value;

		public Const(double value) {
			this.value = value;
		}

		@Override
		public DoubleSemantics getSemantics() {
			double[] values = new double[CASES.length];
			// A constant has the same value on every case: Const(0.5) gives [0.5, 0.5, 0.5, 0.5].
			Arrays.fill(values, value);
			return new DoubleSemantics(values);
		}

		@Override
		public String toString() {
			return Double.toString(value);
		}
	}

	public static class Add extends ExampleNode {
		public Add(GPNode left, GPNode right) {
			super(left, right);
		}

		@Override
		public DoubleSemantics getSemantics() {
			double[] a = child(0), b = child(1), values = new double[a.length];
			// A componentwise sum: x + x*x gives [0, 0, 2, 6].
			for (int i = 0; i < a.length; ++i) values[i] = a[i] + b[i];
			return new DoubleSemantics(values);
		}

		@Override
		public String toString() {
			return "+";
		}
	}

	public static class Mul extends ExampleNode {
		public Mul(GPNode left, GPNode right) {
			super(left, right);
		}

		@Override
		public DoubleSemantics getSemantics() {
			double[] a = child(0), b = child(1), values = new double[a.length];
			// A componentwise product: x*x gives [1, 0, 1, 4].
			for (int i = 0; i < a.length; ++i) values[i] = a[i] * b[i];
			return new DoubleSemantics(values);
		}

		@Override
		public String toString() {
			return "*";
		}
	}
}
