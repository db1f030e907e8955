/*
 * Immutable bidirectional map over one flat entries array. The main constructor hashes the entries
 * for keys and again for values, then builds an inverse map that shares the array and its size.
 * The two maps refer to each other through alternate, and kind tells lookups and views which side
 * of the entries acts as the key.
 */
package unnamed;

public final class PackedImmutableMap extends BaseImmutableBiMap {
    public static final PackedImmutableMap EMPTY = new PackedImmutableMap();
    /**
     * 0 for a map built by the main or empty constructor, and 1 for the inverse built by the
     * four-argument constructor.
     */
    public final transient int kind;
    /**
     * The opposite-direction map; a map and its inverse point at each other, and EMPTY points to
     * itself.
     */
    public final transient PackedImmutableMap alternate;
    public final transient Object keyTable;
    public final transient Object[] table;
    public final transient int size;

    public PackedImmutableMap(int i, Object[] entries) {
        this.table = entries;
        this.size = i;
        this.kind = 0;
        // A table size is chosen only for two or more entries; with 0 or 1 entries, 0 is passed.
        int h = i >= 2 ? TableSizes.chooseTableSize(i) : 0;
        // an Object[] result reports a duplicate key
        Object hashTable = PackedHashTable.create(entries, i, h, 0);
        if (!(hashTable instanceof Object[])) {
            this.keyTable = hashTable;
            // The entries are indexed a second time, for values, so a repeated value throws just
            // as a repeated key does.
            Object inverseTable = PackedHashTable.create(entries, this.size, h, 1);
            if (inverseTable instanceof Object[]) {
                throw ((DuplicateKey) ((Object[]) inverseTable)[2]).toException();
            }
            // The inverse gets this map's entries and size, kind 1, and this map as its alternate.
            this.alternate = new PackedImmutableMap(inverseTable, entries, this.size, this);
            return;
        }
        throw ((DuplicateKey) ((Object[]) hashTable)[2]).toException();
    }

    @Override
    public final PackedEntrySet createEntrySet() {
        int i = this.kind;
        int i2 = this.size;
        Object[] entries = this.table;
        return new PackedEntrySet(this, entries, i, i2);
    }

    @Override
    public final PackedKeySet createKeySet() {
        int i = this.kind;
        int i2 = this.size;
        Object[] entries = this.table;
        return new PackedKeySet(this, new KeysOrValuesList(entries, i, i2));
    }

    public PackedImmutableMap() {
        // An empty map has no hash index and an empty entries array.
        this.keyTable = null;
        this.table = new Object[0];
        this.kind = 0;
        this.size = 0;
        this.alternate = this;
    }

    public PackedImmutableMap(Object hashTable, Object[] entries, int i, PackedImmutableMap inverse) {
        this.keyTable = hashTable;
        this.table = entries;
        this.kind = 1;
        this.size = i;
        this.alternate = inverse;
    }

    @Override
    public Object writeReplace() {
        return super.writeReplace();
    }

    @Override
    public final Object get(Object obj) {
        // kind tells the lookup which side of the entries is the key, so the inverse answers by
        // value.
        Object value = PackedHashTable.lookup(this.keyTable, this.table, this.size, this.kind, obj);
        if (value == null) {
            return null;
        }
        return value;
    }

    @Override
    public final int size() {
        return this.size;
    }
}
