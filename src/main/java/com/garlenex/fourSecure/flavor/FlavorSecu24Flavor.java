package com.garlenex.fourSecure.flavor;

/** The Secu24 market flavor. */
public class FlavorSecu24Flavor extends FlavorBase {
}
