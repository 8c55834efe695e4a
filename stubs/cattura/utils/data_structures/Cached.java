// Stand-in for the host program's API: a value computed on demand and kept until invalidated.
package cattura.utils.data_structures;

import java.util.function.Supplier;

/**
 * A value that is computed on the first {@link #get()} and kept until {@link #invalidate()}.
 */
public interface Cached<T> extends Supplier<T> {

	void invalidate();

	/** A cache over a supplier, safe to use from several threads */
	final class Default<T> implements Cached<T> {
		private final Supplier<T> _supplier;
		private T _value;
		private boolean _valid;

		private Default(Supplier<T> supplier) {
			_supplier = supplier;
		}

		public static <T> Cached<T> make(Supplier<T> supplier) {
			return new Default<>(supplier);
		}

		@Override
		public synchronized T get() {
			if (!_valid) {
				_value = _supplier.get();
				_valid = true;
			}
			return _value;
		}

		@Override
		public synchronized void invalidate() {
			_valid = false;
			_value = null;
		}
	}
}
