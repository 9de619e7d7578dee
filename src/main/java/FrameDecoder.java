import javax.microedition.lcdui.Image;

public class FrameDecoder {
	byte[] buffer;
	Image[] images;
	MapScreen mapScreen;
	
	public FrameDecoder(MapScreen mapScreen1) {
		mapScreen = mapScreen1;
	}

	byte[][] decodeFrame(byte[] sourceArray, int maxX, int maxY, boolean hasTransparency) {
		byte[][] destArray = null;
		
		try {
			byte x,y,w,h;

			x = sourceArray[mapScreen.imageLoader.readPos++];
			y = sourceArray[mapScreen.imageLoader.readPos++];
			w = sourceArray[mapScreen.imageLoader.readPos++];
			h = sourceArray[mapScreen.imageLoader.readPos++];

			// skip two bytes
			mapScreen.imageLoader.readPos++; mapScreen.imageLoader.readPos++;

			destArray = new byte[maxX][maxY];
			for (int i,j=0;j<destArray.length;j++)
				for (i=0;i<destArray[j].length;i++)
					destArray[j][i] = (byte) 0xFF;

			byte colorCount = sourceArray[mapScreen.imageLoader.readPos++];			
			if (colorCount == 0)
				return destArray;
			copyBuffer(sourceArray, colorCount, mapScreen.imageLoader.readPos);

			images = mapScreen.imageLoader.createImages(sourceArray, colorCount, mapScreen.imageLoader.readPos, hasTransparency);
			// each palette entry takes four bytes
			mapScreen.imageLoader.readPos += colorCount*4;
			
			for (int j,i=y;i<y+h;i++)
				for (j=x;j<x+w;j++)
					destArray[j][i] = sourceArray[mapScreen.imageLoader.readPos++];

			return destArray;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return destArray;
	}

	void copyBuffer(byte[] buffer1, int bufferLen, int pos) {
		buffer = new byte[bufferLen];
		for(int i=0;i<bufferLen;i++) buffer[i] = buffer1[pos+i];
	}
}
