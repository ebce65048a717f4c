/*
 * Blurs a bitmap in one of two ways, chosen by API level. On JELLY_BEAN_MR1 and later,
 * blurWithStack hands the work to blurWithRenderScript, which runs the platform's intrinsic blur
 * into a new ARGB_8888 bitmap. On older levels it runs a stack blur in Java over an int pixel
 * array. That blur makes a horizontal pass into separate red, green and blue arrays, then a
 * vertical pass that writes back into the pixel array. Both methods are static and share no state.
 */
package com.galdavex.createvideostatus.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.lang.reflect.Array;

public class BitmapBlur {

    /**
     * Blur with RenderScript
     */
    @SuppressLint({"NewApi"})
    public static Bitmap blurWithRenderScript(Bitmap bitmap, int radius, Context context) {
        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, overlay);
        // The intrinsic accepts radii above 0 and up to 25; any other value makes this call throw.
        blurScript.setRadius(radius);
        blurScript.setInput(input);
        blurScript.forEach(output);
        // forEach writes into the allocation, not the bitmap, so copyTo is needed to get the
        // result into overlay before the context is destroyed.
        output.copyTo(overlay);
        renderScript.destroy();
        return overlay;
    }


    /**
     * On the RenderScript path the result is a new bitmap and canReuseInBitmap is ignored. On the
     * older path the result is either the input bitmap itself or a mutable copy of it. On that
     * path the result is null when radius is below 1.
     */
    public static Bitmap blurWithStack(Bitmap bitmap, int radius, boolean canReuseInBitmap, Context context) {
        Bitmap blurred = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blurred = blurWithRenderScript(bitmap, radius, context);
        } else {
            // Reusing writes the blur into the caller's bitmap, which must then be mutable for
            // setPixels to succeed.
            if (canReuseInBitmap) {
                blurred = bitmap;
            } else {
                blurred = bitmap.copy(bitmap.getConfig(), true);
            }
            if (radius < 1) {
                blurred = null;
            } else {
                // Stack blur: a horizontal pass into separate channel arrays, then a vertical pass back into the pixels
                int width = blurred.getWidth();
                int height = blurred.getHeight();
                int pixelCount = width * height;
                int[] pixels = new int[pixelCount];
                blurred.getPixels(pixels, 0, width, 0, 0, width, height);
                int widthMax = width - 1;
                int heightMax = height - 1;
                // div is the window width. With radius 2 it is 5, and the weights over offsets
                // -2..2 are 1,2,3,2,1, which sum to 9.
                int div = radius + radius + 1;
                int[] reds = new int[pixelCount];
                int[] greens = new int[pixelCount];
                int[] blues = new int[pixelCount];
                int[] edgeOffsets = new int[Math.max(width, height)];
                // divSum, (radius+1) squared, equals that weight sum, so divideTable turns any
                // weighted channel sum into its average without a division per pixel. For radius 2
                // the table has 2304 entries, and the largest possible sum, 255*9=2295, maps to
                // 255.
                int halfDiv = div + 1 >> 1;
                int divSum = halfDiv * halfDiv;
                int tableSize = divSum * 256;
                int[] divideTable = new int[tableSize];
                for (int index = 0; index < tableSize; index++) {
                    divideTable[index] = index / divSum;
                }
                // Circular buffer of div RGB triples that holds the values inside the window;
                // stackPointer marks its center slot.
                int[][] stack = (int[][]) Array.newInstance(int.class, div, 3);
                int radiusPlusOne = radius + 1;
                int pixelIndex = 0;
                int rowOffset = 0;
                for (int y = 0; y < height; y++) {
                    int redSum = 0;
                    int greenSum = 0;
                    int blueSum = 0;
                    int redOutSum = 0;
                    int greenOutSum = 0;
                    int blueOutSum = 0;
                    int redInSum = 0;
                    int greenInSum = 0;
                    int blueInSum = 0;
                    // Primes the window for x = 0. Offsets left of the image clamp to column 0 and
                    // offsets past the right edge clamp to widthMax, so edge pixels are repeated.
                    // Here pixelIndex is y*width, the start of the row.
                    for (int offset = -radius; offset <= radius; offset++) {
                        int pixel = pixels[Math.min(widthMax, Math.max(offset, 0)) + pixelIndex];
                        int[] entry = stack[offset + radius];
                        entry[0] = (pixel & 0xff0000) >> 16;
                        entry[1] = (pixel & 0xff00) >> 8;
                        entry[2] = pixel & 0xff;
                        int weight = radiusPlusOne - Math.abs(offset);
                        redSum += entry[0] * weight;
                        greenSum += entry[1] * weight;
                        blueSum += entry[2] * weight;
                        // inSum holds the right half (offsets above 0) and outSum holds the center
                        // and left half. Each step subtracts outSum and adds the new inSum, which
                        // shifts every weight by one without recomputing the sum.
                        if (offset > 0) {
                            redInSum += entry[0];
                            greenInSum += entry[1];
                            blueInSum += entry[2];
                        } else {
                            redOutSum += entry[0];
                            greenOutSum += entry[1];
                            blueOutSum += entry[2];
                        }
                    }
                    int stackPointer = radius;
                    for (int x = 0; x < width; x++) {
                        reds[pixelIndex] = divideTable[redSum];
                        greens[pixelIndex] = divideTable[greenSum];
                        blues[pixelIndex] = divideTable[blueSum];
                        redSum -= redOutSum;
                        greenSum -= greenOutSum;
                        blueSum -= blueOutSum;
                        // This index is the oldest slot, the window's left end. Its values leave
                        // outSum, and the slot is then overwritten with the pixel entering on the
                        // right.
                        int[] entry = stack[(stackPointer - radius + div) % div];
                        redOutSum -= entry[0];
                        greenOutSum -= entry[1];
                        blueOutSum -= entry[2];
                        // The entering column, x+radius+1 clamped to widthMax, depends only on x,
                        // so it is computed on the first row and reused for all later rows.
                        if (y == 0) {
                            edgeOffsets[x] = Math.min(x + radius + 1, widthMax);
                        }
                        int pixel = pixels[edgeOffsets[x] + rowOffset];
                        entry[0] = (pixel & 0xff0000) >> 16;
                        entry[1] = (pixel & 0xff00) >> 8;
                        entry[2] = pixel & 0xff;
                        redInSum += entry[0];
                        greenInSum += entry[1];
                        blueInSum += entry[2];
                        redSum += redInSum;
                        greenSum += greenInSum;
                        blueSum += blueInSum;
                        stackPointer++;
                        stackPointer %= div;
                        // After the pointer advances, the new center moves from the incoming half
                        // to the outgoing half, which keeps the split aligned with the window.
                        int[] nextEntry = stack[stackPointer % div];
                        redOutSum += nextEntry[0];
                        greenOutSum += nextEntry[1];
                        blueOutSum += nextEntry[2];
                        redInSum -= nextEntry[0];
                        greenInSum -= nextEntry[1];
                        blueInSum -= nextEntry[2];
                        pixelIndex++;
                    }
                    rowOffset += width;
                }
                for (int x = 0; x < width; x++) {
                    int offset = -radius;
                    int blueSum = 0;
                    int redOutSum = 0;
                    int greenOutSum = 0;
                    int blueOutSum = 0;
                    int redInSum = 0;
                    int greenInSum = 0;
                    int blueInSum = 0;
                    // rowStart begins radius rows above the image. Math.max clamps those reads to
                    // row 0, and the check below stops rowStart advancing past the last row, so
                    // the top and bottom rows are repeated.
                    int rowStart = offset * width;
                    int redSum = 0;
                    int greenSum = 0;
                    for (; offset <= radius; offset++) {
                        int readIndex = Math.max(0, rowStart) + x;
                        int[] entry = stack[offset + radius];
                        entry[0] = reds[readIndex];
                        entry[1] = greens[readIndex];
                        entry[2] = blues[readIndex];
                        int weight = radiusPlusOne - Math.abs(offset);
                        redSum += reds[readIndex] * weight;
                        greenSum += greens[readIndex] * weight;
                        blueSum += blues[readIndex] * weight;
                        if (offset > 0) {
                            redInSum += entry[0];
                            greenInSum += entry[1];
                            blueInSum += entry[2];
                        } else {
                            redOutSum += entry[0];
                            greenOutSum += entry[1];
                            blueOutSum += entry[2];
                        }
                        if (offset < heightMax) {
                            rowStart += width;
                        }
                    }
                    int writeIndex = x;
                    int stackPointer = radius;
                    for (int y = 0; y < height; y++) {
                        // Only the RGB bits are replaced; the alpha byte of the original pixel is
                        // kept, because alpha is never blurred.
                        pixels[writeIndex] = pixels[writeIndex] & ~0xffffff | divideTable[redSum] << 16 | divideTable[greenSum] << 8 | divideTable[blueSum];
                        redSum -= redOutSum;
                        greenSum -= greenOutSum;
                        blueSum -= blueOutSum;
                        int[] entry = stack[(stackPointer - radius + div) % div];
                        redOutSum -= entry[0];
                        greenOutSum -= entry[1];
                        blueOutSum -= entry[2];
                        if (x == 0) {
                            // Same reuse as in the horizontal pass, filled on the first column,
                            // but stored as the entering row's start offset (row times width).
                            edgeOffsets[y] = Math.min(y + radiusPlusOne, heightMax) * width;
                        }
                        int sourceIndex = edgeOffsets[y] + x;
                        entry[0] = reds[sourceIndex];
                        entry[1] = greens[sourceIndex];
                        entry[2] = blues[sourceIndex];
                        redInSum += entry[0];
                        greenInSum += entry[1];
                        blueInSum += entry[2];
                        redSum += redInSum;
                        greenSum += greenInSum;
                        blueSum += blueInSum;
                        stackPointer++;
                        stackPointer %= div;
                        int[] nextEntry = stack[stackPointer];
                        redOutSum += nextEntry[0];
                        greenOutSum += nextEntry[1];
                        blueOutSum += nextEntry[2];
                        redInSum -= nextEntry[0];
                        greenInSum -= nextEntry[1];
                        blueInSum -= nextEntry[2];
                        writeIndex += width;
                    }
                }
                blurred.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        }
        return blurred;
    }
}
