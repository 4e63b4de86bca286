package pridaRia.distance;

import nordaVia.NordaVia;

public interface SimilarityFunction {
    double calculateSimilarity(NordaVia x, NordaVia y);
}
