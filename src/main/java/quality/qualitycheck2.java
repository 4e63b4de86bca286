/*
 * Counts the records of a fixed tab-separated input in a Flink batch job and writes their first
 * column in sorted order. With parallelism 2 the data is range-partitioned on that column and each
 * partition sorted ascending, so the two output files under datasets/results/tmp/ together hold
 * the values in ascending order. A pass-through map adds each record to the "same" accumulator,
 * whose merged total main prints after execute.
 */
package quality;

import org.apache.flink.api.common.JobExecutionResult;
import org.apache.flink.api.common.accumulators.LongCounter;
import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.operators.Order;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.DataSource;
import org.apache.flink.api.java.tuple.Tuple1;
import org.apache.flink.configuration.Configuration;

public class qualitycheck2 {

	// *************************************************************************
	// USER FUNCTIONS
	// *************************************************************************

	public static final class count extends RichMapFunction<Tuple1<Integer>, Tuple1<Integer>> {
		/**
		 * One counter per parallel instance, registered under "same" in open and summed by Flink
		 * across instances.
		 */
		LongCounter same = new LongCounter();

		@Override
		public void open(Configuration parameters) throws Exception {
			getRuntimeContext().addAccumulator("same", same);
		}

		@Override
		public Tuple1<Integer> map(Tuple1<Integer> in) throws Exception {
			same.add(1L);
			return in;
		}
	}

	// *************************************************************************
	// PROGRAM
	// *************************************************************************

	public static void main(String[] args) throws Exception {

		// set up the execution environment
		final ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();
		
		// Two instances give two partitions and therefore two output files in the tmp folder.
		env.setParallelism(2);

		String dataPath = "datasets/E/org_E_1000000_CLK.csv";

		DataSet<Tuple1<Integer>> data;

		data = readData(env, dataPath);

		// partitionByRange assigns lower key ranges to lower-numbered partitions, so sorting
		// within each partition yields one global order across the files.
		data = data.map(new count()).partitionByRange(0).sortPartition(0, Order.ASCENDING);

		data.writeAsCsv("datasets/results/tmp/", "\n", "\t");

		JobExecutionResult job = env.execute();
		System.out.println(job.<Long>getAccumulatorResult("same"));

	}

	// *************************************************************************
	// HELPER METHODS
	// *************************************************************************

	// read the data from the input file
	public static DataSource<Tuple1<Integer>> readData(ExecutionEnvironment env, String dataPath) {

		DataSource<Tuple1<Integer>> data;

		// Only the first column is parsed; the remaining columns of each line are ignored.
		data = env.readCsvFile(dataPath).fieldDelimiter("\t").includeFields("1").types(Integer.class);

		return data;

	}
}
