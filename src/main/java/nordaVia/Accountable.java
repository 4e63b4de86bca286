package nordaVia;

/** An object whose memory usage can be accounted. */
public interface Accountable {

    /**
     * Return the memory usage of this object in bytes.
     */
    long ramBytesUsed();
}
