/*
 * Reads game data from byte buffers through a shared cursor, readPos, and draws images, sprite
 * frames and text. The array readers take a length byte stored minus 100 and advance readPos past
 * what they read, so nested readers must be called in the data's order. toShortArray and
 * toByteArray reset readPos to 0, which discards any read position in progress. Multi-byte values
 * in the length-prefixed readers are little-endian, while readShort, writeShort and readUtf16 are
 * big-endian.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteDrawer {
    public GraphicsHelper helper;
    public Graphics graphics;
    public static int[] flip_values = new int[]{0, 6, 3, 5, 2, 7, 1, 4};
    /**
     * Holds an anchor for each transform index from 0 to 7, used by the frame drawers; the values
     * equal the Graphics combinations TOP|LEFT, BOTTOM|LEFT, TOP|RIGHT and BOTTOM|RIGHT.
     */
    public int[] spriteAnchors;
    public int readPos;

    static {
        short[] rotation = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
        int[] rotation_rev = {0, 8372, 8192, 180, 8282, 270, 90, 8462};
        int[][] transformation_matrix = new int[][] {
            new int [] {1, 0, 0, 0, 1, 0},
            new int [] {1, 0, 0, 0, -1, 0},
            new int [] {-1, 0, 0, 0, 1, 0},
            new int [] {-1, 0, 0, 0, -1, 0},
            new int [] {0, -1, 0, -1, 0, 0},
            new int [] {0, 1, 0, -1, 0, 0},
            new int [] {0, -1, 0, 1, 0, 0},
            new int [] {0, 1, 0, 1, 0, 0}
        };
    }

    public SpriteDrawer() {
        int[] transformOrder = {0, 6, 4, 2, 7, 3, 1, 5};
        spriteAnchors = new int[] {20, 36, 24, 40, 20, 24, 36, 40};
        byte[] transformIndices = { 0, 6, 4, 2, 5, 3, 1, 7 };
    }

    public final void drawImage(Image src, int x, int y, int anchor) {
        graphics.drawImage(src, x, y, anchor);
    }

    /**
     * Clamps only the width and height, so the region stops at the right and bottom edges: an
     * image 100 wide with x 80 and w 40 gives w 20. The trans index is mapped through flip_values
     * before cropping.
     */
    public static Image cropImage(Image src, int x, int y, int w, int h, int trans) {
        if (x + w > src.getWidth())
            w = src.getWidth() - x;
        if (y + h > src.getHeight())
            h = src.getHeight() - y;
        return Image.createImage(src, x, y, w, h, flip_values[trans]);
    }
    
    public static String readUtf16(byte[] buffer, int offset, int length) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Each char takes two bytes, high byte first; the cast to char drops the sign
            // extension of the high byte, so 0x12, 0x34 gives 0x1234.
            result.append((char)(buffer[offset + (i << 1)] << 8 | (0xFF & buffer[offset + (i << 1) + 1])));
        }
        return result.toString();
    }


    // Array lengths are stored in the data minus 100.
    public final String[] readStringArray(byte[] buffer) {
        // A length byte of -100 gives an empty array, and lengths up to 227 fit in a signed byte.
        String[] strArray = new String[100 + buffer[readPos++]];
        for (int i = 0; i < strArray.length; i++) {
            // Each string has its own char-count byte, not offset by 100, followed by two bytes
            // per char; readPos moves past both, so a count of 3 advances it by 7.
            strArray[i] = readUtf16(buffer, readPos + 1, buffer[readPos]);
            readPos += 1 + buffer[readPos] * 2;
        }
        return strArray;
    }

    public final String[][] readStringGrid(byte[] buffer) {
        String[][] strGrid = new String[100 + buffer[readPos++]][];
        for (int i = 0; i < strGrid.length; i++) {
            strGrid[i] = readStringArray(buffer);
        }
        return strGrid;
    }

    public final byte[][][] readByteArray3d(byte[] buffer) {
        byte[][][] byteArray = new byte[100 + buffer[readPos++]][][];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = readByteArray2d(buffer);
        }
        return byteArray;
    }

    public final byte[][][][] readByteArray4d(byte[] buffer) {
        byte[][][][] byteArray = new byte[100 + buffer[readPos++]][][][];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = readByteArray3d(buffer);
        }
        return byteArray;
    }

    public final byte[][] readByteArray2d(byte[] buffer) {
        byte[][] array = new byte[100 + buffer[readPos++]][];
        for (int i = 0; i < array.length; i++) {
            array[i] = new byte[100 + buffer[readPos++]];
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = buffer[readPos++];
            }
        }
        return array;
    }

    public final int[][] readInt2dArray(byte[] buffer) {
        int[][] intArray = new int[100 + buffer[readPos++]][];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = new int[100 + buffer[readPos++]];
            for (int j = 0; j < intArray[i].length; j++) {
                // The bytes are combined low byte first; Java evaluates the readPos++ operands
                // left to right, so 0x01, 0x02, 0x00, 0x00 gives 513.
                intArray[i][j] = (buffer[readPos++] & 0xFF) | ((buffer[readPos++] & 0xFF) << 8) | ((buffer[readPos++] & 0xFF) << 16) | ((buffer[readPos++] & 0xFF) << 24);
            }
        }
        return intArray;
    }

    public final byte[] readByteArray(byte[] buffer) {
        byte[] byteRow = new byte[100 + buffer[readPos++]];
        for (int i = 0; i < byteRow.length; i++) {
            byteRow[i] = buffer[readPos++];
        }
        return byteRow;
    }

    public final short[] readShortArray(byte[] buffer) {
        short[] shortRow = new short[100 + buffer[readPos++]];
        for (int i = 0; i < shortRow.length; i++) {
            // Low byte first: 0x34, 0x12 gives 0x1234.
            shortRow[i] = (short) ((buffer[readPos++] & 0xFF) | ((buffer[readPos++] & 0xFF) << 8));
        }
        return shortRow;
    }

    public final short[][] readShort2dArray(byte[] buffer) {
        short[][] shortArray = new short[100 + buffer[readPos++]][];
        for (int i = 0; i < shortArray.length; i++) {
            shortArray[i] = new short[100 + buffer[readPos++]];
            for (int j = 0; j < shortArray[i].length; j++) {
                shortArray[i][j] = (short) ((buffer[readPos++] & 0xFF) | ((buffer[readPos++] & 0xFF) << 8));
            }
        }
        return shortArray;
    }

    public final short[][][] readShort3dArray(byte[] buffer) {
        short[][][] shortArray = new short[100 + buffer[readPos++]][][];
        for (int i = 0; i < shortArray.length; i++) {
            shortArray[i] = readShort2dArray(buffer);
        }
        return shortArray;
    }

    public final short[][][][] readShort4dArray(byte[] buffer) {
        short[][][][] shortArray = new short[100 + buffer[readPos++]][][][];
        for (int i = 0; i < shortArray.length; i++) {
            shortArray[i] = readShort3dArray(buffer);
        }
        return shortArray;
    }

    public final short[] toShortArray(byte[] buffer) {
        readPos = 0;

        // An odd-length buffer leaves its last byte unread.
        short[] shortArray = new short[buffer.length >> 1];
        for (int i = 0; i < shortArray.length; i++) {
            shortArray[i] = readShort(buffer);
        }

        return shortArray;
    }

    public final byte[] toByteArray(short[] shortArray) {
        // writeShort emits the high byte first, matching readShort, so
        // toShortArray(toByteArray(a)) returns the same values.
        readPos = 0;
        byte[] byteArray = new byte[shortArray.length << 1];
        for (int i = 0; i < shortArray.length; i++) {
            writeShort(byteArray, shortArray[i]);
        }
        return byteArray;
    }


    public final short readShort(byte[] byteArray) {
        // Big-endian: 0x12, 0x34 reads as 0x1234, and values of 0x8000 and above come back
        // negative.
        return (short) (((byteArray[readPos++] & 0xFF ) << 8) | (byteArray[readPos++] & 0xFF));
    }

    public final void writeShort(byte[] byteArray, int value) {
        byteArray [readPos++] = (byte) ((value >> 8) & 0xFF);
        byteArray [readPos++] = (byte) ((value >> 0) & 0xFF);
    }

	public final void drawShortFrame(Graphics graphics, Image img, short rects[][], short frame_data[][][], int frame, int x_offset, int y_offset) {
        // Each part of the frame is [rect index, x, y, transform], and each rects row is [x, y,
        // width, height] in img. The transform goes to drawRegion without the flip_values mapping
        // that GraphicsHelper applies, and it also picks the anchor, so it must be 0 to 7.
        for (int j = 0; j < frame_data[frame].length; j++) {
            graphics.drawRegion(img, rects[frame_data[frame][j][0]][0], rects[frame_data[frame][j][0]][1], rects[frame_data[frame][j][0]][2], rects[frame_data[frame][j][0]][3], frame_data[frame][j][3], frame_data[frame][j][1] + x_offset, frame_data[frame][j][2] + y_offset, spriteAnchors[frame_data[frame][j][3]]);
        }
    }

	public final void drawByteFrame(Graphics graphics, Image img, byte rects[][], byte frame_data[][][], int frame, int x_offset, int y_offset) {
        // Uses the same layout as drawShortFrame but with byte tables, which limits rectangle
        // coordinates and offsets to -128..127.
        for (int j = 0; j < frame_data[frame].length; j++) {
            graphics.drawRegion(img, rects[frame_data[frame][j][0]][0], rects[frame_data[frame][j][0]][1], rects[frame_data[frame][j][0]][2], rects[frame_data[frame][j][0]][3], frame_data[frame][j][3], frame_data[frame][j][1] + x_offset, frame_data[frame][j][2] + y_offset, spriteAnchors[frame_data[frame][j][3]]);
        }
    }


    public static void drawText(Graphics graphics, String str, int x_pos, int y_pos, int anchor) {
        // Only these three exact anchors draw the text 2 pixels higher; every other anchor uses
        // y_pos unchanged.
        if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == (Graphics.TOP | Graphics.HCENTER) || anchor == (Graphics.TOP | Graphics.RIGHT)) {
            graphics.drawString(str, x_pos, y_pos - 2, anchor);
        } else {
            graphics.drawString(str, x_pos, y_pos, anchor);
        }
    }

}
