/*
 * Computes |x AND y| / |x OR y| on clones, so x and y stay unchanged; for example, 1100 and 0110
 * give 1/3.
 */
package pridaRia.distance;

import org.apache.lucene.util.OpenBitSet;

public class JaccardSimilarity implements SimilarityFunction {
    @Override
    public double calculateSimilarity(final OpenBitSet x, final OpenBitSet y) {
        final OpenBitSet and = x.clone();
        final OpenBitSet or = x.clone();
        and.and(y);
        or.or(y);
        return (double) and.cardinality() / or.cardinality();
    }
}
