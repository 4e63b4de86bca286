/*
 * Chooses the given number of pivots from a list of records.
 */
package pridaRia.pivots;

import java.util.List;

import pridaRia.data.Pivot;
import pridaRia.data.Record;

public interface PivotFinder {
    List<Pivot> findPivots(List<Record> records, int numberOfPivots);
}
