/*
 * Counts the positions where the two bit sets differ; for example, 1011 and 0010 give 2.
 */
package pridaRia.distance;

import org.apache.lucene.util.OpenBitSet;

public class HammingDistance implements DistanceFunction {

    @Override
    public long calculateDistance(final OpenBitSet x, final OpenBitSet y) {
        return OpenBitSet.xorCount(x, y);
    }

}
