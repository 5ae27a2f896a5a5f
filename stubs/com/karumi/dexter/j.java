// Dexter stand-in: a rationale's token; its first answer counts.
package com.karumi.dexter;

public final class j {
    private final c request;
    private boolean answered;

    j(c request) {
        this.request = request;
    }

    public void a() {
        if (!answered) {
            answered = true;
            request.e.set(true);
            request.a(request.f);
        }
    }

    public void b() {
        if (!answered) {
            answered = true;
            request.cancel();
        }
    }
}
