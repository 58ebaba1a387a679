package com.obvivio.sforcecloud.sql.store;

import java.util.Arrays;

/**
 * Base of the hashed pools: entries kept densely in entries[0..count),
 * chained per bucket through hashIndex, each with a use stamp from useClock.
 * A full store grows up to upperLimit entries (0: no limit); at that limit
 * the least used entries are dropped down to lowerLimit (0: a quarter).
 * The bucket of an entry is bucketOf(entry.hashCode()).
 */
public class HashStore {

    protected final HashIndex hashIndex;
    protected Object[] entries;
    protected int[] useCounts;
    protected int useClock;
    protected int maxEntries;
    protected int lowerLimit;
    protected int upperLimit;
    protected final float loadFactor;

    /**
     * @param keyKind, valueKind what entries hold (0 nothing, 3 objects); the
     *        pools keep object keys and no values
     * @param trackUse keep use stamps, so that eviction drops the least used
     */
    public HashStore(int capacity, float loadFactor, int keyKind, int valueKind, boolean trackUse)
            throws IllegalArgumentException {
        if (capacity < 1 || !(loadFactor > 0) || keyKind == 0) {
            throw new IllegalArgumentException();
        }
        this.loadFactor = loadFactor;
        maxEntries = capacity;
        entries = new Object[capacity];
        useCounts = trackUse ? new int[capacity] : null;
        hashIndex = new HashIndex(capacity);
    }

    /** Bucket chains over entry positions. */
    protected final class HashIndex {

        int[] heads;
        int[] links;
        int count;

        HashIndex(int capacity) {
            setCapacity(capacity);
        }

        void setCapacity(int capacity) {
            heads = new int[Math.max(1, (int) (capacity / loadFactor))];
            Arrays.fill(heads, -1);
            links = Arrays.copyOf(links == null ? new int[0] : links, capacity);
        }

        int bucketOf(int hash) {
            return (hash & 0x7FFFFFFF) % heads.length;
        }

        int next(int index) {
            return links[index];
        }

        /** Takes the next entry position and links it after prev (-1: at the head). */
        int insert(int bucket, int prev) {
            int index = count++;
            if (prev < 0) {
                links[index] = heads[bucket];
                heads[bucket] = index;
            } else {
                links[index] = links[prev];
                links[prev] = index;
            }
            return index;
        }

        void rebuild() {
            Arrays.fill(heads, -1);
            for (int i = count - 1; i >= 0; i--) {
                int b = bucketOf(entries[i].hashCode());
                links[i] = heads[b];
                heads[b] = i;
            }
        }
    }

    /** Renumbers the use stamps 0..count-1 in their order. */
    protected void rescaleUseCounts() {
        if (useCounts == null) {
            useClock = 0;
            return;
        }
        int n = hashIndex.count;
        long[] order = new long[n];
        for (int i = 0; i < n; i++) {
            order[i] = ((long) useCounts[i] << 32) | i;
        }
        Arrays.sort(order);
        for (int rank = 0; rank < n; rank++) {
            useCounts[(int) order[rank]] = rank;
        }
        useClock = n;
    }

    /** Makes room for one entry: grows the store, or drops the least used. */
    protected void evictLeastUsed() {
        int n = hashIndex.count;
        if (upperLimit == 0 || maxEntries < upperLimit) {
            long grown = Math.max(maxEntries * 2L, maxEntries + 1L);
            resize((int) Math.min(upperLimit == 0 ? Integer.MAX_VALUE - 8 : upperLimit, grown));
        }
        if (hashIndex.count >= maxEntries) {
            int keep = lowerLimit > 0 && lowerLimit < n ? lowerLimit : n - n / 4;
            trim(Math.max(1, n - keep), 0);
        }
    }

    /** Drops count least used entries (count + margin at most). */
    protected void trim(int count, int margin) {
        int n = hashIndex.count;
        int drop = Math.min(n, count + Math.max(0, margin));
        if (drop <= 0) {
            return;
        }
        boolean[] gone = new boolean[n];
        if (useCounts == null) {
            Arrays.fill(gone, 0, drop, true);
        } else {
            long[] order = new long[n];
            for (int i = 0; i < n; i++) {
                order[i] = ((long) useCounts[i] << 32) | i;
            }
            Arrays.sort(order);
            for (int k = 0; k < drop; k++) {
                gone[(int) order[k]] = true;
            }
        }
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (!gone[i]) {
                entries[j] = entries[i];
                if (useCounts != null) {
                    useCounts[j] = useCounts[i];
                }
                j++;
            }
        }
        Arrays.fill(entries, j, n, null);
        hashIndex.count = j;
        hashIndex.rebuild();
    }

    /** Sets the capacity (never below the entries held). */
    protected void resize(int capacity) {
        capacity = Math.max(Math.max(1, capacity), hashIndex.count);
        entries = Arrays.copyOf(entries, capacity);
        if (useCounts != null) {
            useCounts = Arrays.copyOf(useCounts, capacity);
        }
        maxEntries = capacity;
        hashIndex.setCapacity(capacity);
        hashIndex.rebuild();
    }
}
