/*
 * Counts, in one Flink batch job, how many id pairs from a fixed quality file agree after dividing
 * both ids by ten. A map function passes each pair through unchanged while adding to one of two
 * accumulators, and main prints both totals from the JobExecutionResult once the job ends. The
 * pairs are also written to a tmp folder, which gives the plan the sink that execute needs to run.
 */
package quality;

import org.apache.flink.api.common.JobExecutionResult;
import org.apache.flink.api.common.accumulators.LongCounter;
import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;

public class qualitycheck1 {
	
	// *************************************************************************
		// USER FUNCTIONS
		// *************************************************************************
		
		public static final class count extends RichMapFunction<Tuple2<Integer, Integer>, Tuple2<Integer, Integer>> {
			LongCounter same = new LongCounter ();
			LongCounter not = new LongCounter ();
			
			@Override
			public void open(Configuration parameters) throws Exception{
				// Registering in open gives each parallel instance its own counters; Flink merges
				// them by name, so the printed values are totals over all instances.
				getRuntimeContext().addAccumulator("same", same);
				getRuntimeContext().addAccumulator("not", not);
			}

			@Override
			public Tuple2<Integer, Integer> map(Tuple2<Integer, Integer> in) throws Exception {
				if ((in.f0) / 10 == (in.f1) / 10) {
					same.add(1L);
				} else {
					not.add(1L);
				}
				return in;
			}

		}
		

		// *************************************************************************
		// PROGRAM
		// *************************************************************************

		public static void main(String[] args) throws Exception {

			// set up the execution environment
			final ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();

			String dataPath = "datasets/results/done/quality/e1m/quality.csv";			
			
			DataSet<Tuple2<Integer, Integer>> matches;

			matches = readData(env, dataPath);

			matches = matches.map(new count());
			
			matches.writeAsCsv("datasets/results/tmp/", "\n", "\t");
			
			JobExecutionResult job= env.execute();
			// Prints the merged counts, so same plus not equals the number of pairs read.
			System.out.println(job.<Long>getAccumulatorResult("same"));
			System.out.println(job.<Long>getAccumulatorResult("not"));

		}
		
		
		// *************************************************************************
		// HELPER METHODS
		// *************************************************************************
		
	    // read the data from the input file
		public static DataSet<Tuple2<Integer, Integer>> readData(ExecutionEnvironment env , String dataPath){
			
			DataSet<Tuple2<Integer, Integer>> data;
			
			// Reads the first two tab-separated columns of each line as the pair of ids.
			data  = env.readCsvFile(dataPath)
	    			   .fieldDelimiter("\t")
	    			   .includeFields("11")
	    			   .types(Integer.class, Integer.class);
			
			return data;
			
		}
}
