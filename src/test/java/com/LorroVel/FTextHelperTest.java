/*
 * Tests the text helper that measures and draws glyphs for the game: line height, kerning, and the
 * numbers each draw reports. The numbers are parsed from the last line the game logged.
 */
package com.LorroVel;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.List;

public class FTextHelperTest extends GameTest {
    /** The numbers that the game got with the last glyph drawn: the texture's size, bounds, advance and line height, then the pixels with ink. */
    static float[] lastDrawn() {
        List<String> log = gameLog();
        // Each run of characters other than digits, dot, comma and minus becomes a comma, outer
        // commas are trimmed and the rest is split; "x(42, 8.0)" gives [42, 8.0].
        String[] parts = log.get(log.size() - 1).replaceAll("[^0-9.,-]+", ",").replaceAll("^,|,$", "").split(",+");
        float[] numbers = new float[parts.length];
        for (int i = 0; i < parts.length; i++) numbers[i] = Float.parseFloat(parts[i]);
        return numbers;
    }

    @Test
    public void glyphsAreMeasuredAndDrawnForTheGame() {
        launch();
        float lineHeight = FTextHelper.calcLineHeight(32, false);
        assertTrue(lineHeight > 32 && lineHeight < 48);
        assertTrue(FTextHelper.calcKerning("A", "V", 32, false) < 0);
        assertEquals(0, FTextHelper.calcKerning("A", "A", 32, false), 0);

        FTextHelper.draw(42, 4, "i", 32, true);
        float[] drawn = lastDrawn();
        // drawn[0] echoes the first argument; the texture width in drawn[1] is the ink width in
        // drawn[5] rounded up to a multiple of 4.
        assertEquals(42, drawn[0], 0);
        float width = drawn[1], boundWidth = drawn[5];
        assertEquals(0, width % 4, 0);
        assertTrue(width >= boundWidth && width < boundWidth + 4);
        assertEquals(FTextHelper.calcLineHeight(32, true), drawn[8], 0);
        assertTrue(drawn[9] > 0);

        // A space has no ink: width 0 and no inked pixels.
        FTextHelper.draw(42, 4, " ", 32, false);
        drawn = lastDrawn();
        assertEquals(0, drawn[1], 0);
        assertEquals(0, drawn[9], 0);
    }
}
