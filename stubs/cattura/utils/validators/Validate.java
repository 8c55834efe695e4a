// Stand-in for the host program's API: value checks.
package cattura.utils.validators;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers that keep the usable values.
 */
public final class Validate {

	private Validate() {
	}

	/** The values that are neither null nor empty, in order */
	public static List<String> filterValid(String... values) {
		return Arrays.stream(values).
				filter(value -> !Strings.isNullOrEmpty(value)).
				collect(Collectors.toList());
	}
}
