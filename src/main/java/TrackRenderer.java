/*
 * Loads a tile-based track from resources and draws the visible window of it with incremental
 * scrolling, then answers surface and checkpoint queries against the same tile bytes. loadTrack
 * must run first: it parses the text info file into dimensions, rectangles, surface type and
 * checkpoints, then reads one byte per tile. draw keeps two screen-sized images and redraws only
 * tiles that were not fully visible in the previous frame, shifting the rest. probeCollision and
 * checkCheckpoint read trackData, surfaceType and the checkpoint arrays set by loadTrack, while
 * reset and releaseResources clear that state between races.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer {
	private final int anchor = Graphics.TOP | Graphics.LEFT;
	
	/**
	 * Inclusive tile-byte ranges indexed by surfaceType (0..2). For example, on surface 1 a byte
	 * from 0 to 37 is wall, 38 to 42 is slow and 43 to 59 is gravel.
	 */
	public final int[] wallMin = {0, 0, 0};
	public final int[] wallMax = {30, 37, 33};
	
	public final int[] slowMin = {31, 38, 34};
	public final int[] slowMax = {44, 42, 42};
	
	public final int[] gravelMin = {45, 43, 43};
	public final int[] gravelMax = {61, 59, 59};
	
	public final int[] roadMin = {62, 60, 60};
	public final int[] roadMax = {69, 67, 69};
	
	public int trackWidth, trackHeight;
	public int pixelWidth, pixelHeight;
	public int visibleCols, visibleRows;
	
	/**
	 * Must stay 16, because draw, loadTrack and probeCollision use >>4, <<4 and &0xF directly.
	 */
	public final int tileSize = 1 << 4;
	
	private Image tileImage;
	
	public byte[] trackData;
	private int tileRowStart, tileRowEnd, tileColStart, tileColEnd;
	private int pixelOffsetX, pixelOffsetY;
	private int lastX, lastY;
	/**
	 * Tile range that was fully visible last frame; draw reuses tiles inside it by shifting the
	 * cached image and redraws tiles outside it.
	 */
	private int drawRowStart, drawRowEnd, drawColStart, drawColEnd;
	
	private int stepCount  = 0;
	
	private int scanPos = 0;
	
	private int screenWidth, screenHeight;
	private Image backBuffer, frameImage;
	
	/**
	 * Pixel coordinates, since loadTrack multiplies the tile values from the info file by
	 * tileSize.
	 */
	public int startLeft, startTop, startRight, startBottom, finishLeft, finishTop, finishRight, finishBottom;
	
	private int surfaceType;
	private int readPos = 0;
	
	public int particleType = 0;
	public int[] checkpointX;
	public int[] checkpointY;
	public int checkpointIndex;
	
	private boolean needsRedraw = true;
	private int tileSet;
	
	/**
	 * Integer division, so a 240x320 screen gives 15 columns and 20 rows.
	 */
	public TrackRenderer(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		visibleCols = screenWidth / tileSize;
		visibleRows = screenHeight / tileSize;
		
		checkpointX = new int[2];
		checkpointY = new int[2];
		
		backBuffer = Image.createImage(screenWidth, screenHeight);
		frameImage = Image.createImage(screenWidth, screenHeight);
	}
	
	public void loadTrack(int x) {
		String text = "";
		readPos = 0;
		
		// Track index 0 reads info1.txt.
		x+=1;
		
		needsRedraw = true;
		
		// estraggo il contenuto del file in forma testuale
		try {
			// apro il file
			DataInputStream in = new DataInputStream(
				getClass().getResourceAsStream("/Game/Tracks/info" + x + ".txt")
			);
			
			// leggo il contenuto
			char temp = (char)in.readUnsignedByte();
			// Text ends at '^'. If the stream ends first, the exception is caught and only the
			// text read so far is parsed.
			while(temp != '^') {
				text += temp;
				temp = (char)in.readUnsignedByte();
			}
			in.close();
			// deallocate resources
			in = null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		checkpointIndex = 0;
		// Field order in the info file: data file name, tile set, width, height, four start
		// values, four finish values, surface type, particle type, then two checkpoint x/y pairs.
		String filename = readLine(text);
		
		tileSet = Integer.parseInt(readLine(text));
		
		// A tile set other than 0, 1 or 2 leaves tileImage unchanged.
		try {
			if(tileSet == 0) tileImage = Image.createImage("/Game/Tracks/tarmac_tiles.png"); // asfalto
			if(tileSet == 1) tileImage = Image.createImage("/Game/Tracks/mud_tiles.png"); // fango
			if(tileSet == 2) tileImage = Image.createImage("/Game/Tracks/snow_tiles.png"); // snow
		} catch(IOException e) { e.printStackTrace(); }
		
		trackWidth = Integer.parseInt(readLine(text));
		trackHeight = Integer.parseInt(readLine(text));
		
		pixelWidth = trackWidth * tileSize;
		pixelHeight = trackHeight * tileSize;
		
		startLeft = Integer.parseInt(readLine(text)) * tileSize;
		startTop = Integer.parseInt(readLine(text)) * tileSize;
		startRight = Integer.parseInt(readLine(text)) * tileSize;
		startBottom = Integer.parseInt(readLine(text)) * tileSize;
		finishLeft = Integer.parseInt(readLine(text)) * tileSize;
		finishTop = Integer.parseInt(readLine(text)) * tileSize;
		finishRight = Integer.parseInt(readLine(text)) * tileSize;
		finishBottom = Integer.parseInt(readLine(text)) * tileSize;
		
		surfaceType = Integer.parseInt(readLine(text));
		
		particleType = Integer.parseInt(readLine(text));
		
		for(int i=0;i<2;i++) {
			// <<4 equals multiplying by tileSize, which puts checkpoints in pixels.
			checkpointX[i] = Integer.parseInt(readLine(text)) << 4;
			checkpointY[i] = Integer.parseInt(readLine(text)) << 4;
		}
		
		// Row-major layout: tile (col, row) is at col + row * trackWidth, as draw and
		// probeCollision index it.
		trackData = new byte[ (trackWidth * trackHeight) ];
		
		// estraggo il contenuto del file in forma non testuale
		try {
			// apro il file
			DataInputStream in = new DataInputStream(
				getClass().getResourceAsStream("/Game/Tracks/" + filename)
			);
			
			// leggo il contenuto
			for(int i=0; i < trackWidth*trackHeight; i++) {
				trackData[i] = (byte)in.readUnsignedByte();
			}
			
			in.close();
			// deallocate resources
			in = null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Scans from readPos to the next '\n', advances readPos past it and drops the character before
	 * it, so lines are expected to end in two characters such as CR LF. It returns "" when no
	 * newline remains.
	 */
	private String readLine(String s) {
		String text = "";
		
		try {
			for(int i = readPos; ; i++) {
				char temp = s.charAt(i);
				if(temp == '\n') {
					readPos = i+1;
					// scarta il carattere prima del fine riga
					return text.substring(0,text.length()-1);
				}
				text += temp;
			}
		}
		catch(Exception e) { return ""; }
	
	}
	
	/**
	 * offsetX/offsetY are the pixel coordinates of the screen's top-left corner on the track.
	 */
	public void draw(Graphics src, int offsetX, int offsetY) {
		tileRowStart = offsetY >> 4; // indice della prima riga di tile da disegnare
		tileColStart = offsetX >> 4; // indice della prima colonna di tile da disegnare
		// For example, offsetX 40 gives tileColStart 2 and pixelOffsetX -8, so the first column
		// starts 8 pixels off-screen.
		pixelOffsetX = -(offsetX & 0x000F); // offset (in pixel) della prima colonna
		pixelOffsetY = -(offsetY & 0x000F); // offset (in pixel) della prima riga
		
		// A partial offset makes one more row or column visible, so the end index grows by one.
		tileRowEnd = tileRowStart + visibleRows + (pixelOffsetY == 0 ? 0 : 1);
		tileColEnd = tileColStart + visibleCols + (pixelOffsetX == 0 ? 0 : 1);
		
		if(needsRedraw) {
			bufferGraphics = backBuffer.getGraphics();
			bufferGraphics.setClip(0,0,screenWidth,screenHeight);
			
			// With every bound at -1, the test in the loop is true for every tile, so a fresh
			// track or a reset redraws all tiles.
			drawRowStart = -1;
			drawColStart = -1;
			drawRowEnd = -1;
			drawColEnd = -1;
			
			lastX = offsetX;
			lastY = offsetY;
			
			needsRedraw = false;
		}
		
		bufferGraphics = backBuffer.getGraphics();
		frameGraphics = frameImage.getGraphics();
		frameGraphics.setClip(0,0,screenWidth,screenHeight);
		// Shifts the previous frame by the scroll delta into frameImage, so the copy never reads
		// from the image it writes.
		frameGraphics.drawImage(backBuffer,lastX-offsetX,lastY-offsetY,anchor);
		
		int temp1 = pixelOffsetY;
		for(int y = tileRowStart; y < tileRowEnd; y++) {
			int temp2 = pixelOffsetX;
			for(int x = tileColStart; x < tileColEnd; x++) {
				// Only tiles outside the range that was fully drawn last frame are painted again.
				if(y < drawRowStart || y >= drawRowEnd || x < drawColStart || x >= drawColEnd) {
					byte tileIndex = trackData[x + y * trackWidth];
					frameGraphics.setClip(temp2, temp1, tileSize, tileSize);
					// The tile image is a vertical strip of 16-pixel tiles; the clip shows only
					// tile tileIndex, which is found tileIndex*16 pixels down the strip.
					frameGraphics.drawImage(tileImage,temp2,temp1-(tileIndex << 4),anchor);
				}
				temp2 += tileSize;
			}
			temp1 += tileSize;
		}
		
		// Copies the finished frame back so the next call can shift it again.
		bufferGraphics.drawImage(frameImage,0,0,anchor);
		
		src.setClip(0,0,screenWidth,screenHeight);
		src.drawImage(backBuffer,0,0,anchor);
		
		drawRowStart = tileRowStart;
		drawColStart = tileColStart;
		drawRowEnd = tileRowEnd;
		drawColEnd = tileColEnd;
		
		// Edge tiles were only partly on screen, so they leave the cached range and are redrawn
		// next frame. With offsetX 40 and 15 columns, columns 2..18 are drawn and 3..17 are
		// cached.
		if(pixelOffsetY != 0) { drawRowStart++; drawRowEnd--; }
		if(pixelOffsetX != 0) { drawColStart++; drawColEnd--; }
		
		lastX = offsetX;
		lastY = offsetY;
	}
	
	/**
	 * Maps a 0..255 heading into four quarter bands and rotates mode by 0, 2, 4 or 6 steps modulo
	 * 8. For example, mode 3 with heading 100 gives 7.
	 */
	private int turnOffset(int mode, int value) {
		if (value > 223 || value < 32)
		{
			return mode;
		}
		else if (value > 31 && value < 96)
		{
			return (mode + 2) % 8;
		}
		else if (value > 95 && value < 160)
		{
			return (mode + 4) % 8;
		}
		else if (value > 159 && value < 224)
		{
			return (mode + 6) % 8;
		}
		else return -3;
		
	}

	/**
	 * Returns a turnOffset value when two adjacent corner probes both lie on wall tiles. Otherwise
	 * it returns -2 for gravel, -1 for a slow surface or -3 for anything else under the car's
	 * centre tile. The front pair counts only when speed > 0 and the rear pair only when speed <
	 * 0.
	 */
	public int probeCollision(int x, int y, int carSize, int stepX, int stepY, int speed, int heading) {
		// quattro punti agli angoli dell'auto, ruotati secondo l'angolo
		int margin = 8;
		// Each corner is offset by ±8 pixels along two axes taken from SineTable at heading and
		// heading+64, both masked to 0..255. Each product is scaled down by 2^15, then the pixel
		// result is turned into a tile index with >>4.
		probeX1 = (x + (-margin * SineTable.values[heading+64 & 0xFF] >> 15) - (-margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeY1 = (y + (-margin * SineTable.values[heading+64 & 0xFF] >> 15) + (-margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeX2 = (x + (margin * SineTable.values[heading+64 & 0xFF] >> 15) - (-margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeY2 = (y + (-margin * SineTable.values[heading+64 & 0xFF] >> 15) + (margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeX3 = (x + (margin * SineTable.values[heading+64 & 0xFF] >> 15) - (margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeY3 = (y + (margin * SineTable.values[heading+64 & 0xFF] >> 15) + (margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeX4 = (x + (-margin * SineTable.values[heading+64 & 0xFF] >> 15) - (margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		probeY4 = (y + (margin * SineTable.values[heading+64 & 0xFF] >> 15) + (-margin * SineTable.values[heading & 0xFF] >> 15))>>4;
		
		try
		{
			// A probe that falls outside trackData throws, and the exception is caught below, so
			// the check falls through to the centre tile test.
			if((trackData[probeX1+probeY1*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX1+probeY1*trackWidth] < wallMax[surfaceType]+1) && (trackData[probeX2+probeY2*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX2+probeY2*trackWidth] < wallMax[surfaceType]+1) && speed > 0)
				return turnOffset(1, heading);
			// bordo destro
			else if((trackData[probeX2+probeY2*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX2+probeY2*trackWidth] < wallMax[surfaceType]+1) && (trackData[probeX3+probeY3*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX3+probeY3*trackWidth] < wallMax[surfaceType]+1))
				return turnOffset(3, heading);
			// bordo posteriore
			else if((trackData[probeX3+probeY3*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX3+probeY3*trackWidth] < wallMax[surfaceType]+1) && (trackData[probeX4+probeY4*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX4+probeY4*trackWidth] < wallMax[surfaceType]+1) && speed < 0)
				return turnOffset(5, heading);
			// bordo sinistro
			else if((trackData[probeX1+probeY1*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX1+probeY1*trackWidth] < wallMax[surfaceType]+1) && (trackData[probeX4+probeY4*trackWidth] > wallMin[surfaceType]-1) && (trackData[probeX4+probeY4*trackWidth] < wallMax[surfaceType]+1))
				return turnOffset(7, heading);
		}
		catch (Exception e)
		{
			System.out.println("collision x: "+x+" y: "+y);
			e.printStackTrace();
		}
		
		// Gravel is tested before the slow range; the two ranges do not overlap for any surface
		// type.
		byte trackByte =  (trackData[(x>>4)+(y>>4)* trackWidth]);
		if (trackByte > gravelMin[surfaceType]-1 && trackByte < gravelMax[surfaceType]+1)
		{
			return -2;
		}
		else if (trackByte > slowMin[surfaceType]-1 && trackByte < slowMax[surfaceType]+1)
		{
			return -1;
		}
		else return -3;
	}
	
	/**
	 * After this call, draw and probeCollision need another loadTrack.
	 */
	public void releaseResources() {
		trackData = null;
		tileImage = null;
		System.gc();
	}
	
	/**
	 * Checkpoints are passed in order, and only the current one is tested. A hit means a squared
	 * distance below 2400 pixels, which is about a 49-pixel radius: 30,30 gives 1800 and counts,
	 * while 40,40 gives 3200 and does not. After both are passed, the method always returns false.
	 */
	public boolean checkCheckpoint(int carX, int carY) {
		if (checkpointIndex > 1) return false;
		if(  (checkpointX[checkpointIndex] - carX) * (checkpointX[checkpointIndex] - carX)
			+(checkpointY[checkpointIndex] - carY) * (checkpointY[checkpointIndex] - carY)
			< 2400 )
		{
			System.out.println("PARTIAL DONE " + checkpointIndex);
			checkpointIndex++;
			return true;
		}
		return false;
	}
	
	/**
	 * Forces a full redraw on the next draw call and restarts checkpoint progress.
	 */
	public void reset() {
		needsRedraw = true;
		checkpointIndex = 0;
	}
	
	public int[] pendingTile = null;
	
	public int x = 200;
	
	public Graphics bufferGraphics;
	public Graphics frameGraphics;
	
	/**
	 * Tile coordinates of the four corner probes from the last probeCollision call.
	 */
	public int probeX1, probeX2, probeX3, probeX4, probeY1, probeY2, probeY3, probeY4;
}
