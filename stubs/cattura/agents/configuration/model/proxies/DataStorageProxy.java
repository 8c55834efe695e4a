// Stand-in for the host program's API: the data store in which a plug-in keeps its values by key.
package cattura.agents.configuration.model.proxies;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.mapping.Transformer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The host's data store.
 */
public final class DataStorageProxy {

	private DataStorageProxy() {
	}

	/**
	 * Values by key. In a pattern {@code *} matches any run of characters and every other character is literal.
	 */
	public interface Store {

		/** The values whose keys match, each converted to the type */
		<T> List<T> select(String pattern, Class<T> type);

		void set(String key, Object value);

		void removeSelected(String pattern);

		/** A store over a map that the host keeps */
		final class WithMap implements Store {
			private final Map<String, Object> _map;

			public WithMap(Map<String, Object> map) {
				_map = map;
			}

			@Override
			public <T> List<T> select(String pattern, Class<T> type) {
				final Pattern keys = toRegex(pattern);
				return _map.entrySet().stream().
						filter(entry -> keys.matcher(entry.getKey()).matches()).
						map(Map.Entry::getValue).
						map(new Transformer<>(type)).
						map(Either::getOrRethrow).
						collect(Collectors.toList());
			}

			@Override
			public void set(String key, Object value) {
				_map.put(key, value);
			}

			@Override
			public void removeSelected(String pattern) {
				final Pattern keys = toRegex(pattern);
				_map.keySet().removeIf(key -> keys.matcher(key).matches());
			}

			private static Pattern toRegex(String pattern) {
				return Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).
						map(Pattern::quote).
						collect(Collectors.joining(".*")));
			}
		}
	}
}
