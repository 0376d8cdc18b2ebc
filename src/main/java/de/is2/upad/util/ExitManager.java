/*
 * A SecurityManager that throws from checkExit and allows every other check. It captures the
 * manager in place when it is constructed, so a caller can restore that one after installing this.
 */
package de.is2.upad.util;

import java.security.Permission;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * While installed, refuses System.exit and permits everything else.
 */
@Component("exitManager")
@Scope("singleton")
public class ExitManager extends SecurityManager {

    /**
     * Captured when the bean is created, not when it is installed; RulesTest restores it
     * afterwards.
     */
    private final SecurityManager originalSecurityManager = System.getSecurityManager();

    @Override
    public void checkExit(int status) {
        // Makes System.exit and Runtime.exit fail in the caller, for example with "System.exit(1)
        // refused", instead of ending the JVM.
        throw new SecurityException("System.exit(" + status + ") refused");
    }

    /**
     * The empty body grants every permission, including setSecurityManager, so this manager can be
     * replaced again.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    public SecurityManager getOriginalSecurityManager() {
        return originalSecurityManager;
    }
}
