/*
 * Decodes one frame block from a byte array, reading through the read position held in
 * resources.reader, so the call must start with that position on the block's header. readHeader
 * takes the bounding box (x, y, w, h), skips two bytes, reads the frame count and has the reader
 * create the images. readIndexes then copies frameCount bytes starting at the current position.
 * decodeFrame skips four bytes per frame and fills the w by h box of a -1 grid from the bytes that
 * follow, leaving readPos just past the block.
 */
import javax.microedition.lcdui.Image;

public final class FrameSet {

    // 资源译码器
    public GameResources resources;

    // 图像索引数组
    public byte[] indices;

    // 图像缓存数组
    public Image[] images;

    // 图像偏移、维度和帧数量
    public byte x;
    public byte y;
    public byte w;
    public byte h;
    public byte frameCount;

    // 构造
    public FrameSet(GameResources r) {

        // 存储到本地
        resources = r;
    }

    /**
     * The first grid index is the column and the second is the row, so xLength must exceed x + w -
     * 1 and yLength must exceed y + h - 1. For example, with x=1, y=2, w=2, h=1 and a 4x4 grid,
     * only [1][2] and [2][2] are read from the data, and every other cell stays -1.
     */
    public final byte[][] decodeFrame(byte[] data, int xLength, int yLength) {

        // 初始化变量
        byte[][] expandedIndices = null;
        try {

            // 读取头文件信息
            readHeader(data);

            // 读取帧索引
            readIndexes(data, frameCount, resources.reader.readPos);

            // 初始化扩展索引数组
            expandedIndices = new byte[xLength][yLength];
            for (int k = 0; k < xLength; k++) {
                for (int l = 0; l < yLength; l++) {
                    // -1 marks a cell outside the frame's box, and it is also what every cell
                    // holds when frameCount is 0.
                    expandedIndices[k][l] = -1;
                }
            }

            // 当没有帧存在
            if (frameCount == 0) {

                // 舍弃图像
                images = null;
                return expandedIndices;
            }

            // 移过图像数据
            resources.reader.readPos += (frameCount << 2);

            // 扩展帧索引
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {

                    // 存储索引值
                    expandedIndices[i][j] = data[resources.reader.readPos++];
                }
            }

        } catch (Exception e) {
          // On any exception the partly filled grid is returned, or null if the failure came
          // before the grid was allocated.
          e.printStackTrace();
        }

        // 返回该帧的扩展索引数组
        return expandedIndices;
    }

    /**
     * 读取头文件信息.
     */
    private void readHeader(byte[] data) {

        // 读取头文件信息并且读取剩余的变量
        x = data[resources.reader.readPos++];
        y = data[resources.reader.readPos++];
        w = data[resources.reader.readPos++];
        h = data[resources.reader.readPos++];

        // 跳过头文件的保留两字节
        resources.reader.readPos += 2;
        frameCount = data[resources.reader.readPos++];

        // 加载帧的图像
        loadImages(data, frameCount);

    }

    /**
     * 加载帧的图像.
     */
    private void loadImages(byte[] data, int numFrames) {

        // 创建图片
        this.images = resources.reader.createImages(data, numFrames, resources.reader.readPos);

    }

    /**
     * 读取帧索引.
     */
    private void readIndexes(byte[] data, int numFrames, int startIndex) {

        // 初始化索引数组
        indices = new byte[numFrames];

        // 读取索引值
        for (int i = 0; i < numFrames; i++) {

            // 存储索引值
            indices[i] = data[startIndex + i];
        }

    }
}
