package com.garlenex.fourSecure.flavor;

/** The NTact market flavor. */
public class FlavorNTactFlavor extends FlavorBase {
}
