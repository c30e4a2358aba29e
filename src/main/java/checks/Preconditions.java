package checks;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns the reference, so that a check can wrap the expression it guards.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
