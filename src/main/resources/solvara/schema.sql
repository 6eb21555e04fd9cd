CREATE TABLE IF NOT EXISTS experiments (
  id INTEGER PRIMARY KEY, parent INTEGER, in_method TEXT, in_problem TEXT);
CREATE TABLE IF NOT EXISTS generations (
  id INTEGER PRIMARY KEY, parent INTEGER, generation INTEGER, totalTime REAL, totalEvaluations INTEGER,
  bestFitness REAL, nodeCountAvg REAL, nodeInMemoryAvg REAL, bestNodeCount REAL, testSetFitness REAL,
  semanticallyUniqueIndividuals REAL, geometricSelectionL1 INTEGER, geometricSelectionL2 INTEGER,
  effectiveSelection INTEGER, totalSelections INTEGER);
CREATE TABLE IF NOT EXISTS crossover (
  id INTEGER PRIMARY KEY, parent INTEGER, depth INTEGER, fitnessChange INTEGER, count INTEGER,
  measureDepth INTEGER, geometricManhattan INTEGER, geometricL2 INTEGER,
  offspringEquivalentToParent INTEGER, sumDistanceToGeometricL1 REAL);
CREATE TABLE IF NOT EXISTS mutation (
  id INTEGER PRIMARY KEY, parent INTEGER, depth INTEGER, fitnessChange INTEGER, count INTEGER,
  measureDepth INTEGER, avgDistanceToParentL1 REAL, avgDistanceToParentL2 REAL,
  stddevDistanceToParentL1 REAL, stddevDistanceToParentL2 REAL, sumSqDistanceToParentL1 REAL,
  sumSqDistanceToParentL2 REAL, neutral INTEGER);
CREATE TABLE IF NOT EXISTS initialization (
  id INTEGER PRIMARY KEY, parent INTEGER, popSize INTEGER, L1geometric INTEGER, L2geometric INTEGER,
  newIndFitness REAL);
