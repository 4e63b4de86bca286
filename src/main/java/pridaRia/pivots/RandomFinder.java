/*
 * Takes the first numberOfPivots records in list order as pivots and removes each one from the
 * caller's list through the iterator. No randomness or distance is used. If the list is shorter
 * than numberOfPivots, fewer pivots are returned.
 */
package pridaRia.pivots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pridaRia.data.Pivot;
import pridaRia.data.Record;

public class RandomFinder implements PivotFinder {

    @Override
    public List<Pivot> findPivots(final List<Record> records, final int numberOfPivots) {
        long pivotCompCount = 0;
        final List<Pivot> pivots = new ArrayList<>();
        final Iterator<Record> itr = records.iterator();

        for(int i = 0; i < numberOfPivots; i++){
            if(itr.hasNext()) {
                final Pivot nextPivot =new Pivot(itr.next());
                itr.remove();
                pivots.add(nextPivot);
            }
        }
        // No distances are computed here, so this always prints 0, in the same format as the other
        // finders.
        System.out.println("-pivotComp: " + pivotCompCount);

        return pivots;
    }

}
