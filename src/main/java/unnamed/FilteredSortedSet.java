/*
 * Sorted view of another set that exposes only the elements the predicate accepts. Range views
 * wrap the underlying set's range views with the same predicate, so filtering happens during each
 * read and no copy is made.
 */
package unnamed;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

public final class FilteredSortedSet extends FilteredSet implements SortedSet {

    public FilteredSortedSet(Set set, FilterPredicate predicate) {
        super(set, predicate);
    }

    @Override
    public final Comparator comparator() {
        // Ordering is the underlying set's, since filtering removes elements without reordering
        // them.
        return ((SortedSet) this.unfiltered).comparator();
    }

    @Override
    public final Object first() {
        Iterator it = this.unfiltered.iterator();
        // The getClass calls act as null checks on the iterator and the predicate.
        it.getClass();
        FilterPredicate predicate = this.predicate;
        predicate.getClass();
        // Scans in ascending order and returns the first element the predicate accepts; if none is
        // accepted, NoSuchElementException is thrown.
        while (it.hasNext()) {
            Object next = it.next();
            if (predicate.apply(next)) {
                return next;
            }
        }
        ArgChecks.throwNoSuchElement();
        return null;
    }

    @Override
    public final SortedSet headSet(Object obj) {
        return new FilteredSortedSet(((SortedSet) this.unfiltered).headSet(obj), this.predicate);
    }

    @Override
    public final Object last() {
        SortedSet sortedSet = (SortedSet) this.unfiltered;
        // Walks downward from the top. Example: for {1, 2, 3} with an even-only predicate, 3 is
        // rejected, headSet(3) leaves {1, 2}, and 2 is returned. When nothing matches, last() on
        // an empty head set throws NoSuchElementException.
        while (true) {
            Object last = sortedSet.last();
            if (this.predicate.apply(last)) {
                return last;
            }
            sortedSet = sortedSet.headSet(last);
        }
    }

    @Override
    public final SortedSet subSet(Object obj, Object obj2) {
        return new FilteredSortedSet(((SortedSet) this.unfiltered).subSet(obj, obj2), this.predicate);
    }

    @Override
    public final SortedSet tailSet(Object obj) {
        return new FilteredSortedSet(((SortedSet) this.unfiltered).tailSet(obj), this.predicate);
    }
}
