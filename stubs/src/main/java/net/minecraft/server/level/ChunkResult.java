// Stand-in for Minecraft's ChunkResult: a loaded chunk or the reason it is not available.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String message) {
        return new Fail<>(message);
    }

    T orElse(T fallback);

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public T orElse(T fallback) {
            return value;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public T orElse(T fallback) {
            return fallback;
        }
    }
}
