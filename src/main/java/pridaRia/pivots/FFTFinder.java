/*
 * Picks pivots by farthest-first traversal. The first record in the list becomes the first pivot,
 * and each later pivot is the remaining record whose distance to its nearest chosen pivot is
 * largest. Each record's tmpDistance holds that nearest-pivot distance and is compared only
 * against the newest pivot each round. Chosen records are removed from the caller's list, which
 * must be mutable and non-empty.
 */
package pridaRia.pivots;

import java.util.ArrayList;
import java.util.List;

import pridaRia.data.Pivot;
import pridaRia.data.Record;
import pridaRia.distance.DistanceFunction;

import org.apache.lucene.util.OpenBitSet;

public class FFTFinder implements PivotFinder {
    DistanceFunction distanceFunction;

    public FFTFinder(final DistanceFunction distanceFunction) {
        this.distanceFunction = distanceFunction;
    }

    @Override
    public List<Pivot> findPivots(final List<Record> records, final int numberOfPivots) {
        long pivotCompCount = 0;
        final List<Pivot> pivots = new ArrayList<>();
        for(final Record r : records) {
            // Starting at Long.MAX_VALUE makes the first real distance always replace it.
            r.setTmpDistance(Long.MAX_VALUE);
        }

        // Select the first record as the first pivot
        Record nextPivot = records.iterator().next();
        OpenBitSet lastPivotValue = nextPivot.getValue();
        pivots.add(new Pivot(nextPivot));
        records.remove(nextPivot);

        while(pivots.size() < numberOfPivots) {
            long maxDistance = 0;
            // Find the record with the maximum distance to its closest pivot
            for(final Record r : records) {
                final long distance = distanceFunction.calculateDistance(r.getValue(), lastPivotValue);
                pivotCompCount++;
                long minDistance = r.getTmpDistance();
                if(distance < minDistance) {
                    r.setTmpDistance(distance);
                    minDistance = distance;
                }
                // Strict comparison keeps the earliest record among equal maxima; nearest-pivot
                // distances 3, 5, 5 select the second record.
                if(maxDistance < minDistance) {
                    nextPivot = r;
                    maxDistance = minDistance;
                }
            }

            // Select that record as the next pivot for the next iteration
            pivots.add(new Pivot(nextPivot));
            lastPivotValue = nextPivot.getValue();
            records.remove(nextPivot);
        }
        // Prints the number of distance calls, (n-1)+(n-2)+… over k-1 rounds; for example, 10
        // records and 3 pivots give 9+8=17.
        System.out.println("-pivotComp: " + pivotCompCount);
        return pivots;
    }
}
