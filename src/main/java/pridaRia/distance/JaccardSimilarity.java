package pridaRia.distance;

import nordaVia.NordaVia;

public class JaccardSimilarity implements SimilarityFunction {
    @Override
    public double calculateSimilarity(final NordaVia x, final NordaVia y) {
        final NordaVia and = x.clone();
        final NordaVia or = x.clone();
        and.and(y);
        or.or(y);
        return (double) and.cardinality() / (double) or.cardinality();
    }
}
