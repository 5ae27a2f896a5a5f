// Stand-in for the Dexter permission library (shrunk names): the base listener, which does nothing.
package com.karumi.dexter;

public class e extends f {
}
