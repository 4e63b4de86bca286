package nordaVia;

import org.apache.lucene.util.OpenBitSet;

/** A bit set of a record's Bloom-filter encoding, as Lucene's OpenBitSet. */
public class NordaVia extends OpenBitSet implements Accountable {

    public NordaVia(final long numBits) {
        super(numBits);
    }

    @Override
    public NordaVia clone() {
        return (NordaVia) super.clone();
    }
}
