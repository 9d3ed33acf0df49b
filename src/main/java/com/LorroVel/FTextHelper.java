/*
 * Measures and rasterizes single glyphs with Android text rendering for native code. A single
 * lazily created TextPaint and two Roboto typefaces are shared; each static call first sets the
 * typeface and size on that paint and then measures. calcKerning and calcLineHeight return
 * numbers, while draw renders the first character into an 8-bit alpha bitmap and hands its pixels
 * and metrics to nativeDrawed. Because every call reconfigures the shared paint, callers on more
 * than one thread need outside serialization.
 */
package com.LorroVel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FTextHelper
{
	TextPaint textPaint = null;
	Typeface  faceNormal = null;
	Typeface  faceBold = null;
	static FTextHelper instance;
	
	/**
	 * Builds the shared paint and typefaces on first use; the lazy creation has no locking.
	 */
	static FTextHelper getInstance()
	{
		if( instance == null )
		{
			instance = new FTextHelper();
			
			instance.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			
			instance.faceNormal = Typeface.create("Roboto", Typeface.NORMAL);
			instance.faceBold   = Typeface.create("Roboto", Typeface.BOLD);
		}
		return instance;
	}

	/**
	 * The pair's right edge minus (the first character's advance plus the second character's right
	 * edge). For example a pair right of 17, an advance of 10 and a char2 right of 8 give -1, so
	 * the pair sits 1 pixel tighter. char1 must be a single character for index 2 to end at char2.
	 */
	public static float calcKerning(String char1, String char2, float size, boolean bBold_)
	{
		FTextHelper helper = getInstance();
		TextPaint textPaint = helper.textPaint;
		textPaint.setTypeface( bBold_ ? helper.faceBold : helper.faceNormal );
		textPaint.setTextSize(size);
		
		Rect boundsChar2 = new Rect();
		textPaint.getTextBounds(char2, 0, 1, boundsChar2);
		
		Rect boundsPair = new Rect();
		textPaint.getTextBounds(char1 + char2, 0, 2, boundsPair);
		
		float[] charWidths = new float[1];
		textPaint.getTextWidths(char1, 0, 1, charWidths);
		
		return boundsPair.right - (charWidths[0] + boundsChar2.right);
	}

	public static float calcLineHeight(float size, boolean bBold_)
	{
		FTextHelper helper = getInstance();
		TextPaint textPaint = helper.textPaint;
		textPaint.setTypeface( bBold_ ? helper.faceBold : helper.faceNormal );
		textPaint.setTextSize(size);
		
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// ascent is negative, so ascent -30, descent 8 and leading 0 give 38.
		return metrics.descent - metrics.ascent + metrics.leading;
	}
	
	/**
	 * widthMultiple must be nonzero, since the modulo below would throw otherwise. Metrics are
	 * taken from the first character only.
	 */
	public static void draw(long nativePtr, int widthMultiple, String text, float size, boolean bBold_)
	{
		FTextHelper helper = getInstance();
		TextPaint textPaint = helper.textPaint;
		textPaint.setTypeface( bBold_ ? helper.faceBold : helper.faceNormal );
		textPaint.setTextSize(size);
		
		float advance = 0;
		{
			float[] charWidths = new float[1];
			textPaint.getTextWidths(text, 0, 1, charWidths);
			advance = charWidths[0];
		}
		
		Rect bounds_rect = new Rect();
		textPaint.getTextBounds(text, 0, 1, bounds_rect);

		float height = 0;
		{
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			height = (metrics.descent - metrics.ascent + metrics.leading); 
		}
		
        // width is rounded up to a multiple of widthMultiple
        int w = (int)Math.ceil(bounds_rect.width());
        // e.g. w 13 with widthMultiple 4 becomes 16. Height is not rounded.
        if( w % widthMultiple != 0 ) w += widthMultiple - w % widthMultiple;
        
        int h = (int)Math.ceil(bounds_rect.height());
        // A glyph with empty bounds, such as a space, still reports its advance and line height,
        // with a 0x0 size and null pixels.
        if( w<=0 || h<=0 )
        {
        	// The bottom is negated to give a y-up offset from the baseline: a glyph reaching 3
        	// pixels below the baseline passes -3.
        	nativeDrawed(nativePtr, 0, 0, null, bounds_rect.left, -bounds_rect.bottom, bounds_rect.right-bounds_rect.left, bounds_rect.bottom-bounds_rect.top, advance, height);
        	return;
        }
        // ALPHA_8 stores one byte per pixel, which is why the buffer below is exactly width times
        // height bytes.
        Bitmap bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ALPHA_8 );
        
        Canvas cv = new Canvas( bmp );
        // Drawing at (-left, -top) moves the glyph's bounding box to the bitmap's origin.
        cv.drawText( text, -bounds_rect.left, -bounds_rect.top, textPaint );
        
        final byte[] bytes = new byte[ bmp.getWidth() * bmp.getHeight() ];
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.nativeOrder());
        bmp.copyPixelsToBuffer(buf);
        
        nativeDrawed(nativePtr, bmp.getWidth(), bmp.getHeight(), bytes, bounds_rect.left, -bounds_rect.bottom, bounds_rect.right-bounds_rect.left, bounds_rect.bottom-bounds_rect.top, advance, height);
    }//draw
	
	private static native void nativeDrawed(long nativePtr, int texWidth, int texHeight, byte[] pixels, float boundLeft, float boundTop, float boundWidth, float boundHeight, float advance, float lineHeight);
}
