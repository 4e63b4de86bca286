package solmebex;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.operators.Order;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.tuple.Tuple9;

/**
 * In this code we import and convert a dataset to the ncvr (Flink) format
 */
public class ImportData {

    /**
     * Rebuilds field 0 into an id; fields 1 to 8 pass through unchanged.
     */
    public static final class input extends RichMapFunction<Tuple9<String, String, String, String, String, String, String, String, String>, Tuple9<String, String, String, String, String, String, String, String, String>> {
        String suffix;

        public input(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public Tuple9<String, String, String, String, String, String, String, String, String> map(Tuple9<String, String, String, String, String, String, String, String, String> in) throws Exception {

            // rec-{first char as number within alphabet}{second char as number within alphabet}{all chars after 2nd char}-{suffix (org / dup)}
            String numeral1 = convertToNumeral(in.f0.substring(0,1));
            // Both substrings require f0 to have at least two characters, otherwise
            // StringIndexOutOfBoundsException is thrown.
            String numeral2 = convertToNumeral(in.f0.substring(1,2));

            // Example: "ab12" with suffix "org" becomes "rec-010212-org".
            String id = "rec-" + numeral1 + numeral2 + in.f0.substring(2) + "-" + suffix;
            return new Tuple9<>(
                    id,
                    in.f1,
                    in.f2,
                    in.f3,
                    in.f4,
                    in.f5,
                    in.f6,
                    in.f7,
                    in.f8);
        }
    }

    public static void main(String[] args) throws Exception {
        String dataPathOrg = args[0];
        String dataPathDup = args[1];
        String outputPath = args[2];

        // get the execution environment
        final ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();

        // Applies to the reads and maps; the sort and the sink set their own parallelism of 1.
        env.setParallelism(16);

        // get input data
        DataSet<Tuple9<String, String, String, String, String, String, String, String, String>>
                indexDataIn = readData(env, dataPathOrg)
                .map(new input("org")).withForwardedFields("f1;f2;f3;f4;f5;f6;f7;f8");
        // withForwardedFields tells Flink that fields 1 to 8 are copied unchanged. This must stay
        // true if map ever alters them.
        DataSet<Tuple9<String, String, String, String, String, String, String, String, String>>
                queryDataIn = readData(env, dataPathDup)
                .map(new input("dup")).withForwardedFields("f1;f2;f3;f4;f5;f6;f7;f8");

        // Union keeps every record. The "org" and "dup" suffixes keep ids from the two inputs
        // distinct.
        DataSet<Tuple9<String, String, String, String, String, String, String, String, String>> out
                = indexDataIn.union(queryDataIn);

        // Sorting within a single partition gives one output ordered by id throughout; with more
        // partitions each would be sorted only locally.
        out = out.sortPartition(0, Order.ASCENDING).setParallelism(1);

        // Write data to csv
        out.writeAsCsv(outputPath).setParallelism(1);

        // execute program
        env.execute();
    }

    public static DataSet<Tuple9<String, String, String, String, String, String, String, String, String>>
    readData(ExecutionEnvironment env, String dataPath) {
        // Reads the first nine comma-separated columns, all as strings.
        return env
                .readCsvFile(dataPath)
                .fieldDelimiter(",")
                .includeFields("111111111")
                .types(String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class);
    }

    /**
     * Converts a single letter to a numeral within the alphabet, with inputs that can't be represented as letters
     * resulting in a placeholder of 00.
     */
    public static String convertToNumeral(String in) {
        // indexOf is case-sensitive, so uppercase letters, digits and any other character give -1
        // + 1 = 0, which becomes "00". Example: "c" gives 3.
        int pos = "abcdefghijklmnopqrstuvwxyz".indexOf(in)+1;
        String num = pos + "";
        // Pads to two digits, so 3 becomes "03". pos is at most 26, so the result is always
        // exactly two characters.
        while (num.length() < 2) {
            num = "0" + num;
        }
        return num;
    }
}
