// Stand-in for the host's class: a deserialization filter that bounds what a stream of a given length may hold.
package coldfusion.server;

import java.io.ObjectInputFilter;

public class BoundedStreamFilter implements ObjectInputFilter {
    private static final long MAX_DEPTH = 100;

    private final long inputLength;
    private boolean consulted;
    private boolean unconsultedRead;
    private int rejections;
    private String lastRejection;

    private BoundedStreamFilter(long inputLength) {
        this.inputLength = inputLength;
    }

    public static BoundedStreamFilter forInputLength(int length) {
        return new BoundedStreamFilter(length);
    }

    @Override
    public Status checkInput(FilterInfo info) {
        consulted = true;
        String reason = null;
        if (info.arrayLength() > inputLength) {
            reason = "array length " + info.arrayLength();
        } else if (info.references() > inputLength) {
            reason = "reference count " + info.references();
        } else if (info.depth() > MAX_DEPTH) {
            reason = "depth " + info.depth();
        }
        if (reason != null) {
            rejections++;
            lastRejection = reason;
            return Status.REJECTED;
        }
        return Status.UNDECIDED;
    }

    /** Counts a violation when an object was read without the filter being asked. */
    public void verifyConsulted(Object object) {
        if (object != null && !consulted) {
            unconsultedRead = true;
        }
    }

    public boolean ruleViolated() {
        return rejections > 0 || unconsultedRead;
    }

    public int rejectionCount() {
        return rejections;
    }

    public String rejectionMessage(String source) {
        String why = lastRejection != null ? lastRejection : "an object read without the filter";
        return "Deserialization of " + source + " data rejected (" + why + ", stream of " + inputLength + " bytes)";
    }
}
