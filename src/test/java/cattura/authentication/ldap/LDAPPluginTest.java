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

	//<editor-fold desc="Query management">
	@Test
	void addUpdateAndDeleteKeepTheStoreInStep() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		assertTrue(plugin.addQuery(query(0, "user", "(cn=bob)")));
		assertTrue(plugin.updateQuery(query(1, "user", "(cn=carol)")));
		assertEquals(Map.of("queries[1]", query(1, "user", "(cn=carol)")), _host.store);
		assertEquals(Set.of("carol"), usernames(plugin.getUsers()));

		assertTrue(plugin.addQuery(query(0, "admin", "(cn=alice)")));
		assertTrue(plugin.deleteQuery(1));
		assertEquals(Set.of("queries[2]"), _host.store.keySet());
		assertEquals(Set.of("alice"), usernames(plugin.getUsers()));

		// the next id follows the highest one stored, not the count
		assertTrue(plugin.addQuery(query(0, "user", "(cn=bob)")));
		assertEquals(Set.of(2, 3), ids(plugin.getQueries()));
		assertEquals(Set.of("queries[2]", "queries[3]"), _host.store.keySet());
		assertFalse(plugin.deleteQuery(1));
	}

	@Test
	void addQueriesAndDeleteQueriesTryEveryEntry() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		assertFalse(plugin.addQueries(List.of(query(1, "user", "(cn=bob)"), query(1, "user", "(cn=carol)"), query(2, "admin", "(cn=alice)"))));
		assertEquals(Set.of(1, 2), ids(plugin.getQueries()));
		assertEquals(Set.of("alice", "bob"), usernames(plugin.getUsers()));

		assertFalse(plugin.deleteQueries(List.of(1, 9, 2)));
		assertTrue(plugin.getQueries().isEmpty());
		assertTrue(_host.store.isEmpty());
	}

	@Test
	void badDnOrFilterIsRefusedAndNotSaved() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		assertThrows(IllegalArgumentException.class, () -> plugin.addQuery(new LDAPPlugin.Query(0, "user", "not a dn", "(cn=bob)", null, null)));
		assertThrows(IllegalArgumentException.class, () -> plugin.addQuery(query(0, "user", "(cn=bob")));
		assertTrue(plugin.getQueries().isEmpty());
		assertTrue(_host.store.isEmpty());
	}

	@Test
	void clearQueriesEmptiesQueriesAndStore() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		plugin.addQueries(List.of(query(0, "user", "(cn=bob)"), query(0, "admin", "(cn=alice)")));
		plugin.clearQueries();
		assertTrue(plugin.getQueries().isEmpty());
		assertTrue(_host.store.isEmpty());
	}

	@Test
	void loadRestoresSavedQueries() throws Exception {
		final LDAPPlugin plugin = load(Map.of("queries[4]", Map.of("id", 4, "role", "user", "dn", PEOPLE, "filter", "(cn=bob)"), "other", "value"));
		assertEquals(Set.of(query(4, "user", "(cn=bob)")), plugin.getQueries());
	}
	//</editor-fold>
}
