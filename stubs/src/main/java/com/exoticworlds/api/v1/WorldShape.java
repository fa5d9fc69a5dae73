// Stand-in for the Exotic Worlds API's world shape: the topology a dimension was created with.
package com.exoticworlds.api.v1;

public interface WorldShape {
}
