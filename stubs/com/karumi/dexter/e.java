// Dexter stand-in: the base listener, which does nothing.
package com.karumi.dexter;

public class e extends f {
}
