/*
 * Holds a fixed snapshot of the inputs for one evaluation: a lookup, value and extra maps, boolean
 * flags, a list of frame maps, named key sets, a scope and a depth. The constructor copies every
 * map and the frame list into unmodifiable wrappers, and each with method builds a new context
 * that swaps one field and passes the rest through the constructor again. Equality compares all
 * fields, using MapUtils.equal for values and extras.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EvalContext {

    /**
     * Used by toString with seven arguments: the default identity string, lookup, values, extras,
     * flags, frames and depth.
     */
    private static final String FORMAT = decode("");

    private final Lookup lookup;
    private final Map<String, Object> values;
    private final Map<String, Object> extras;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> frames;
    private final Map<String, Set<String>> keySets;
    private final int depth;
    private final EvalScope scope;

    // Strings are kept XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * All map and list arguments must be non-null, since the HashMap copies and the frame loop
     * dereference them; lookup and scope are stored as given.
     */
    public EvalContext(Lookup lookup, Map<String, Object> values, Map<String, Object> extras, Map<String, Boolean> flags, List<Map<String, Object>> frames, Map<String, Set<String>> keysets, EvalScope scope, int depth) {
        int counter = FlowState.counter;
        this.lookup = lookup;
        // Copies are one level deep: the outer maps are new, but the stored objects, including
        // each key set, are shared with the caller.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
        this.extras = Collections.unmodifiableMap(new HashMap<String, Object>(extras));
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
        List<Map<String, Object>> framesCopy = new ArrayList<Map<String, Object>>();
        // Each frame map is copied too; when the counter read at entry is nonzero the loop stops
        // after the first frame.
        for (Map<String, Object> item : frames) {
            framesCopy.add(new HashMap<String, Object>(item));
            if (counter != 0) {
                break;
            }
        }
        this.frames = Collections.unmodifiableList(framesCopy);
        this.keySets = Collections.unmodifiableMap(new HashMap<String, Set<String>>(keysets));
        this.depth = depth;
        this.scope = scope;
        // When the shared flowFlag is set, the counter is bumped and written back to FlowState.
        if (ApptimizeLog.flowFlag) {
            counter++;
            FlowState.counter = counter;
        }
    }

    /**
     * Each with method hands the current unmodifiable fields back to the constructor, which copies
     * them once more.
     */
    public EvalContext withFlags(Map<String, Boolean> flags) {
        return new EvalContext(this.lookup, this.values, this.extras, flags, this.frames, this.keySets, this.scope, this.depth);
    }

    public EvalContext withKeySets(Map<String, Set<String>> keysets) {
        return new EvalContext(this.lookup, this.values, this.extras, this.flags, this.frames, keysets, this.scope, this.depth);
    }

    public EvalContext withDepth(int depth) {
        return new EvalContext(this.lookup, this.values, this.extras, this.flags, this.frames, this.keySets, this.scope, depth);
    }

    public Lookup getLookup() {
        return lookup;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getKeySets() {
        return keySets;
    }

    public EvalScope getScope() {
        return scope;
    }

    public List<Map<String, Object>> getFrames() {
        return frames;
    }

    public int getDepth() {
        return this.depth;
    }

    @Override
    public boolean equals(Object object) {
        // Also false for null. lookup and scope must be non-null here, as their equals is called
        // directly.
        if (!(object instanceof EvalContext)) {
            return false;
        }
        EvalContext other = (EvalContext)object;
        return this.lookup.equals(other.getLookup()) && (MapUtils.equal(this.values, other.getValues())) && (MapUtils.equal(this.extras, other.getExtras())) && this.flags.equals(other.getFlags()) && this.frames.equals(other.getFrames()) && this.keySets.equals(other.getKeySets()) && this.scope.equals(other.getScope()) && (this.depth == other.getDepth());
    }

    // values and extras compare numbers by value (MapUtils.equal), so they are left out of the hash
    @Override
    public int hashCode() {
        return Objects.hash(this.lookup, this.flags, this.frames, this.keySets, this.scope, this.depth);
    }

    @Override
    public String toString() {
        // keySets and scope are not printed.
        return String.format(FORMAT, super.toString(), this.lookup, this.values, this.extras, this.flags, this.frames, this.depth);
    }

}
