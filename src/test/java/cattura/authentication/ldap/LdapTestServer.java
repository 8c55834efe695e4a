package cattura.authentication.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The LDAP server for runs and tests: UnboundID's in-memory directory server holding {@code stubs/example.ldif}, on
 * the host of {@code stubs/ldap.properties}, accepting its {@code admin-dn} and {@code admin-password}.
 */
public final class LdapTestServer {

	private LdapTestServer() {
	}

	public static Properties settings() throws IOException {
		final Properties settings = new Properties();
		try (FileReader reader = new FileReader("stubs/ldap.properties")) {
			settings.load(reader);
		}
		return settings;
	}

	/** Starts the server on the port, or on a free one for 0 */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		final Properties settings = settings();
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials(settings.getProperty("admin-dn"), settings.getProperty("admin-password"));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(settings.getProperty("host")), port, null));
		final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/example.ldif");
		server.startListening();
		return server;
	}

	/** Runs the server on the port of {@code stubs/ldap.properties} until the process is stopped */
	public static void main(String[] args) throws Exception {
		final Properties settings = settings();
		start(Integer.parseInt(settings.getProperty("port")));
		System.out.println("LDAP server listening on " + settings.getProperty("host") + ":" + settings.getProperty("port"));
	}
}
