/*
 * Pairs one mutation data-set row with running distance sums and squared sums, used for the mean
 * and deviation.
 */
package ec.gp.semantic.geometry;

import solvara.DataSet;

class MutationContainer {
	MutationContainer(DataSet set) {
		this.set = set;
	}
	
	final DataSet set;
	double sumDistanceToParentL1;
	double sumDistanceToParentL2;
	double sumSqDistanceToParentL1;
	double sumSqDistanceToParentL2;
}
