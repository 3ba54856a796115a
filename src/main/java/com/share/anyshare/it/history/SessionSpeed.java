/*
 * Finds a session's peak transfer rate in bytes per second from the progress events of its
 * finished files. It first indexes the session's completed, persisted records by id. It then walks
 * the events in list order and keeps the last accepted sample for each record. A rate is taken
 * between each accepted sample and the one before it.
 */
package com.share.anyshare.it.history;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SessionSpeed {
    private SessionSpeed() {
    }

    /**
     * Highest bytes-per-second rate seen between consecutive events of completed,
     * persisted records in the session, or -1 when there is none.
     */
    public static double peak(
            String selectedSessionId,
            List<TransferRecord> files,
            List<TransferEvent> events) {
        // A null or empty session id returns -1 before any list is read.
        if (selectedSessionId == null || selectedSessionId.isEmpty()) return -1d;
        Map<String, TransferRecord> fileById = new HashMap<>();
        for (TransferRecord file : files) {
            if (selectedSessionId.equals(file.sessionId)
                    && "COMPLETED".equals(file.status)
                    && file.receiverPersisted) {
                // Events for records left out of this map are skipped later. If two records share
                // an id, the later one wins.
                fileById.put(file.recordId, file);
            }
        }
        Map<String, Sample> last = new HashMap<>();
        double peak = -1d;
        for (TransferEvent event : events) {
            TransferRecord file = fileById.get(event.recordId);
            // Skips events from other sessions, events with a timestamp of zero or less, and every
            // type other than STARTED, PROGRESS and COMPLETED.
            if (file == null
                    || !selectedSessionId.equals(event.sessionId)
                    || event.occurredAtMs <= 0
                    || (!"STARTED".equals(event.type)
                    && !"PROGRESS".equals(event.type)
                    && !"COMPLETED".equals(event.type))) {
                continue;
            }
            // Clamps the reported count to between 0 and sizeBytes. For a 1000-byte file, 1500
            // becomes 1000 and -5 becomes 0.
            long transferred = Math.max(0, Math.min(file.sizeBytes, event.transferredBytes));
            Sample previous = last.get(event.recordId);
            if (previous == null) {
                last.put(event.recordId, new Sample(transferred, event.occurredAtMs));
                continue;
            }
            // A count that goes backwards is dropped and the earlier baseline is kept.
            if (transferred < previous.bytes) continue;
            // An earlier timestamp with a count that is not lower replaces the baseline, but no
            // rate is taken from it.
            if (event.occurredAtMs < previous.at) {
                last.put(event.recordId, new Sample(transferred, event.occurredAtMs));
                continue;
            }
            // An equal timestamp would mean dividing by zero, so the event is skipped.
            if (event.occurredAtMs == previous.at) continue;
            long delta = transferred - previous.bytes;
            // A zero gain only counts for empty files, where it gives a rate of 0. Example: 500000
            // bytes over 250 ms gives 500000 * 1000 / 250 = 2,000,000 bytes per second.
            if (delta > 0 || file.sizeBytes == 0) {
                peak = Math.max(peak, delta * 1000d / (event.occurredAtMs - previous.at));
            }
            last.put(event.recordId, new Sample(transferred, event.occurredAtMs));
        }
        return peak;
    }

    private static final class Sample {
        final long bytes;
        final long at;

        Sample(long bytes, long at) {
            this.bytes = bytes;
            this.at = at;
        }
    }
}
