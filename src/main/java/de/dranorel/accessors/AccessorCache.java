/*
 * Maps model objects to accessors through one lazily built cache whose loader each subclass
 * supplies. Both lookups read that cache and turn any load failure into an
 * UnsupportedTypeException. The typed lookup also checks the accessor's class.
 */
package de.dranorel.accessors;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class AccessorCache implements IAccessorCache {

    private static final XLogger logger = XLoggerFactory.getXLogger(AccessorCache.class);

    protected AccessorCache() {}

    protected abstract CacheLoader<Object, IAccessor> provideCacheLoader();

    // the cache is created lazily on first access
    private final Supplier<LoadingCache<Object, IAccessor>> cacheSupplier = Suppliers.memoize( () -> {
        logger.entry();
        logger.debug("Initializing new accessor cache");
        // Building inside the memoized supplier delays provideCacheLoader until the first lookup,
        // so a subclass's own fields are set by then; weak keys make the cache compare model
        // objects by identity, and weak values let an unused accessor be collected and rebuilt on
        // a later miss.
        LoadingCache<Object, IAccessor> result = CacheBuilder.newBuilder()
                .weakKeys()
                .weakValues()
                .build(provideCacheLoader());
        return logger.exit(result);
    });


    @Override
    public IAccessor getAccessor(Object modelObject) {
        logger.entry(modelObject);
        IAccessor result;
        try {
            // A null modelObject makes the cache throw NullPointerException, which is not caught
            // here; a loader failure arrives wrapped and is replaced by a new exception for the
            // same object.
            result = cacheSupplier.get().get(modelObject);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw logger.throwing(UnsupportedTypeException.forObjectType(modelObject));
        }
        return logger.exit(result);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends IAccessor> T getAccessor(Object modelObject, Class<T> accessorType) {
        logger.entry(modelObject);
        IAccessor result;
        try {
            result = cacheSupplier.get().get(modelObject);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw logger.throwing(UnsupportedTypeException.forObjectType(modelObject));
        }
        // Passing IAccessor.class always succeeds; a narrower type passes only if the cached
        // accessor's class is that type or a subtype.
        if (accessorType.isAssignableFrom(result.getClass())) {
            return logger.exit((T) result);
        } else {
            throw new InvalidTypeException(modelObject, accessorType);
        }
    }

}
