package pridaRia.data;

/**
 * Pairs two records with their similarity score; the fields are set only by the constructor and
 * never reassigned.
 */
public class Match {
    private Record record1;
    private Record record2;
    private double similarity;

    /**
     * Stores the arguments as given, without null or range checks.
     */
    public Match(final Record record1, final Record record2, final double similarity) {
        this.record1 = record1;
        this.record2 = record2;
        this.similarity = similarity;
    }

    public Record getRecord1() {
        return record1;
    }

    public Record getRecord2() {
        return record2;
    }

    public double getSimilarity() {
        return similarity;
    }
}
