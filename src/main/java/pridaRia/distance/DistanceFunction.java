/*
 * Distance between two bit sets as a long, used by the pivot finders.
 */
package pridaRia.distance;

import org.apache.lucene.util.OpenBitSet;

public interface DistanceFunction {
    long calculateDistance(OpenBitSet x, OpenBitSet y);
}
