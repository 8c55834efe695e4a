// Stand-in for the host program's API: a user of the host's web server.
package cattura.web.server.interfaces;

import com.google.common.base.Enums;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A user that the web server lets in, with the roles that decide what it may do.
 */
public interface User {

	boolean checkPassword(String password);

	List<Role> getRoles();

	boolean isRole(String roleName);

	/** The web server's roles */
	enum Role {
		ADMIN,
		USER;

		/** The role of that name, ignoring case */
		public static Optional<Role> get(String name) {
			return Enums.getIfPresent(Role.class, name.toUpperCase(Locale.ROOT)).toJavaUtil();
		}
	}
}
