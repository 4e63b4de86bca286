package pridaRia.pivots;

import java.util.ArrayList;
import java.util.List;

import pridaRia.data.Pivot;
import pridaRia.data.Record;
import pridaRia.distance.DistanceFunction;

import org.apache.lucene.util.OpenBitSet;

/**
 * Picks each new pivot as the record with the largest sum of distances to all pivots chosen so
 * far.
 */
public class MaxSepFinder implements PivotFinder {
    DistanceFunction distanceFunction;

    public MaxSepFinder(final DistanceFunction distanceFunction) {
        this.distanceFunction = distanceFunction;
    }

    @Override
    public List<Pivot> findPivots(final List<Record> records, final int numberOfPivots) {
        long pivotCompCount = 0;
        final List<Pivot> pivots = new ArrayList<>();

        // Initially the total distance to the pivots is 0
        for(final Record r : records) {
            // tmpDistance accumulates the sum across rounds, so it must start at 0.
            r.setTmpDistance(0);
        }

        // Select the first record as the first pivot
        Record nextPivot = records.iterator().next();
        OpenBitSet lastPivotValue = nextPivot.getValue();
        pivots.add(new Pivot(nextPivot));
        // Removes the pivot from the caller's list, which therefore has to be modifiable.
        records.remove(nextPivot);

        while(pivots.size() < numberOfPivots) {
            long maxDistance = 0;
            // Find the record with the maximum total distance to all the pivots
            for(final Record r : records) {
                // Adds only the distance to the newest pivot, because earlier ones are already in
                // the sum. Example: distances 3 and then 5 give 8.
                final long distance = r.getTmpDistance() + distanceFunction.calculateDistance(r.getValue(), lastPivotValue);
                pivotCompCount++;
                r.setTmpDistance(distance);

                // The strict comparison keeps the earliest record among equal sums.
                if(maxDistance < distance) {
                    nextPivot = r;
                    maxDistance = distance;
                }
            }

            // Select that record as the next pivot for the next iteration
            pivots.add(new Pivot(nextPivot));
            lastPivotValue = nextPivot.getValue();
            records.remove(nextPivot);
        }

        System.out.println("-pivotComp: " + pivotCompCount);
        return pivots;
    }

}
