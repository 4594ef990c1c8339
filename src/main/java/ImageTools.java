import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The <code>ImageTools</code> is a helper class used to draw images.
 *
 */
public class ImageTools {

    // 绘图对象
    public Graphics graphics;

    // 直接图像工具用于更高级的图像旋转和显示
    public DirectGraphics directGraphics;

    // 锚点
    public int[] anchors;

    // Sprite 变换表
    public static int[] transformMap = {Sprite.TRANS_NONE,
            Sprite.TRANS_ROT270,
            Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT90,
            Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};



    // 当前读取的流位置
    public int readPos;

    // DirectGraphics 变换表
    public static final int[] rotationMap =
            new int[]{
                    0,
                    DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180,
                    DirectGraphics.FLIP_HORIZONTAL,
                    DirectGraphics.ROTATE_180,
                    DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90,
                    DirectGraphics.ROTATE_270,
                    DirectGraphics.ROTATE_90,
                    DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270};

    // 仿射变换
    public static int[][] matrices = {{1, 0, 0, 0, 1, 0},
            {1, 0, 0, 0, -1, 0},
            {-1, 0, 0, 0, 1, 0},
            {-1, 0, 0, 0, -1, 0},
            {0, -1, 0, -1, 0, 0},
            {0, 1, 0, -1, 0, 0},
            {0, -1, 0, 1, 0, 0},
            {0, 1, 0, 1, 0, 0}};


    public ImageTools() {
        int[] inverseRotations = {
                0,
                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180,
                DirectGraphics.FLIP_HORIZONTAL,
                DirectGraphics.ROTATE_180,
                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270,
                DirectGraphics.ROTATE_270,
                DirectGraphics.ROTATE_90,
                DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};


        // Indexed by transform number. drawFrame uses it to pick the anchor that goes with each
        // transform.
        anchors = new int[]{Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM
                | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT,
                Graphics.TOP | Graphics.LEFT,

                Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM
                | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT};


        byte[] transformIndices = {0, 1, 2, 3, 4, 5, 6, 7};


    }


    /**
     * 绘制图像.
     *
     * @param anchor The anchor options.
     */
    public final void drawImage(Image image, int x, int y, int anchor) {

        // 绘制图片
        graphics.drawImage(image, x, y, anchor);

    }

    /**
     * The <code>cropImage</code> function returns a cropped and transformed used
     * image.
     *
     * @param image      The given image.
     * @param x          The start x position.
     * @param y          The start y position.
     * @param width      The width of the image.
     * @param height     The height of the image.
     * @param flipH      The index into the transform map.
     * @return The created image.
     */
    public static Image cropImage(Image image, int x, int y, int width, int height, int flipH) {

        // Shrinks the crop so it stays inside the source. For example, x = 90 and width = 20 on a
        // 100-wide image gives width 10.
        if (x + width > image.getWidth()) {
            width = image.getWidth() - x;
        }
        if (y + height > image.getHeight()) {
            height = image.getHeight() - y;
        }
        // This map has been created to use the j2me transform constants
        // easily. For extensions don`t forget that the list has to be
        // extended too.
        return Image.createImage(image, x, y, width, height, transformMap[flipH+0]);
    }


