/*
 * Decodes a rectangle of tile indices from a byte stream into a maxX by maxY grid, reading through
 * the shared cursor mapScreen.battle.readPos. Along the way it keeps the block's tile type bytes
 * in types and the images made from the same stream in tiles. The cursor ends just past the last
 * cell byte.
 */
import javax.microedition.lcdui.Image;

public class TileLayer {
	byte[] types;
	Image[] tiles;
	MapScreen mapScreen;
	
	public TileLayer(MapScreen mapScreen1) {
		mapScreen = mapScreen1;
	}

	byte[][] decode(byte[] sourceArray, int maxX, int maxY, boolean hasTransparency) {
		byte[][] destArray = null;
		
		try {
			byte x,y,w,h;

			x = sourceArray[mapScreen.battle.readPos++];
			y = sourceArray[mapScreen.battle.readPos++];
			w = sourceArray[mapScreen.battle.readPos++];
			h = sourceArray[mapScreen.battle.readPos++];

			// skip two bytes
			mapScreen.battle.readPos++; mapScreen.battle.readPos++;

			// Cells outside the stored rectangle keep 0xFF, which reads back as -1 as a byte.
			destArray = new byte[maxX][maxY];
			for (int i,j=0;j<destArray.length;j++)
				for (i=0;i<destArray[j].length;i++)
					destArray[j][i] = (byte) 0xFF;

			byte tileCount = sourceArray[mapScreen.battle.readPos++];			
			if (tileCount == 0)
				return destArray;
			// copyBuffer reads the tileCount bytes at the cursor without moving it.
			copyBuffer(sourceArray, tileCount, mapScreen.battle.readPos);

			tiles = mapScreen.battle.createImages(sourceArray, tileCount, mapScreen.battle.readPos, hasTransparency);
			// each tile takes four bytes
			mapScreen.battle.readPos += tileCount*4;
			
			// The first index is x and x varies fastest, so with x=2, y=1, w=3 the bytes go to
			// [2][1], [3][1], [4][1], then [2][2].
			for (int j,i=y;i<y+h;i++)
				for (j=x;j<x+w;j++)
					destArray[j][i] = sourceArray[mapScreen.battle.readPos++];

			return destArray;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return destArray;
	}

	void copyBuffer(byte[] buffer1, int bufferLen, int pos) {
		types = new byte[bufferLen];
		for(int i=0;i<bufferLen;i++) types[i] = buffer1[pos+i];
	}
}
