package com.brivaria.gochat.themes;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a serialized nine-patch chunk (the bytes a compiled nine-patch carries, as stored in a
 * theme's "_chunk" column) to get the paddings a NinePatchDrawable needs.
 */
public class NinePatchChunk {

	public final Rect mPaddings = new Rect();

	/**
	 * Layout: wasDeserialized, numXDivs, numYDivs, numColors (one byte each), xDivs and yDivs
	 * offsets, paddings left, right, top and bottom, colors offset (ints in the platform's byte
	 * order), then the xDivs, yDivs and colors ints. A chunk too short for that throws.
	 */
	public static NinePatchChunk deserialize(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		buffer.get();
		int numXDivs = buffer.get() & 0xff;
		int numYDivs = buffer.get() & 0xff;
		int numColors = buffer.get() & 0xff;
		buffer.getInt();
		buffer.getInt();
		NinePatchChunk chunk = new NinePatchChunk();
		chunk.mPaddings.left = buffer.getInt();
		chunk.mPaddings.right = buffer.getInt();
		chunk.mPaddings.top = buffer.getInt();
		chunk.mPaddings.bottom = buffer.getInt();
		buffer.getInt();
		buffer.position(buffer.position() + 4 * (numXDivs + numYDivs + numColors));
		return chunk;
	}
}
