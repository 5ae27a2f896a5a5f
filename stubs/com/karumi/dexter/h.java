// Dexter stand-in: granted (a) and denied (b) permissions.
package com.karumi.dexter;

import java.util.HashSet;
import java.util.Set;

public final class h {
    public final Set<String> a = new HashSet<>();
    public final Set<String> b = new HashSet<>();
}
