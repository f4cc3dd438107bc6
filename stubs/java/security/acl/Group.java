// Stand-in for java.security.acl.Group, which Java 14 took out of the JDK and the server's
// security layer still loads for every web application. Patched into java.base by stubs/start.sh.
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
