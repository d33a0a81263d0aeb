/*
 * Builds a report string from a set of LibraryVersion entries plus the set held by a registrar
 * Delegate. The fixed set is joined once at construction, while the registrar's set is read again
 * on every describe call.
 */
package l5;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class VersionReport {
    public final Delegate source;
    public final String versions;

    public VersionReport(Set set, Delegate registrar) {
        // Joined once here, so later changes to the passed set do not show in the report.
        this.versions = joinVersions(set);
        this.source = registrar;
    }

    /**
     * Returns only the fixed string when the registrar set is empty. Otherwise it appends a space
     * and the registrar's entries, reading them while holding the set's own lock. For example,
     * fixed "a/1" and registrar {b/2} give "a/1 b/2". The registrar's `target` must be a HashSet.
     */
    public final String describe() {
        String str = this.versions;
        Delegate registrar = this.source;
        Set unmodifiableSet;
        synchronized (registrar.target) {
            unmodifiableSet = Collections.unmodifiableSet((HashSet) registrar.target);
        }
        if (unmodifiableSet.isEmpty()) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(' ');
        Object obj = registrar.target;
        synchronized (obj) {
            unmodifiableSet = Collections.unmodifiableSet((HashSet) obj);
            sb.append(joinVersions(unmodifiableSet));
        }
        return sb.toString();
    }

    /**
     * Writes entries as name/version pairs separated by single spaces, in the set's iteration
     * order. An empty set gives an empty string.
     */
    public static String joinVersions(Set set) {
        StringBuilder sb = new StringBuilder();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion libraryVersion = (LibraryVersion) it.next();
            sb.append(libraryVersion.libraryName);
            sb.append('/');
            sb.append(libraryVersion.version);
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
