/*
 * Reads the first '##'-delimited field of each input line with Flink, appends a separator to it,
 * and writes the results as CSV. Lines that start with the fixed prefix get a trailing space only
 * when they already end in a comma, and are left unchanged otherwise. Every other line gets ", "
 * appended. The mapping runs with parallelism 16, but the sink runs as one task.
 */
package solmebex;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.tuple.Tuple1;

/**
 * Convert the ncvr Dataset
 */
public class AddSpace {

    public static final class input extends RichMapFunction<Tuple1<String>, Tuple1<String>> {
        @Override
        public Tuple1<String> map(Tuple1<String> in) throws Exception {
            if (in.f0.startsWith("cn20469")) {
                // Compares the last character; an empty value can't reach this point because it
                // can't start with the prefix.
                if (in.f0.substring(in.f0.length() - 1).equals(",")) {
                    return new Tuple1<>(in.f0 + " ");
                } else {
                    return new Tuple1<>(in.f0);
                }
            } else {
                // For example, "a,b" becomes "a,b, ".
                return new Tuple1<>(in.f0 + ", ");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the input path and the second is the CSV output path.
        String dataPath = args[0];
        String outputPath = args[1];


        // get the execution environment
        final ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();

        // Only the map uses 16 tasks; the sink below overrides this to 1 so a single output is
        // written.
        env.setParallelism(16);

        // get input data
        DataSet<Tuple1<String>> out = readData(env, dataPath).map(new input());

        // Write data to csv
        out.writeAsCsv(outputPath).setParallelism(1);

        // execute program
        env.execute();
    }

    /**
     * includeFields("1") keeps only the first field of each line, read as a String.
     */
    public static DataSet<Tuple1<String>> readData(ExecutionEnvironment env, String dataPath) {
        return env
                .readCsvFile(dataPath)
                .fieldDelimiter("##")
                .includeFields("1")
                .types(String.class);
    }
}
