// Stand-in for the host program's API: named settings that the host may change while a plug-in runs.
package cattura.utils.settings;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Named settings. Values may be strings, as read from a properties file, so the typed getters parse them.
 */
public interface Settings {

	Optional<Object> get(String key);

	Set<String> keys();

	/** Calls the listener after each change */
	void onUpdate(Consumer<Settings> listener);

	default Optional<String> getString(String key) {
		return get(key).map(String::valueOf);
	}

	default Optional<Boolean> getBoolean(String key) {
		return getString(key).map(value -> Boolean.valueOf(value.trim()));
	}

	default Optional<Integer> getInteger(String key) {
		return getString(key).map(value -> Integer.valueOf(value.trim()));
	}

	default Optional<Long> getLong(String key) {
		return getString(key).map(value -> Long.valueOf(value.trim()));
	}

	/** Settings held in memory; the host changes them through {@link #set} */
	class Default implements Settings {
		private final Map<String, Object> _values = new ConcurrentHashMap<>();
		private final List<Consumer<Settings>> _listeners = new CopyOnWriteArrayList<>();

		@Override
		public Optional<Object> get(String key) {
			return Optional.ofNullable(_values.get(key));
		}

		@Override
		public Set<String> keys() {
			return _values.keySet();
		}

		@Override
		public void onUpdate(Consumer<Settings> listener) {
			_listeners.add(listener);
		}

		public void set(String key, Object value) {
			_values.put(key, value);
			_listeners.forEach(listener -> listener.accept(this));
		}
	}
}
