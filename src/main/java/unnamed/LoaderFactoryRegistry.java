/*
 * Keeps loader entries, each pairing a model class and a data class with a factory, and builds
 * loaders by matching requested types against them in registration order. visitingEntries marks
 * each entry whose factory is building at that moment. A factory that calls back into this
 * registry therefore skips its own entry instead of recursing. If a build throws, the set is
 * cleared and the exception rethrown. All three lookups are synchronized on the registry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

public final class LoaderFactoryRegistry
{
    public final LoaderFactory factory;
    public final ExceptionListPool options;
    /**
     * Lookups scan this list in order, so registration order decides the order of loaders and data
     * classes in results.
     */
    public final ArrayList entries;
    /**
     * Holds the entries whose factory.build call is on the stack, which guards nested lookups
     * against re-entering them.
     */
    public final HashSet visitingEntries;
    
    public static final LoaderFactory DEFAULT_FACTORY;
    public static final PresetLoader EMPTY_LOADER;

    public LoaderFactoryRegistry(final ExceptionListPool options) {
        entries = new ArrayList();
        visitingEntries = new HashSet();
        this.options = options;
        factory = LoaderFactoryRegistry.DEFAULT_FACTORY;
    }
    
    /**
     * An entry matches when its modelClass is clz or a supertype of it, and its dataClass is clz2
     * or a supertype; for a request of (String, InputStream), an entry for (Object, InputStream)
     * matches. Two or more matches are wrapped in a CompositeLoader, one is returned as is, none
     * with some entry skipped gives EMPTY_LOADER, and none otherwise throws
     * NoLoaderFoundException.
     */
    public final synchronized DataLoader buildLoader(final Class clz, final Class clz2) {
        try {
            final ArrayList loaders = new ArrayList();
            // entries skipped because they are already being built
            boolean ignoredAnyEntries = false;
            final ArrayList entries = this.entries;
            for (int size = entries.size(), i = 0; i < size; ++i) {
                final LoaderEntry entry = (LoaderEntry) entries.get(i);
                // The flag records that some entry was skipped, whether or not that entry would
                // have matched.
                if (this.visitingEntries.contains(entry)) {
                    ignoredAnyEntries = true;
                    continue;
                }
                if (entry.modelClass.isAssignableFrom(clz) && entry.dataClass.isAssignableFrom(clz2)) {
                    // Marking before build and unmarking after lets a nested lookup made from
                    // inside build skip this entry; a throw skips the unmark, so the catch clears
                    // the set.
                    this.visitingEntries.add(entry);
                    loaders.add(entry.factory.build(this));
                    this.visitingEntries.remove(entry);
                }
            }
            if (loaders.size() > 1) {
                final ExceptionListPool options = this.options;
                return new CompositeLoader(loaders, options);
            }
            if (loaders.size() == 1) {
                return (DataLoader) loaders.get(0);
            }
            // A miss is an error only when nothing was skipped; otherwise a nested lookup gets the
            // empty loader instead of failing.
            if (!ignoredAnyEntries) {
                throw new NoLoaderFoundException("Failed to find any ModelLoaders for model: " + clz + " and data: " + clz2);
            }
            return LoaderFactoryRegistry.EMPTY_LOADER;
        }
        catch (final Throwable t) {
            // Clears every mark, including those of outer calls still on the stack; each of those
            // frames also catches, clears and rethrows.
            this.visitingEntries.clear();
            throw t;
        }
    }
    
    /**
     * Matches on model class only, returns every built loader in a list that may be empty, and
     * raises no error when entries are skipped.
     */
    public final synchronized ArrayList internalBuildModelLoaders(final Class clazz) {
        try {
            final ArrayList list = new ArrayList();
            final ArrayList entries = this.entries;
            for (int size = entries.size(), i = 0; i < size; ++i) {
                final LoaderEntry entry = (LoaderEntry) entries.get(i);
                if (!this.visitingEntries.contains(entry) && entry.modelClass.isAssignableFrom(clazz)) {
                    this.visitingEntries.add(entry);
                    list.add(entry.factory.build(this));
                    this.visitingEntries.remove(entry);
                }
            }
            return list;
        }
        catch (final Throwable t) {
            this.visitingEntries.clear();
            throw t;
        }
    }
    
    /**
     * Collects each distinct data class among entries whose model matches, in first-seen order,
     * without calling any factory or touching visitingEntries.
     */
    public final synchronized ArrayList getDataClasses(final Class clazz) {
        final ArrayList list = new ArrayList();
        final ArrayList entries = this.entries;
        for (int size = entries.size(), i = 0; i < size; ++i) {
            final LoaderEntry entry = (LoaderEntry) entries.get(i);
            if (!list.contains(entry.dataClass) && entry.modelClass.isAssignableFrom(clazz)) {
                list.add(entry.dataClass);
            }
        }
        return list;
    }
    
    static {
        DEFAULT_FACTORY = new LoaderFactory();
        EMPTY_LOADER = new PresetLoader(2);
    }
}
