/*
 * Measures match quality with a Flink batch job that compares ids by their value divided by ten.
 * run reads the first tab-separated column of two inputs, maps each id to id / 10, joins on that
 * value and counts the joined pairs. It also reads the MSP pair file and reduces it to counts of
 * pairs whose ids agree after division, pairs that do not, and all pairs. Both results go to
 * numbered tmp files, which writeResultsToFile, called after env.execute(), appends in order into
 * one Quality file before deleting them.
 */
package quality;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.flink.api.common.JobExecutionResult;
import org.apache.flink.api.common.functions.RichFlatJoinFunction;
import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.functions.RichReduceFunction;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.tuple.Tuple1;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.util.Collector;
import org.apache.lucene.util.OpenBitSet;

public class QualityCheckII {

	// *************************************************************************
	// USER FUNCTIONS
	// *************************************************************************
	
	public static final class compare extends RichMapFunction<Tuple2<Integer, Integer>, Tuple3<Integer, Integer, Integer>> {
		
		@Override
		public Tuple3<Integer, Integer, Integer> map(Tuple2<Integer, Integer> in) throws Exception {
			// The division unboxes both values, so == here compares ints rather than references;
			// integer division truncates toward zero.
			if ((in.f0) / 10 == (in.f1) / 10) {
				return new Tuple3<Integer, Integer, Integer>(1, 0, 1);
			} else {
				return new Tuple3<Integer, Integer, Integer>(0, 1, 1);
			}
		}
	}
	
	/**
	 * Pairwise sum that ends in one tuple holding the total count.
	 */
	public static final class count extends RichReduceFunction<Tuple1<Integer>> {

		@Override
		public Tuple1<Integer> reduce(Tuple1<Integer> in1, Tuple1<Integer> in2) throws Exception {
			return new Tuple1<Integer>(in1.f0 + in2.f0);
		}

	}
	
	/**
	 * Sums each field separately into one (equal, unequal, total) tuple.
	 */
	public static final class count2 extends RichReduceFunction<Tuple3<Integer, Integer, Integer>> {

		@Override
		public Tuple3<Integer, Integer, Integer> reduce(Tuple3<Integer, Integer, Integer> in1,
				Tuple3<Integer, Integer, Integer> in2) throws Exception {
			
			return new Tuple3<Integer, Integer, Integer>(in1.f0 + in2.f0, in1.f1 + in2.f1, in1.f2 + in2.f2);
		}
		
	}
	
	/**
	 * Emits a 1 per joined pair; because keys are already divided by ten, two ids from 120 to 129
	 * in one input and three in the other give six pairs.
	 */
	public static final class matchData extends RichFlatJoinFunction<Tuple1 <Integer>, Tuple1 <Integer>, Tuple1<Integer>> {

		@Override
		public void join(Tuple1 <Integer> indexItem, Tuple1 <Integer> queryItem, Collector<Tuple1<Integer>> out)
				throws Exception {
			
			out.collect(new Tuple1<Integer>(1));
			
		}

	}
	
	/**
	 * Replaces each id with id / 10 so the join matches ids by block of ten rather than by exact
	 * value.
	 */
	public static final class input extends RichMapFunction<Tuple1<Integer>, Tuple1<Integer>> {

		@Override
		public Tuple1<Integer> map(Tuple1<Integer> in) throws Exception {
			return new Tuple1<Integer>(in.f0 / 10);
		}
		
	}

	// *************************************************************************
	// PROGRAM
	// *************************************************************************

	public static void main(String[] args) throws Exception {
		// Expects index path, query path, threshold and size; missing or non-numeric arguments
		// throw before any job is built.
		run(args[0], args[1], Double.parseDouble(args[2]), Integer.parseInt(args[3]));
	}

