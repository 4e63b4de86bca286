/*
 * Similarity between two bit sets as a double, implemented by JaccardSimilarity.
 */
package pridaRia.distance;

import org.apache.lucene.util.OpenBitSet;

public interface SimilarityFunction {
    double calculateSimilarity(OpenBitSet x, OpenBitSet y);
}
