package pridaRia.distance;

import nordaVia.NordaVia;

public class HammingDistance implements DistanceFunction {

    @Override
    public long calculateDistance(final NordaVia x, final NordaVia y) {
        return NordaVia.xorCount(x, y);
    }

}
