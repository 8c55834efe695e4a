// Stand-in for the host program's API: converts any value, such as a map parsed from JSON, to a type.
package cattura.utils.parsing.mapping;

import cattura.utils.data_structures.Either;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Function;

/**
 * Converts a value to {@code T} through Jackson, giving the converted value or the failure.
 */
public class Transformer<T> implements Function<Object, Either<T, IllegalArgumentException>> {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Class<T> _type;

	public Transformer(Class<T> type) {
		_type = type;
	}

	@Override
	public Either<T, IllegalArgumentException> apply(Object value) {
		try {
			return Either.value(MAPPER.convertValue(value, _type));
		} catch (final IllegalArgumentException exception) {
			return Either.error(exception);
		}
	}
}
