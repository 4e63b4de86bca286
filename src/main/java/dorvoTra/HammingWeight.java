/*
 * Runs a Flink batch job that turns two CSV files of id and bit-string rows into bit sets and
 * scores pairs of them by the share of set bits they have in common. Query rows are joined to
 * index rows twice: once on equal ids, and once after non adds one to each query id, so index id
 * k+1 meets query id k. Each joined pair goes through hamm, which keeps the index id and the
 * score. The two result sets are written to separate tab-separated files.
 */
package dorvoTra;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.flink.api.common.functions.RichFlatJoinFunction;
import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.GroupReduceOperator;
import org.apache.flink.api.java.operators.MapOperator;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.tuple.Tuple4;
import org.apache.flink.util.Collector;
import org.apache.lucene.util.OpenBitSet;

public class HammingWeight {
	//Calculates the similarity of each joined pair of bit sets
	public static final class hamm extends RichMapFunction<Tuple4<Long, Long, OpenBitSet, OpenBitSet>, Tuple2<Long, Double>> {

		@Override
		public Tuple2<Long, Double> map(Tuple4<Long, Long, OpenBitSet, OpenBitSet> in) throws Exception {
			// Only the index-side id (f0 of the joined tuple) is kept with the score, so the query
			// id is not in the output.
			return new Tuple2<>(in.f0, similarity(in.f2, in.f3));
		}
	};
	
	//Reads lines into Long and OpenBitSet
	public static final class input extends RichMapFunction<Tuple2<Long, String>, Tuple2<Long, OpenBitSet>> {
		
		@Override
		public Tuple2<Long, OpenBitSet> map(Tuple2<Long, String> in) throws Exception {
			// Character i of the string becomes bit i, and only '1' sets a bit, so "0110" gives
			// bits 1 and 2 and any other character reads as 0.
			int i = 0;
			char[] c = in.f1.toCharArray();
			OpenBitSet value = new OpenBitSet(c.length);
			for(char ch : c) {
				if(ch == '1') value.fastSet(i);
				i++;
			}
			return new Tuple2<>(in.f0, value);
		}
	};
	
	//Shifts the id by one so that the join pairs records that do not match
	public static final class non extends RichMapFunction<Tuple2<Long, OpenBitSet>, Tuple2<Long, OpenBitSet>> {
		
		@Override
		public Tuple2<Long, OpenBitSet> map(Tuple2<Long, OpenBitSet> in) throws Exception {
			// A query with id 7 leaves this map as id 8 and so joins the index record with id 8; a
			// query whose id plus one has no index row joins nothing.
			return new Tuple2<>(in.f0+1, in.f1);
		}
	};
	
	public static final class matchDataJoin extends RichFlatJoinFunction<Tuple2<Long, OpenBitSet>, Tuple2<Long, OpenBitSet>, Tuple4<Long, Long, OpenBitSet, OpenBitSet>  > {
		
		@Override
		public void join(Tuple2<Long, OpenBitSet> i, Tuple2<Long, OpenBitSet> q,
				Collector<Tuple4<Long, Long, OpenBitSet, OpenBitSet>> out) throws Exception {
			// The first input is the index side in both joins, so f0 and f2 hold the index id and
			// bits and f1 and f3 hold the query's.
			out.collect(new Tuple4<Long, Long, OpenBitSet, OpenBitSet>(i.f0, q.f0, i.f1, q.f1));
		}
	};
	
	public static void main(String[] args) throws Exception {
		// Arguments are the base path for the _org and _dup files, the output prefix, the number
		// of query rows to keep and a threshold.
		final String dataPath = args[0];
		final String indexDataPath = dataPath+"_org.csv";
		final String queryDataPath = dataPath+"_dup.csv";
		final String outputPath = args[1];
		final int numberOfRecords = Integer.parseInt(args[2]);
		
		double treshold = Double.parseDouble(args[3]);	
		
		final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		String time = sdf.format(timestamp);
		System.out.println(time);
		
		System.out.println(indexDataPath);
		System.out.println(queryDataPath);
		System.out.println(treshold);
		
		final ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();
		// Every operator runs as a single parallel instance.
		env.setParallelism(1);
		// withForwardedFields tells the optimizer that the map leaves f0, the join key, unchanged.
		final DataSet<Tuple2<Long, OpenBitSet>> indexData = readData(env, indexDataPath).map(new input()).withForwardedFields("f0").rebalance();
		
		// Only numberOfRecords query rows are used, which limits the query side of both joins; the
		// index side is read in full.
		final DataSet<Tuple2<Long, OpenBitSet>> queryData = readData(env, queryDataPath).map(new input()).first(numberOfRecords).withForwardedFields("f0").rebalance();
		final DataSet<Tuple2<Long, OpenBitSet>> queryDataNon = queryData.map(new non());
		
		final DataSet<Tuple4<Long, Long, OpenBitSet, OpenBitSet>> matches = 
			indexData.join(queryData).where(0).equalTo(0).with(new matchDataJoin()).rebalance();
		final DataSet<Tuple2<Long, Double>> hammMatches = matches.map(new hamm());
		final DataSet<Tuple4<Long, Long, OpenBitSet, OpenBitSet>> nonMatches = 
			indexData.join(queryDataNon).where(0).equalTo(0).with(new matchDataJoin()).rebalance();
		final DataSet<Tuple2<Long, Double>> hammNonMatches = nonMatches.map(new hamm());
		
		hammMatches.writeAsCsv(outputPath+"_"+"matches", "\n", "\t");	
		hammNonMatches.writeAsCsv(outputPath+"_"+"nonmatches", "\n", "\t");	
		
		// The two CSV sinks above are only declared; this call runs the plan and writes both.
		env.execute();
	}
	
	//Reads id and bit string columns from a CSV file
	public static DataSet<Tuple2<Long, String>> readData(ExecutionEnvironment env, String dataPath) {
		// The mask "11" takes the first two comma-separated columns, as a Long id and the bit
		// string.
		return env.readCsvFile(dataPath)
				.fieldDelimiter(",")
				.includeFields("11")
				.types(Long.class, String.class);
	}
	
	public static long distance(OpenBitSet x, OpenBitSet y) {
		OpenBitSet xor = x.clone();
		xor.xor(y);
		return xor.cardinality();
	}
	
	/**
	 * Jaccard ratio of set bits: for 1100 and 1010, the AND has 1 bit and the OR has 3, giving
	 * 1/3; two empty sets give 0.0/0, which is NaN.
	 */
	public static double similarity(OpenBitSet x, OpenBitSet y) {
		OpenBitSet and = x.clone();
		OpenBitSet or = x.clone();
		and.and(y);
		or.or(y);
		return ((double) and.cardinality())/or.cardinality();
	}
}
