// Stand-in for the old ad SDK's Ad (an ad service cannot be had here): what an AdListener is told about.
package com.google.ads;

public interface Ad {
}
