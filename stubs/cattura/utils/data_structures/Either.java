// Stand-in for the host program's API: a value or the failure that took its place.
package cattura.utils.data_structures;

import java.util.Optional;

/**
 * Either a value or the exception that was raised instead of it.
 */
public final class Either<V, E extends Exception> {
	private final V _val;
	private final E _error;

	private Either(V val, E error) {
		_val = val;
		_error = error;
	}

	public static <V, E extends Exception> Either<V, E> value(V val) {
		return new Either<>(val, null);
	}

	public static <V, E extends Exception> Either<V, E> error(E error) {
		return new Either<>(null, error);
	}

	public boolean hasValue() {
		return _val != null;
	}

	public V getVal() {
		return _val;
	}

	public Optional<V> asOptional() {
		return Optional.ofNullable(_val);
	}

	/** The value, or the failure thrown as it was raised */
	public V getOrRethrow() throws E {
		if (_error != null) {
			throw _error;
		}
		return _val;
	}
}
