// Stand-in for the host's algorithm context: data sets are worked on in memory, so it only names the work.
package kd.bos.algo;

public final class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    @Override
    public String toString() {
        return algoKey;
    }
}
