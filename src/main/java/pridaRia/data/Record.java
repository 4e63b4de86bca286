/*
 * Holds a record's id and its bit-set value, plus mutable fields for pivot work: the pivot it
 * belongs to, its distance to that pivot, and tmpDistance. The pivot finders reset and overwrite
 * tmpDistance on each run, so it only means something during one findPivots call.
 */
package pridaRia.data;

import org.apache.lucene.util.OpenBitSet;

public class Record {
    private String id;
    private OpenBitSet value;
    private Pivot pivot;
    private long distanceToPivot;
    /**
     * FFTFinder keeps each record's distance to its nearest chosen pivot here. A later findPivots
     * call on the same records resets it.
     */
    private long tmpDistance;

    public Record(final String id, final OpenBitSet value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public OpenBitSet getValue() {
        return value;
    }

    public void setValue(final OpenBitSet value) {
        this.value = value;
    }

    public Pivot getPivot() {
        return pivot;
    }

    public void setPivot(final Pivot pivot) {
        this.pivot = pivot;
    }

    public long getDistanceToPivot() {
        return distanceToPivot;
    }

    public void setDistanceToPivot(final long distanceToPivot) {
        this.distanceToPivot = distanceToPivot;
    }

    public long getTmpDistance() {
        return tmpDistance;
    }

    public void setTmpDistance(final long tmpDistance) {
        this.tmpDistance = tmpDistance;
    }
    
    
}
