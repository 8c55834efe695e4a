// Stand-in for the host program's API: the web server's log-in, which asks each registered authenticator.
package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Holds the authenticators that plug-ins register; a log-in is let in by the first that knows the user.
 */
public class AuthenticationProxy extends Proxy {
	public static final String NAME = AuthenticationProxy.class.getName();

	private final List<BiFunction<String, String, Optional<User>>> _authenticators = new CopyOnWriteArrayList<>();

	public AuthenticationProxy() {
		super(NAME);
	}

	public void register(BiFunction<String, String, Optional<User>> authenticator) {
		_authenticators.add(authenticator);
	}

	/** Called by the web server's log-in */
	public Optional<User> authenticate(String username, String password) {
		return _authenticators.stream().
				map(authenticator -> authenticator.apply(username, password)).
				flatMap(Optional::stream).
				findFirst();
	}
}
