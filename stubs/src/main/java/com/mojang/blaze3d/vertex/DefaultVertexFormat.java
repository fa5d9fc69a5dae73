// Stand-in for blaze3d's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Only POSITION_TEX exists here; blaze3d defines many more formats.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat(List.of("Position", "UV0"));

    private DefaultVertexFormat() {
    }
}
