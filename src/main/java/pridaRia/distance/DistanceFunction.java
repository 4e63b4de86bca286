package pridaRia.distance;

import nordaVia.NordaVia;

public interface DistanceFunction {
    long calculateDistance(NordaVia x, NordaVia y);
}
