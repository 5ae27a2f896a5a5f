// Dexter stand-in: the listener: a() granted, a(j) rationale, b() denied.
package com.karumi.dexter.a.b;

import com.karumi.dexter.j;

public interface a_2 {
    void a();

    void a(j token);

    void b();
}
