/*
 * get returns the value for a key either from the resident map or by running the caller's loader,
 * once per key, while other callers of the same key wait on a shared future. A load first takes a
 * permit from a fair semaphore. The finished value is weighed and stored in access order, and the
 * least recently used entries are dropped until the byte total fits. One monitor guards both maps
 * and the byte total, while the counters are LongAdders summed by stats. A failed load is not
 * stored, so the next get for that key runs the loader again.
 */
package garsavex.geo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/** LRU cache bounded by the total byte weight of its values, with a limited number of concurrent loads. */
public final class ByteBudgetCache<K, V> {
  public record Stats(
      long hits,
      long loads,
      long failures,
      long evictions,
      long residentBytes,
      int residentEntries,
      int inFlight) {}

  private record Entry<V>(V value, long bytes) {}

  private final long maxBytes;
  private final ToLongFunction<V> weight;
  private final Semaphore permits;
  /**
   * Access order makes each get move its entry to the tail, so iteration starts at the least
   * recently used entry.
   */
  private final LinkedHashMap<K, Entry<V>> loaded = new LinkedHashMap<>(16, 0.75f, true);
  /**
   * Holds at most one future per key that is still loading; only the caller that inserted it runs
   * the loader.
   */
  private final HashMap<K, CompletableFuture<V>> pending = new HashMap<>();
  private final LongAdder hits = new LongAdder();
  private final LongAdder loads = new LongAdder();
  private final LongAdder failures = new LongAdder();
  private final LongAdder evictions = new LongAdder();
  /**
   * Sum of the bytes of entries in loaded; only changed under this object's monitor.
   */
  private long residentBytes;

  public ByteBudgetCache(long maxBytes, int maxConcurrentLoads, ToLongFunction<V> weight) {
    // The loader concurrency is limited to 1..64 and the byte budget must be at least 1.
    if (maxBytes < 1 || maxConcurrentLoads < 1 || maxConcurrentLoads > 64) {
      throw new IllegalArgumentException("Invalid geographic cache budget/concurrency");
    }
    this.maxBytes = maxBytes;
    this.weight = Objects.requireNonNull(weight);
    this.permits = new Semaphore(maxConcurrentLoads, true);
  }

  public V get(K key, Callable<V> loader) {
    CompletableFuture<V> future;
    boolean owner;
    synchronized (this) {
      var entry = loaded.get(key);
      if (entry != null) {
        hits.increment();
        return entry.value();
      }
      future = pending.get(key);
      owner = future == null;
      if (owner) {
        future = new CompletableFuture<>();
        pending.put(key, future);
      } else {
        // A caller that waits on another caller's load is counted as a hit, not as a load.
        hits.increment();
      }
    }
    if (owner) {
      boolean acquired = false;
      try {
        // Waits outside the monitor, so lookups of other keys are not blocked while loaders queue
        // for a permit.
        permits.acquire();
        acquired = true;
        // A null value or a negative weight is sent down the failure path, so waiters see the
        // exception too.
        V value = Objects.requireNonNull(loader.call(), "Null geographic cache value");
        long bytes = weight.applyAsLong(value);
        if (bytes < 0) {
          throw new IllegalArgumentException("Negative cache weight");
        }
        synchronized (this) {
          // A value heavier than the whole budget is still returned to every waiter but is never
          // made resident.
          if (bytes <= maxBytes) {
            loaded.put(key, new Entry<>(value, bytes));
            residentBytes += bytes;
            // The new entry is at the tail, so older entries go first. Since bytes <= maxBytes,
            // the loop stops before reaching it.
            var iterator = loaded.entrySet().iterator();
            while (residentBytes > maxBytes && iterator.hasNext()) {
              var eldest = iterator.next();
              residentBytes -= eldest.getValue().bytes();
              iterator.remove();
              evictions.increment();
            }
          }
          loads.increment();
          pending.remove(key);
        }
        future.complete(value);
      } catch (Throwable failure) {
        // Restores the interrupt flag that was cleared when acquire threw, before the future
        // fails.
        if (failure instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        synchronized (this) {
          failures.increment();
          pending.remove(key);
        }
        future.completeExceptionally(failure);
      } finally {
        if (acquired) {
          permits.release();
        }
      }
    }
    // For the loading caller and for any waiter alike, a failed load surfaces here as a
    // CompletionException that wraps the loader's exception.
    return future.join();
  }

  public synchronized Stats stats() {
    return new Stats(
        hits.sum(),
        loads.sum(),
        failures.sum(),
        evictions.sum(),
        residentBytes,
        loaded.size(),
        pending.size());
  }

  /**
   * Sums a caller-supplied measure, not the stored weight, over resident entries whose key passes
   * the predicate. It holds the monitor while the callbacks run.
   */
  public synchronized long residentWeight(Predicate<K> selected, ToLongFunction<V> measure) {
    long total = 0;
    for (var entry : loaded.entrySet()) {
      if (selected.test(entry.getKey())) {
        total += measure.applyAsLong(entry.getValue().value());
      }
    }
    return total;
  }
}
