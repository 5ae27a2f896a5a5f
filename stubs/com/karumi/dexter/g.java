// Dexter stand-in: the listener that reports to the screen.
package com.karumi.dexter;

import com.karumi.dexter.a.b.a_2;

public class g extends f {
    public g(a_2 activity) {
        super(activity);
    }
}
