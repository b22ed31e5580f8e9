/*
 * Turns cached memcached bytes back into objects with an ObjectInputStream whose reads pass
 * through a BoundedStreamFilter sized from the payload length. A filter rejection or rule
 * violation is logged to the security log, other read errors go to the transcoder's logger, and
 * every failure returns null.
 */
package coldfusion.cache.memcached;

import coldfusion.log.CFLogs;
import coldfusion.server.BoundedStreamFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import net.spy.memcached.transcoders.SerializingTranscoder;

final class FilteredSerializingTranscoder
extends SerializingTranscoder {
    private static final String SOURCE = "Memcached";

    FilteredSerializingTranscoder() {
    }

    @Override
    protected Object deserialize(byte[] in) {
        if (in == null) {
            return null;
        }
        // Built before the stream opens so the catch block can still ask it how many rejections
        // occurred.
        BoundedStreamFilter filter = BoundedStreamFilter.forInputLength(in.length);
        try {
            Object object;
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(in)){

                // Resolve through the transcoder library's class loader first, then fall back to the default lookup.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        // Passing false loads the class without running its static initializers.
                        return Class.forName(desc.getName(), false, SerializingTranscoder.class.getClassLoader());
                    }
                    catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            }){
                // Set before readObject, since the stream refuses a new filter once reading has
                // begun.
                ois.setObjectInputFilter(filter);
                object = ois.readObject();
                filter.verifyConsulted(object);
                if (filter.ruleViolated()) {
                    CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(SOURCE));
                    return null;
                }
            }
            return object;
        }
        catch (IOException | ClassNotFoundException e) {
            // A nonzero count marks the failure as a filter refusal rather than unreadable data.
            if (filter.rejectionCount() > 0) {
                CFLogs.SECURITY_LOG.warn(filter.rejectionMessage(SOURCE));
            } else {
                this.getLogger().warn("Caught " + e.getClass().getSimpleName() + " decoding " + in.length + " bytes of data", e);
            }
            return null;
        }
    }
}
