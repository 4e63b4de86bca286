/*
 * Runs a pivot-based similarity join between two CSV files of bit vectors, printing counters to
 * standard output and appending matches to a timestamped CSV. Each row's id column and bit-string
 * column become an OpenBitSet, and pivots are chosen from the index set. Every index vector is
 * assigned to its nearest pivot by Hamming distance. Each query vector is then range-searched
 * against the pivots and their member lists, pruned by pivot radius and the triangle inequality,
 * before its Jaccard similarity is tested against the threshold. The steps in main must keep their
 * order, because assignment needs the pivots and matching needs the per-pivot radii and member
 * distances.
 */
package pridaRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.lucene.util.OpenBitSet;

public class PridaRiaTupel {

	public static void main(String[] args) throws Exception {

		// Data statics
		String dataPath = args[0];
		String indexDataPath = dataPath + "_org.csv";
		String queryDataPath = dataPath + "_dup.csv";

		// First '1' marks the id column, the last '1' the bit column
		String fields = args[2];
		// Example: fields "1001" gives idField 0 and bitField 3; any further '1' moves bitField
		// again, so the last one wins, and with a single '1' bitField stays -1.
		int idField = -1, bitField = -1, f = 0;
		for (char c : fields.toCharArray()) {
			if (c == '1')
				if (idField < 0) {
					idField = f;
				} else {
					bitField = f;
				}
			f++;
		}

		// String.split treats this delimiter as a regular expression, so characters such as "|" or
		// "." must be escaped by the caller.
		String delimiter = args[3];

		// join parameters
		int numberOfPivots = Integer.parseInt(args[5]);
		double treshold = Double.parseDouble(args[6]);

		String pivotStrategy = args[4];

		// output values
		String outputPath = args[1];

		// Scales a query's cardinality into its search radius
		double tresholdFactor = (1.0 - treshold) / treshold;

		// The index time is measured from here, so it includes reading the index file and choosing
		// pivots.
		long startTime = System.currentTimeMillis();
		Timestamp timestamp = new Timestamp(startTime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		// The minute-resolution stamp becomes part of the output file name, so two runs started in
		// the same minute append to one file.
		String time = sdf.format(timestamp);

		// Print basic info
		System.out.println(time);
		System.out.println(indexDataPath);
		System.out.println(queryDataPath);
		System.out.println(treshold);
		System.out.println(pivotStrategy);
		System.out.println(numberOfPivots);

		// Step 1: Read the data set
		Set<Tuple2<String, OpenBitSet>> indexData = readData(indexDataPath, idField, bitField, delimiter);

		// Step 2: Choose pivots
		Set<Tuple2<String, OpenBitSet>> pivots = findPivots(indexData, pivotStrategy, numberOfPivots);

		// Step 3: Assign objects to pivots
		Map<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>> pivotsWithIndex = assignPivots(
				indexData, pivots);

		// Step 4: Conclude index setup time
		long stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;
		System.out.println("-indexTime: " + elapsedTime + " ms");

		// Step 5: Read the query data
		Set<Tuple2<String, OpenBitSet>> queryData = readData(queryDataPath, idField, bitField, delimiter);

		// Step 6: Range Queries
		Set<Tuple3<String, String, Double>> matches = match(pivotsWithIndex, queryData, treshold, tresholdFactor);

		// Step 7: Write result to file system
		writeMatches(outputPath, time, matches);

		// Conclude runtime
		stopTime = System.currentTimeMillis();
		elapsedTime = stopTime - startTime;
		System.out.println("-time: " + elapsedTime + " ms");
	}

	// Reads binary columns from CSV and returns them as a set of Bitsets-
	// OpenBitSets
	public static Set<Tuple2<String, OpenBitSet>> readData(String dataPath, int idField, int bitField, String delimiter)
			throws IOException {

		// Rows with the same id and the same set bits collapse to one entry, because tuple
		// equality compares both fields.
		Set<Tuple2<String, OpenBitSet>> data = new HashSet<Tuple2<String, OpenBitSet>>();

		BufferedReader br = new BufferedReader(new FileReader(dataPath));
		String line;
		while ((line = br.readLine()) != null) {
			String[] fields = line.split(delimiter);
			String id = fields[idField];
			String bit = fields[bitField];

			char[] bits = bit.toCharArray();
			// Bit positions follow character positions in the column, so "0110" sets bits 1 and 2.
			OpenBitSet value = new OpenBitSet(bits.length);

			int bitPos = 0;
			for (char c : bits) {
				if (c == '1') {
					value.fastSet(bitPos);
				}
				bitPos++;
			}

			data.add(new Tuple2<String, OpenBitSet>(id, value));
		}
		br.close();

		return data;
	}

	// Find set of pivots
	public static Set<Tuple2<String, OpenBitSet>> findPivots(Set<Tuple2<String, OpenBitSet>> indexData,
			String pivotStrategy, int numberOfPivots) {
		// Any strategy string other than "fft" or "ms" falls through to taking pivots in set
		// iteration order.
		if (pivotStrategy.equals("fft")) {
			return findPivotsFFT(indexData, numberOfPivots);
		} else if (pivotStrategy.equals("ms")) {
			return findPivotsMaxSep(indexData, numberOfPivots);
		} else {
			return findPivotsRandom(indexData, numberOfPivots);
		}
	}

	// Assign objects to pivots
	public static Map<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>> assignPivots(
			Set<Tuple2<String, OpenBitSet>> indexData, Set<Tuple2<String, OpenBitSet>> pivots) {

		// Sum of the final radius of every pivot, kept up to date as radii grow during assignment.
		long pivotRadiiSumCount = 0;

		Map<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>> pivotsWithIndex = new HashMap<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>>();

		for (Tuple2<String, OpenBitSet> p : pivots) {
			Set<Tuple3<String, OpenBitSet, Long>> assignedIndex = new HashSet<Tuple3<String, OpenBitSet, Long>>();
			// Each pivot starts with radius 0 and an empty member set; entries are keyed by pivot
			// id, so two pivots sharing an id share one entry.
			pivotsWithIndex.put(p.f0, new Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>(
					p.f1, 0L, assignedIndex));
		}

		for (Tuple2<String, OpenBitSet> indexEntry : indexData) {

			long minDistance = Long.MAX_VALUE;
			String assignedPivot = null;

			for (Entry<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>> p : pivotsWithIndex
					.entrySet()) {

				long distance = distance(indexEntry.f1, p.getValue().f0);

				// The strict comparison keeps the first pivot met in map iteration order when
				// distances tie; a pivot's own index entry lands at distance 0.
				if (distance < minDistance) {
					assignedPivot = p.getKey();
					minDistance = distance;
				}
			}

			Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>> pivotParam = pivotsWithIndex
					.get(assignedPivot);
			// The member's distance to its pivot is stored here so the triangle-inequality filter
			// in match can use it without recomputing.
			pivotParam.f2.add(new Tuple3<String, OpenBitSet, Long>(indexEntry.f0, indexEntry.f1, minDistance));

			// A pivot's radius is the largest member distance; the running sum swaps the old
			// radius for the new one rather than adding both.
			if (minDistance > pivotParam.f1) {
				pivotRadiiSumCount -= pivotParam.f1;
				pivotParam.f1 = minDistance;
				pivotRadiiSumCount += minDistance;
			}

			pivotsWithIndex.put(assignedPivot, pivotParam);
		}

		System.out.println("-pivotRadiiSum: " + pivotRadiiSumCount);

		return pivotsWithIndex;
	}

	// Range Queries routine
	public static Set<Tuple3<String, String, Double>> match(
			Map<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>> pivotsWithIndex,
			Set<Tuple2<String, OpenBitSet>> queryData, double treshold, double tresholdFactor) {
		long truematchCount = 0;
		long matchCount = 0;
		long copiesQueriesCount = 0;
		long matchingCompTECount = 0;
		long matchingCompCount = 0;
		long matchingCompSimCount = 0;

		Set<Tuple3<String, String, Double>> matches = new HashSet<Tuple3<String, String, Double>>();

		for (Tuple2<String, OpenBitSet> q : queryData) {

			// Calculate reference values depending on pre-defined treshold
			long queryRadius = (long) Math.ceil(tresholdFactor * q.f1.cardinality());
			for (Entry<String, Tuple3<OpenBitSet, Long, Set<Tuple3<String, OpenBitSet, Long>>>> p : pivotsWithIndex
					.entrySet()) {

				long queryDistance = distance(q.f1, p.getValue().f0);

				// Pivot range filter: query ball must overlap pivot ball
				if (queryDistance <= p.getValue().f1 + queryRadius) {
					copiesQueriesCount++;
					for (Tuple3<String, OpenBitSet, Long> i : p.getValue().f2) {
						matchingCompTECount++;

						// Triangle Inequality Filter
						if (queryDistance - i.f2 <= queryRadius) {
							long distance = distance(q.f1, i.f1);
							matchingCompCount++;

							// The radius is only a necessary bound, so survivors still need the
							// exact Jaccard test below.
							if (distance <= queryRadius) {
								// Two empty vectors give 0/0, which is NaN; the threshold
								// comparison is then false, so they never match.
								double similarity = similarity(i.f1, q.f1);
								matchingCompSimCount++;

								if (treshold <= similarity) {
									matches.add(new Tuple3<String, String, Double>(i.f0, q.f0, similarity));
									matchCount++;
									// Equal ids in both files are counted as true matches,
									// separately from all matches above the threshold.
									if (i.f0.equals(q.f0)) {
										truematchCount++;
									}
								}
							}
						}
					}
				}
			}
		}

		System.out.println("-copiesQueries: " + copiesQueriesCount);
		System.out.println("-matchingCompTE: " + matchingCompTECount);
		System.out.println("-matchingComp: " + matchingCompCount);
		System.out.println("-matchingCompSim: " + matchingCompSimCount);
		System.out.println("-truematches: " + truematchCount);
		System.out.println("-matches: " + matchCount);

		return matches;
	}

	// Writes Matches to file system
	public static void writeMatches(String outputPath, String time,
			Set<Tuple3<String, String, Double>> matches) throws IOException {

		// The second argument opens the file in append mode, so existing content is kept.
		FileWriter fw = new FileWriter(outputPath + "_" + time + "_matches.csv", true);
		BufferedWriter bw = new BufferedWriter(fw);
		PrintWriter pw = new PrintWriter(bw);

		for (Tuple3<String, String, Double> m : matches) {

			pw.println(m.f0 + "," + m.f1 + "," + m.f2);
		}

		pw.close();
		bw.close();
		fw.close();
	}

	///////////////////////////////////// Pivot Selection Routines
	///////////////////////////////////// /////////////////////////////////////

	private static Set<Tuple2<String, OpenBitSet>> findPivotsFFT(Set<Tuple2<String, OpenBitSet>> indexData,
			int numberOfPivots) {

		long pivotCompCount = 0;

		Set<Tuple2<String, OpenBitSet>> pivots = new HashSet<Tuple2<String, OpenBitSet>>();
		Iterator<Tuple2<String, OpenBitSet>> itr = indexData.iterator();

		Map<Tuple2<String, OpenBitSet>, Long> data = new HashMap<Tuple2<String, OpenBitSet>, Long>();
		Tuple2<String, OpenBitSet> nextPivot = new Tuple2<String, OpenBitSet>("0", new OpenBitSet(1));
		Tuple2<String, OpenBitSet> next = null;

		while (itr.hasNext()) {
			next = itr.next();
			// At i=0 the raw distance to the seed is used and nothing is stored, so from i=1 each
			// value is the minimum of 1000 and the distances to the pivots chosen so far.
			data.put(next, 1000L);
		}
		// The seed is the last element in iteration order; it only steers the first pick and is
		// not itself added as a pivot.
		Tuple2<String, OpenBitSet> lastPivot = next;

		for (int i = 0; i < numberOfPivots; i++) {
			long maxDistance = 0;
			for (Map.Entry<Tuple2<String, OpenBitSet>, Long> d : data.entrySet()) {
				long minDistance;
				long distance = distance(d.getKey().f1, lastPivot.f1);
				pivotCompCount++;
				if (i > 0) {
					minDistance = d.getValue();
					if (distance < minDistance) {
						data.put(d.getKey(), distance);
						minDistance = distance;
					}
				} else {
					minDistance = distance;
				}
				// The entry whose nearest chosen pivot is farthest away becomes the next pivot.
				if (maxDistance < minDistance) {
					nextPivot = d.getKey();
					maxDistance = minDistance;
				}
			}
			// Removing the pick keeps it out of later rounds and out of later distance
			// computations.
			data.remove(nextPivot);
			pivots.add(nextPivot);
			lastPivot = nextPivot;
		}

		System.out.println("-pivotComp: " + pivotCompCount);
		return pivots;
	}

	private static Set<Tuple2<String, OpenBitSet>> findPivotsMaxSep(Set<Tuple2<String, OpenBitSet>> indexData,
			int numberOfPivots) {

		long pivotCompCount = 0;

		Set<Tuple2<String, OpenBitSet>> pivots = new HashSet<Tuple2<String, OpenBitSet>>();
		Iterator<Tuple2<String, OpenBitSet>> itr = indexData.iterator();

		Map<Tuple2<String, OpenBitSet>, Long> data = new HashMap<Tuple2<String, OpenBitSet>, Long>();
		Tuple2<String, OpenBitSet> nextPivot = new Tuple2<String, OpenBitSet>("0", new OpenBitSet(1));
		Tuple2<String, OpenBitSet> next = null;

		while (itr.hasNext()) {
			next = itr.next();
			// Every entry starts with a score of 0. Distances to the seed are not stored at i=0,
			// so from i=1 each score is the sum of distances to the pivots chosen so far.
			data.put(next, 0L);
		}
		Tuple2<String, OpenBitSet> lastPivot = next;

		for (int i = 0; i < numberOfPivots; i++) {
			long maxDistance = 0;
			for (Map.Entry<Tuple2<String, OpenBitSet>, Long> d : data.entrySet()) {
				long distance = d.getValue() + distance(d.getKey().f1, lastPivot.f1);
				pivotCompCount++;
				if (i > 0) {
					data.put(d.getKey(), distance);
				}
				// The entry with the largest summed distance to the chosen pivots becomes the next
				// pivot.
				if (maxDistance < distance) {
					nextPivot = d.getKey();
					maxDistance = distance;
				}
			}
			data.remove(nextPivot);
			pivots.add(nextPivot);
			lastPivot = nextPivot;
		}

		System.out.println("-pivotComp: " + pivotCompCount);

		return pivots;
	}

	private static Set<Tuple2<String, OpenBitSet>> findPivotsRandom(Set<Tuple2<String, OpenBitSet>> indexData,
			int numberOfPivots) {

		long pivotCompCount = 0;

		Set<Tuple2<String, OpenBitSet>> pivots = new HashSet<Tuple2<String, OpenBitSet>>();
		Iterator<Tuple2<String, OpenBitSet>> itr = indexData.iterator();

		// The first numberOfPivots entries in HashSet order are taken, or fewer if the set is
		// smaller; no distances are computed, so the printed count stays 0.
		for (int i = 0; i < numberOfPivots; i++) {
			if (itr.hasNext()) {
				Tuple2<String, OpenBitSet> nextPivot = itr.next();
				pivots.add(nextPivot);
			}
		}

		System.out.println("-pivotComp: " + pivotCompCount);

		return pivots;
	}

	///////////////////////////////////// HELPERS
	///////////////////////////////////// /////////////////////////////////////

	public static long distance(OpenBitSet x, OpenBitSet y) {
		// Hamming distance is the number of set bits in the XOR of the two vectors.
		return OpenBitSet.xorCount(x, y);
	}

	public static double similarity(OpenBitSet x, OpenBitSet y) {
		// Both results start as clones, so neither input vector is changed. Example: 1100 and 1010
		// share one bit out of three in their union, giving 0.333.
		OpenBitSet and = x.clone();
		OpenBitSet or = x.clone();
		and.and(y);
		or.or(y);
		return (double) and.cardinality() / or.cardinality();
	}

}