	public static void run(String indexDataPath, String queryDataPath, double treshold, int size) throws Exception {
		
		String outputPath = "datasets/results/";
		
		// set up the execution environment
		final ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();
		
		// Both inputs go through the same map; mapping only one would leave the join keys on
		// different scales.
		DataSet<Tuple1<Integer>> indexData = readData(env, indexDataPath).map(new input());
		DataSet<Tuple1<Integer>> queryData = readData(env, queryDataPath).map(new input());
		
		// One tuple holding the joined-pair count; if no block of ten is shared, the reduce emits
		// no record.
		DataSet<Tuple1<Integer>> matches = indexData.join(queryData).where(0).equalTo(0).with(new matchData()).reduce(new count());
		
		// Only MSP is evaluated here, read from e.g. res/MSP_1000_0.8_res.csv for size 1000 and
		// threshold 0.8.
		DataSet<Tuple3<Integer, Integer, Integer>> matchesMSP = readMatchData(env, outputPath, treshold, size, "MSP").map(new compare()).reduce(new count2());
	
		// Newline for both delimiters: tmp/1 holds one line and tmp/2 three, in the order
		// writeResultsToFile appends them.
		matches.writeAsCsv(outputPath + "tmp/1", "\n", "\n");
		matchesMSP.writeAsCsv(outputPath + "tmp/2", "\n", "\n");
		
		// execute program
		JobExecutionResult job = env.execute();
		// Must follow execute, since the tmp files exist only after the job finishes.
		writeResultsToFile(env, job, outputPath, indexDataPath, queryDataPath,
				treshold, size);
	}
	
	// *************************************************************************
	// HELPER METHODS
	// *************************************************************************
	
    // read the data from the input file
	public static DataSet<Tuple1<Integer>> readData(ExecutionEnvironment env , String dataPath){
		
		DataSet<Tuple1<Integer>> data;
		
		// Unlike QualityCheck, the inputs are tab-separated; only the first column is parsed as an
		// Integer.
		data  = env.readCsvFile(dataPath)
    			   .fieldDelimiter("\t")
    			   .includeFields("1")
    			   .types(Integer.class);
		
		return data;
		
	}
	
	// read the data from the input file
	public static DataSet<Tuple2<Integer, Integer>> readMatchData(ExecutionEnvironment env, String dataPath,
			double treshold, int size, String method) {

		DataSet<Tuple2<Integer, Integer>> data;

		// Keeps the first two tab-separated columns as the pair that compare checks.
		data  = env.readCsvFile(dataPath + "res/" + method + "_" + size + "_" + treshold + "_res" + ".csv")
    			   .fieldDelimiter("\t")
    			   .includeFields("11")
    			   .types(Integer.class, Integer.class);
		
		return data;

	}
	
	/**
	 * Hamming distance, counting set bits of x XOR y on a clone so x stays unchanged.
	 */
	public static long distance(OpenBitSet x, OpenBitSet y){
		
        OpenBitSet xor = x.clone();
        xor.xor(y);
        
        return xor.cardinality();
    }
	
	/**
	 * Jaccard similarity of the two bit sets; two empty sets give 0.0 / 0, which is NaN.
	 */
	public static double similarity(OpenBitSet x, OpenBitSet y){

        OpenBitSet and = x.clone();
        OpenBitSet or = x.clone();

        and.and(y);
        or.or(y);
       
        return (double)and.cardinality() / or.cardinality();
    }
	
	/**
	 * Sets bit i where character i is '1'; "1021" sets bits 0 and 3.
	 */
	public static OpenBitSet makeBitSet(String s)
	{
        char[] chars = s.toCharArray();
        int i = 0;
        OpenBitSet value = new OpenBitSet(chars.length);

        for(char ch: chars){
        	if (ch == '1'){
        		value.fastSet(i);
        	}
        	i++;
        }
        return value;
    }
	
	public static void writeResultsToFile(ExecutionEnvironment env, JobExecutionResult job,
			String dataPath, String indexDataPath, String queryDataPath, double treshold,
			int records) throws UnsupportedEncodingException, FileNotFoundException, IOException {

		// Write to output
		String fileName = "Quality_" + records + "_" + treshold;

		// Writes e.g. res/Quality_1000_0.8_res.csv, overwriting any earlier file of that name.
		try (PrintWriter res = new PrintWriter(new BufferedWriter(new FileWriter(
				dataPath + "res/" + fileName + "_res" + ".csv")))) {

			boolean moreFiles = true;
			int datasink = 1;

			// Stops at the first tmp number that cannot be opened, so sinks must be numbered from
			// 1 without gaps.
			while (moreFiles) {

				try (BufferedReader br = new BufferedReader(new FileReader(dataPath + "tmp/" + datasink))) {
					String line;
					while ((line = br.readLine()) != null) {
						res.println(line);
					}
					// Removing each copied sink clears the tmp folder for the next job.
					Files.delete(Paths.get(dataPath + "tmp/" + datasink));
					datasink++;
				} catch (IOException e) {
					moreFiles = false;
				}
			}
		}
	}
}