    /**
     * Reads a string from the byte stream.
     */
    public static String readString(byte[] data, int start, int length) {

        StringBuffer string = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Each char is two big-endian bytes. length counts chars, so 2*length bytes are read
            // starting at start.
            string.append((char) (data[start + (i << 1)] << 8 | (0xFF & data[start + (i << 1) + 1])));
        }
        // Convert the StringBuffer to a string and return it.
        return string.toString();
    }

    /**
     * 读取字符串数组
     */
    public final String[] readStringArray(byte[] data) {

        // Every count byte in this format is stored minus 100. For example, -100 gives an empty
        // array and 27 gives 127 entries.
        String[] array = new String[data[readPos++] + 100];
        for (int i = 0; i < array.length; i++) {
            // Each string is a char-count byte followed by that many two-byte chars. readPos then
            // moves past 1 + 2*count bytes.
            array[i] = readString(data, readPos + 1, data[readPos]);
            readPos += data[readPos] * 2 + 1;
        }
        return array;
    }


    /**
     * 读取字符串矩阵
     */
    public final String[][] readStringMatrix(byte[] data) {

        String[][] matrix = new String[data[readPos++] + 100][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = readStringArray(data);
        }
        return matrix;
    }


    /**
     * 读取有四个维度的字节
     */
    public final byte[][][][] readByteCube4(byte[] data) {

        byte[][][][] cube4 = new byte[data[readPos++] + 100][][][];
        for (int i = 0; i < cube4.length; i++) {
            cube4[i] = readByteCube3(data);
        }
        return cube4;
    }

    /**
     * 读取字节三维数组
     */
    public final byte[][][] readByteCube3(byte[] data) {

        byte[][][] cube = new byte[data[readPos++] + 100][][];
        for (int i = 0; i < cube.length; i++) {
            cube[i] = readByteMatrix(data);
        }
        return cube;
    }


    /**
     * 读取字节矩阵
     */
    public final byte[][] readByteMatrix(byte[] data) {

        byte[][] matrix = new byte[data[readPos++] + 100][];
        for (int i = 0; i < matrix.length; i++) {
            // Each row has its own biased length byte, so rows may differ in length.
            matrix[i] = new byte[data[readPos++] + 100];
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = data[readPos++];
            }
        }
        return matrix;
    }

    /**
     * 读取int类型的矩阵
     */
    public final int[][] readIntMatrix(byte[] data) {

        int[][] matrix = new int[data[readPos++] + 100][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = new int[data[readPos++] + 100];
            for (int j = 0; j < matrix[i].length; j++) {
                // Ints are little-endian here. The four reads are evaluated left to right, least
                // significant byte first.
                matrix[i][j] = (0xFF & data[readPos++]) | (0xFF & data[readPos++]) << 8 | (0xFF & data[readPos++]) << 16 | (0xFF & data[readPos++]) << 24;
            }
        }
        return matrix;
    }


    /**
     * 读取字节数组
     */
    public final byte[] readByteArray(byte[] data) {


        byte[] array = new byte[data[readPos++] + 100];
        for (int i = 0; i < array.length; i++) {
            array[i] = data[readPos++];
        }
        return array;
    }

    /**
     * 读取短类型数组
     */
    public final short[] readShortArray(byte[] data) {

        short[] array = new short[data[readPos++] + 100];
        for (int i = 0; i < array.length; i++) {
            // Shorts in arrays are little-endian, unlike readShort, which is big-endian.
            array[i] = (short) ((0xff & data[readPos++]) | (0xff & data[readPos++]) << 8);
        }
        return array;
    }

    /**
     * 读取短类型矩阵
     */
    public final short[][] readShortMatrix(byte[] data) {

        int i = 0;
        short[][] matrix = new short[data[readPos++] + 100][];
        while (true) {
            if (i >= matrix.length) {
                return matrix;
            }
            matrix[i] = new short[data[readPos++] + 100];
            for (int j = 0; j < matrix[i].length; j++) {

                matrix[i][j] = (short) ((0xff & data[readPos++]) | (0xff & data[readPos++]) << 8);
            }
            i++;
        }
    }


    /**
     * 读取短类型的立体
     */
    public final short[][][] readShortCube(byte[] data) {

        short[][][] cube = new short[data[readPos++] + 100][][];
        for (int i = 0; i < cube.length; i++) {
            cube[i] = readShortMatrix(data);
        }
        return cube;
    }


    /**
     * 读取短类型的存在四个维度的矩阵
     */
    public final short[][][][] readShortCube4(byte[] data) {

        short[][][][] cube4 = new short[data[readPos++] + 100][][][];
        for (int i = 0; i < cube4.length; i++) {
            cube4[i] = readShortCube(data);
        }
        return cube4;
    }


    /**
     * Decodes a byte array to an array of shorts.
     */
    public final short[] decodeShorts(byte[] data) {


        // Resets readPos to 0, so this must not be interleaved with stream reads. An odd trailing
        // byte is ignored.
        readPos = 0;
        short[] shorts = new short[data.length >> 1];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = readShort(data);
        }
        return shorts;
    }


    /**
     * Encodes an array of shorts to a byte array.
     */
    public final byte[] encodeShorts(short[] shorts) {

        // Resets readPos to 0 and writes big-endian. It is the inverse of decodeShorts.
        readPos = 0;
        byte[] data = new byte[shorts.length << 1];
        for (int i = 0; i < shorts.length; i++) {
            writeShort(data, shorts[i]);
        }
        return data;
    }

    /**
     * Reads a short from the byte stream.
     */
    public final short readShort(byte[] data) {

        // Big-endian: high byte first. For example, bytes 0x01 and 0x02 give 258.
        return (short) (((0xFF & data[readPos++]) << 8) | (0xFF & data[readPos++]));
    }

    /**
     * Writes a short to the byte stream.
     */
    public final void writeShort(byte[] data, int value) {

        data[readPos++] = (byte) ((value >> 8) & 0xFF);
        data[readPos++] = (byte) ((value >> 0) & 0xFF);
    }

    /**
     * The <code>drawRotatedImage</code> method draws a rotated image.
     *
     * @param image     The image to draw.
     * @param x         The x position to draw from.
     * @param y         The y position to draw from.
     * @param w         The width of the region.
     * @param h         The height of the region.
     * @param posX      The x position to draw at.
     * @param posY      The y position to draw at.
     * @param anchor    The anchor options.
     * @param transform The flipping options.
     */
    public final void drawRotatedImage(Image image, int x, int y, int w, int h, int posX, int posY, int anchor, int transform, Graphics g) {

        // 按变换矩阵计算坐标和尺寸
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int m = transform;
        // Applies the transform matrix to the source offset, the region size and the full image
        // size.
        int transX = matrices[m][0] * x + matrices[m][1] * y;
        int transY = matrices[m][3] * x + matrices[m][4] * y;
        int transW = matrices[m][0] * w + matrices[m][1] * h;
        int transH = matrices[m][3] * w + matrices[m][4] * h;
        int transImgW = matrices[m][0] * imgW + matrices[m][1] * imgH;
        int transImgH = matrices[m][3] * imgW + matrices[m][4] * imgH;

        // 获取直接图像对象
        directGraphics = DirectUtils.getDirectGraphics(g);

        // 翻转后修正源坐标和尺寸，再按锚点计算绘制位置
        if (transW < 0) transX = transX + transW - transImgW;
        if (transH < 0) transY = transY + transH - transImgH;
        if (transW < 0) transW = -transW;
        if (transH < 0) transH = -transH;
        int drawX = posX;
        int drawY = posY;
        // Anchor flags are tested in order, so if both BOTTOM and VCENTER are set, VCENTER wins;
        // likewise HCENTER over RIGHT.
        if ((anchor & Graphics.BOTTOM) != 0) drawY = posY - transH;
        if ((anchor & Graphics.VCENTER) != 0) drawY = posY - (transH >> 1);
        if ((anchor & Graphics.RIGHT) != 0) drawX = posX - transW;
        if ((anchor & Graphics.HCENTER) != 0) drawX = posX - (transW >> 1);

        // 保存坐标
        int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        // The clip is narrowed to the destination rectangle so that only the region is visible
        // from the whole drawn image. It is restored afterwards.
        g.clipRect(drawX, drawY, transW, transH);

        // 绘制图片
        directGraphics.drawImage(image, drawX - transX, drawY - transY, Graphics.TOP | Graphics.LEFT, rotationMap[transform]);

        // 重设坐标
        g.setClip(clip[0], clip[1], clip[2], clip[3]);

    }


    /**
     * 根据帧信息绘制图片
     *
     * @param imageSet     图块区域表
     * @param imageSetData 帧数据
     * @param frame        帧序号
     */
    public final void drawFrame(Graphics g, Image image, byte[][] imageSet, byte[][][] imageSetData, int frame, int x0, int y0) {

        // Each part row is {region index, dx, dy, transform}. The transform picks both the anchor
        // and the rotation for that part.
        for (int i = 0; i < imageSetData[frame].length; i++) {

            drawRotatedImage(image, imageSet[imageSetData[frame][i][0]][0],
                    imageSet[imageSetData[frame][i][0]][1],
                    imageSet[imageSetData[frame][i][0]][2],
                    imageSet[imageSetData[frame][i][0]][3],
                    imageSetData[frame][i][1] + x0,
                    imageSetData[frame][i][2] + y0,
                    anchors[imageSetData[frame][i][3]],
                    imageSetData[frame][i][3], g);

        }
    }

    /**
     * 根据帧信息绘制图片（short 类型数据）
     */
    public final void drawFrame(Graphics g, Image image, short[][] imageSet, short[][][] imageSetData, int frame, int x0, int y0) {

        for (int i = 0; i < imageSetData[frame].length; i++) {

            drawRotatedImage(image, imageSet[imageSetData[frame][i][0]][0],
                    imageSet[imageSetData[frame][i][0]][1],
                    imageSet[imageSetData[frame][i][0]][2],
                    imageSet[imageSetData[frame][i][0]][3],
                    imageSetData[frame][i][1] + x0,
                    imageSetData[frame][i][2] + y0,
                    anchors[imageSetData[frame][i][3]],
                    imageSetData[frame][i][3], g);
        }
    }
}
