/*
 * A Pivot is a Record that also carries a radius and a list of assigned records; the radius starts
 * at 0 and the list starts empty, changed only through setRadius and addAssignedRecord.
 */
package pridaRia.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.OpenBitSet;

public class Pivot extends Record {
    private long radius;
    private List<Record> assignedRecords = new ArrayList<>();
    
    public Pivot(final String id, final OpenBitSet value) {
        super(id, value);
    }
    /**
     * Copies only the id and the same OpenBitSet reference; the source record's pivot,
     * distanceToPivot and tmpDistance are not carried over.
     */
    public Pivot(final Record record) {
        super(record.getId(), record.getValue());
    }


    public long getRadius() {
        return radius;
    }

    public void setRadius(final long radius) {
        this.radius = radius;
    }

    public List<Record> getAssignedRecords() {
        return assignedRecords;
    }

    public void addAssignedRecord(final Record r) {
        assignedRecords.add(r);
    }
}
