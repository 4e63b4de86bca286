/*
 * Matches query bit sets against index bit sets by similarity, using pivots to skip most
 * comparisons. Index records are read from CSV, a chosen strategy picks pivots, and assignPivots
 * gives each record to its nearest pivot by distance, growing that pivot's radius and storing the
 * record's distance to it. match then uses those radii and stored distances with the triangle
 * inequality to rule out whole pivot regions and single records before computing exact distance
 * and similarity. Pairs whose similarity reaches the threshold are kept, and main times each stage
 * and writes the kept pairs to a CSV file.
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
import java.util.ArrayList;
import java.util.List;

import pridaRia.data.Match;
import pridaRia.data.Pivot;
import pridaRia.data.Record;
import pridaRia.distance.DistanceFunction;
import pridaRia.distance.HammingDistance;
import pridaRia.distance.JaccardSimilarity;
import pridaRia.distance.SimilarityFunction;
import pridaRia.pivots.FFTFinder;
import pridaRia.pivots.MaxSepFinder;
import pridaRia.pivots.PivotFinder;
import pridaRia.pivots.RandomFinder;

import org.apache.lucene.util.OpenBitSet;

public class PridaRia {
	/**
	 * Shared by assignPivots and match, so pivot radii, stored record distances and query bounds
	 * all use the same metric.
	 */
	private static DistanceFunction distanceFunction = new HammingDistance();
	private static SimilarityFunction similarityFunction = new JaccardSimilarity();
	
	public static void main(String[] args) throws Exception {
		final String dataPath = args[0];
		final String indexDataPath = dataPath+"_org.csv";
		final String queryDataPath = dataPath+"_dup.csv";
		
		// First '1' marks the id column, the last '1' marks the bit column
		final String fields = args[2];
		// With mask "0101" the id is column 1 and the bits are column 3; with more than two '1's
		// the last one becomes the bit column.
		int idField = -1;
		int bitField = -1;
		int i = 0;
		for(char ch : fields.toCharArray()) {
			if(ch == '1') {
				if(idField < 0) idField = i;
				else bitField = i;
			}
			i++;
		}
		// Passed to String.split, so it is read as a regular expression.
		final String delimiter = args[3];
		int numberOfPivots = Integer.parseInt(args[5]);
		double treshold = Double.parseDouble(args[6]);
		
		String pivotStrategy = args[4];
		PivotFinder pivotfinder;
		// "fft" and "ms" select finders that use the distance function; any other value falls back
		// to random pivots.
		if(pivotStrategy.equals("fft")) pivotfinder = new FFTFinder(distanceFunction);
		else if(pivotStrategy.equals("ms")) pivotfinder = new MaxSepFinder(distanceFunction);
		else pivotfinder = new RandomFinder();
		
		
		final String outputPath = args[1];
		
		// For Hamming distance and Jaccard similarity: if J(q,x) is at least t, then the shared
		// bits are at least t times the union and at most |q|, so the differing bits, union minus
		// shared, are at most (1-t)/t times |q|. With t = 0.8 the factor is 0.25.
		double tresholdFactor = (1-treshold)/treshold;
		
		// Each stage prints the time since the previous checkpoint, and the total is measured from
		// here.
		long time1 = System.currentTimeMillis();
		final Timestamp timestamp = new Timestamp(time1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		String time = sdf.format(timestamp);
		System.out.println(time);
		System.out.println(indexDataPath);
		System.out.println(queryDataPath);
		System.out.println(treshold);
		System.out.println(pivotStrategy);
		System.out.println(numberOfPivots);
		
		// ----------------- Reading Index Data and finding Pivots --------------
		List<Record> indexData = readData(indexDataPath, idField, bitField, delimiter);
		
		long time2 = System.currentTimeMillis();
		long elapsedTime12 = time2 - time1;
		System.out.println("-reading index: " + elapsedTime12 + " ms");
		List<Pivot> pivots = pivotfinder.findPivots(indexData, numberOfPivots);
		
		long time3 = System.currentTimeMillis();
		long elapsedTime23 = time3 - time2;
		System.out.println("-finding: " + elapsedTime23 + " ms");
		// This has to run before match, which reads the radii and the stored distances that it
		// sets.
		List<Pivot> pivotsWithIndex = assignPivots(indexData, pivots);
		
		long time4 = System.currentTimeMillis();
		long elapsedTime34 = time4 - time3;
		System.out.println("-assigning: " + elapsedTime34 + " ms");
		
		// ----------------- Reading Query Data and start Matching --------------
		List<Record> queryData = readData(queryDataPath, idField, bitField, delimiter);
		
		long time5 = System.currentTimeMillis();
		long elapsedTime45 = time5 - time4;
		System.out.println("-reading query: " + elapsedTime45 + " ms");
		List<Match> matches = match(pivotsWithIndex, queryData, treshold, tresholdFactor);
		
		long time6 = System.currentTimeMillis();
		long elapsedTime56 = time6 - time5;
		System.out.println("-matching: " + elapsedTime56 + " ms");
		
		// ----------------------------------------------------------------------
		writeMatches(outputPath, time, matches);
		
		long time7 = System.currentTimeMillis();
		long elapsedTime67 = time7 - time6;
		System.out.println("-writing: " + elapsedTime67 + " ms");
		
		// -------------------------- Experiment End ----------------------------
		
		long time0 = System.currentTimeMillis();
		long elapsedTime = time0 - time1;
		System.out.println("-totalTime: " + elapsedTime + " ms");
	}
	
	
	
	public static List<Record> readData(String dataPath, int idField, int bitField, String delimiter) throws IOException {
		List<Record> data = new ArrayList<Record>();
		
		BufferedReader br = new BufferedReader(new FileReader(dataPath));
		String line;
		while ((line = br.readLine()) != null) {
			String[] fields = line.split(delimiter);
			String id = fields[idField];
			String bit = fields[bitField];
			
			// The id stays a string and is later compared with equals to count true matches; bit i
			// is set only where character i is '1'.
			char[] bits = bit.toCharArray();
			OpenBitSet value = new OpenBitSet(bits.length);
			int i = 0;
			for(char ch : bits) {
				if(ch == '1') value.fastSet(i);
				i++;
			}			
			data.add(new Record(id, value));
		}
		
        br.close();
		return data;
	}
	
	public static List<Pivot> assignPivots(List<Record> indexData, List<Pivot> pivots) {
		System.out.println("-pivots: "+pivots.size());
		long pivotRadiiSumCount = 0;
		
		for(Record i : indexData) {
			long minDistance = Long.MAX_VALUE;
			Pivot assignedPivot = null;
			for(Pivot p : pivots) {
				long distance = distanceFunction.calculateDistance(
						i.getValue(),
						p.getValue());
				// Strict less-than keeps the first pivot in list order when two pivots are equally
				// near.
				if(distance < minDistance) {
					assignedPivot = p;
					minDistance = distance;
				}
			}
			// Grow the pivot's radius to cover the farthest assigned record
			if(minDistance > assignedPivot.getRadius()) {
				// Only the growth of a radius is added, so the total ends as the sum of how far
				// all radii grew.
				pivotRadiiSumCount -= assignedPivot.getRadius();
				assignedPivot.setRadius(minDistance);
				pivotRadiiSumCount += minDistance;
			} 
			assignedPivot.addAssignedRecord(i);
			// Stored so match can bound the query-to-record distance from the query-to-pivot
			// distance without comparing bit sets.
			i.setDistanceToPivot(minDistance);
			
		}
		// Each pivot is added to its own list, so the pivot itself is a candidate when its region
		// is searched.
		for(Pivot p: pivots) p.addAssignedRecord(p);
		System.out.println("-pivotRadiiSum: "+pivotRadiiSumCount);
		return pivots;
	}

	public static List<Match> match(List<Pivot> pivotsWithIndex, List<Record> queryData, double treshold, double tresholdFactor) {
		long truematchCount = 0;
		long copiesQueriesCount = 0;
		long matchingCompTECount = 0;
		long matchingCompCount = 0;
		long matchingCompSimCount = 0;
		
		List<Match> matches = new ArrayList<Match>();
		
		for(Record q : queryData) {
			// Example: factor 0.25 and 10 set bits give ceil(2.5) = 3, so any index record meeting
			// the threshold differs from q in at most 3 bits.
			long queryRadius = (long)Math.ceil(tresholdFactor*q.getValue().cardinality());
			for(Pivot p : pivotsWithIndex) {
				long queryDistance = distanceFunction.calculateDistance(
						q.getValue(),
						p.getValue());
				// Every record in p's list lies within p's radius, so by the triangle inequality
				// none can be within queryRadius of q when d(q,p) exceeds radius plus queryRadius;
				// such pivots are skipped whole.
				if(queryDistance <= p.getRadius()+queryRadius) {
					// Counts pivot regions searched, so each query can add at most the number of
					// pivots.
					copiesQueriesCount++;
					for(Record i : p.getAssignedRecords()) {
						matchingCompTECount++;
						// Triangle inequality filter before computing the exact distance
						if(Math.abs(queryDistance - i.getDistanceToPivot()) <= queryRadius) {
							long distance = distanceFunction.calculateDistance(
									q.getValue(),
									i.getValue());
							matchingCompCount++;
							// A distance within queryRadius is only necessary, so the exact
							// similarity is still checked against the threshold.
							if(distance <= queryRadius) {
								double similarity = similarityFunction.calculateSimilarity(
										i.getValue(),
										q.getValue());
								matchingCompSimCount++;
								if(treshold <= similarity) {
									matches.add(new Match(i, q, similarity));
									// Equal ids mark a pair that comes from the same source
									// record; these are counted apart from all matches.
									if(i.getId().equals(q.getId())) truematchCount++;
								}
							}
						}
					}
				}
			}
		}
		System.out.println("-copiesQueries: "+copiesQueriesCount);
		System.out.println("-matchingCompTE: "+matchingCompTECount);
		System.out.println("-matchingComp: "+matchingCompCount);
		System.out.println("-matchingCompSim: "+matchingCompSimCount);
		System.out.println("-truematches: "+truematchCount);
		System.out.println("-matches: "+matches.size());
		return matches;
	}

	public static void writeMatches(String outputPath, String time, List<Match> matches) throws IOException {
		// Opens in append mode under a name built from the prefix and the run time; each line
		// holds the index id, the query id and the similarity.
		FileWriter fw = new FileWriter(outputPath+"_"+time+"_matches.csv", true);
		BufferedWriter bw = new BufferedWriter(fw);
		PrintWriter pw = new PrintWriter(bw);
		for(Match m : matches) pw.println(m.getRecord1().getId() + "," + m.getRecord2().getId()+","+m.getSimilarity());
		pw.close();
		bw.close();
		fw.close();
	}

}
