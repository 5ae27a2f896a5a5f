// Dexter stand-in: hands each report on to its listeners.
package com.karumi.dexter;

import com.karumi.dexter.a.b.a_2;

public class f implements a_2 {
    private final a_2[] listeners;

    public f(a_2... listeners) {
        this.listeners = listeners;
    }

    @Override
    public void a() {
        for (a_2 listener : listeners) {
            listener.a();
        }
    }

    @Override
    public void a(j token) {
        for (a_2 listener : listeners) {
            listener.a(token);
        }
    }

    @Override
    public void b() {
        for (a_2 listener : listeners) {
            listener.b();
        }
    }
}
