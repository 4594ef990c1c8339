/*
 * Decodes one tile layer of a GameMap from a byte buffer, reading through the cursor
 * owner.gameView.readPos, which the owner's other readers share. decodeLayer reads a header, loads
 * the tile images, keeps the first tileCount bytes of a block of tileCount*4 bytes, and fills a
 * rectangle of a grid whose other cells stay -1.
 */
import javax.microedition.lcdui.Image;

public final class MapLayer {
    public byte startX;
    public byte startY;
    public byte width;
    public byte height;
    public Image[] tiles;
    public GameMap owner;
    public byte tileCount;
    public byte[] tileData;

    public MapLayer(GameMap owner) {
        this.owner = owner;
    }

    
    private void readHeader(byte[] buffer) {
        startX = buffer[owner.gameView.readPos++];
        startY = buffer[owner.gameView.readPos++];
        width = buffer[owner.gameView.readPos++];
        height = buffer[owner.gameView.readPos++];
        owner.gameView.readPos += 2;
        
        tileCount = buffer[owner.gameView.readPos++];
        loadTiles(buffer, tileCount);
    }

    public final byte[][] decodeLayer(byte[] buffer, int gridWidth, int gridHeight) {
        byte[][] tileGrid = null;

        try {
            readHeader(buffer);
            copyTileData(buffer, tileCount, owner.gameView.readPos);

            tileGrid = new byte[gridWidth][gridHeight];
            for (int i = 0; i < gridWidth; i++) {
                for (int j = 0; j < gridHeight; j++) {
                    tileGrid[i][j] = -1;
                }
            }

            // With no tiles, the rectangle bytes are not consumed and the grid comes back all -1.
            if (tileCount != 0) {
                owner.gameView.readPos += tileCount * 4;
            } else {
                tiles = null;
                return tileGrid;
            }

            // The data is stored row by row, but the grid is indexed [x][y]; startX 2 with width 3
            // fills columns 2, 3 and 4.
            for (int j = startY; j < startY + height; j++) {
                for (int i = startX; i < startX + width; i++) {
                    tileGrid[i][j] = buffer[owner.gameView.readPos++];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tileGrid;
    }

    private void loadTiles(byte[] buffer, int tileCount) {
        tiles = owner.gameView.loadSprites(buffer, tileCount, owner.gameView.readPos);
    }

    private void copyTileData(byte[] buffer, int tileCount, int readPos) {
        tileData = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileData[i] = buffer[readPos + i];
        }
    }
}
