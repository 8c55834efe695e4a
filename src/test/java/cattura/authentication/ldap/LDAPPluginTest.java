package cattura.authentication.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.PluginHost;
import cattura.utils.settings.Settings;
import cattura.web.server.interfaces.User;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * LDAPPlugin loaded through the host stand-in, against the in-memory LDAP server holding {@code stubs/example.ldif}.
 */
class LDAPPluginTest {
	private static final String PEOPLE = "ou=people,dc=example,dc=com";

	private static InMemoryDirectoryServer _server;
	private PluginHost _host;

	@BeforeAll
	static void startServer() throws Exception {
		_server = LdapTestServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		_server.shutDown(true);
	}

	@AfterEach
	void stopPolling() {
		plugin().stopPollingThread();
	}

	//<editor-fold desc="Helpers">
	/** Loads the plug-in with the README's settings, on the test server's port, not enabled unless an override says so */
	private LDAPPlugin load(Map<String, Object> store, String... overrides) throws Exception {
		final Settings.Default settings = new Settings.Default();
		LdapTestServer.settings().forEach((key, value) -> settings.set((String) key, value));
		settings.set("enabled", "false");
		settings.set("port", String.valueOf(_server.getListenPort()));
		for (int i = 0; i < overrides.length; i += 2) {
			settings.set(overrides[i], overrides[i + 1]);
		}
		_host = new PluginHost(LDAPPlugin.NAME, settings, new LinkedHashMap<>(store));
		return plugin();
	}

	private LDAPPlugin plugin() {
		return (LDAPPlugin) _host.plugin;
	}

	/** The bodies of the EMIT_EVENT and HANDLE_EXCEPTION notifications sent from now on */
	private List<Object> notifications() {
		final List<Object> bodies = new CopyOnWriteArrayList<>();
		_host.facade.registerMediator(new Mediator("test") {
			@Override
			public String[] listNotificationInterests() {
				return new String[] {"EMIT_EVENT", "HANDLE_EXCEPTION"};
			}

			@Override
			public void handleNotification(INotification notification) {
				bodies.add(notification.getBody());
			}
		});
		return bodies;
	}

	private static LDAPPlugin.Query query(int id, String role, String filter) {
		return new LDAPPlugin.Query(id, role, PEOPLE, filter, null, null);
	}

	private static Set<String> usernames(Set<LDAPPlugin.LDAPUser> users) {
		return users.stream().map(LDAPPlugin.LDAPUser::getUsername).collect(Collectors.toSet());
	}

	private static Set<Integer> ids(Set<LDAPPlugin.Query> queries) {
		return queries.stream().map(LDAPPlugin.Query::getId).collect(Collectors.toSet());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
	//</editor-fold>

	@Test
	void connectAddQueryAndLogIn() throws Exception {
		load(Map.of());
		_host.call("connect", "");
		assertEquals(true, _host.call("addQuery", "{\"query\": {\"role\": \"admin\", \"dn\": \"" + PEOPLE + "\", \"filter\": \"(employeeType=admin)\"}}"));

		final Optional<User> alice = _host.login("alice", "alice-secret");
		assertTrue(alice.isPresent());
		assertEquals(List.of(User.Role.ADMIN), alice.get().getRoles());
	}
}
