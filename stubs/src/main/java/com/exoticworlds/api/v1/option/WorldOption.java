// Stand-in for the Exotic Worlds API's WorldOption: a keyed, ordered creation option with its codec
// and default.
package com.exoticworlds.api.v1.option;

import com.mojang.serialization.Codec;

public record WorldOption<T>(String key, int order, Codec<T> codec, T defaultValue) {
}
