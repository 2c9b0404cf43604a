/*
 * Decodes a GIF stream into a list of full-canvas frames, each an RGB Image paired with its delay.
 * read resets per-run state, and readHeader checks the signature and reads the logical screen and
 * global color table. decodeFrames then walks the blocks: a graphics control extension sets
 * disposal, transparency and delay for the next image, and each image descriptor is LZW-decoded
 * into pixelBuffer and painted over a canvas built from the previous frame. A nonzero status ends
 * the block loop and the sub-block skip loops, and the getters only read what read left behind.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// === 下面是 gif 动画加载 === 

/**
 * GIF图片解码
 */
public final class GifDecoder {
    
    /**
     * 0 while decoding succeeds, 1 after a stream or format error, 2 when read got a null stream;
     * decodeFrames and the skip loops stop once it is nonzero.
     */
    private int status;
    
    /**
     * 图片宽度
     */
    private int width;
    
    /**
     * 图片高度
     */
    private int height;

    /**
     * 全局颜色表
     */
    private boolean hasGlobalTable;
    /**
     * Entry count from the low three bits of the screen flags as 2 << n, so 2 for n = 0 and 256
     * for n = 7.
     */
    private int globalTableSize;
    private int[] globalColorTable;
    private int[] localColorTable;
    /**
     * Points at the local table when the image has one, otherwise at the global table; its
     * transparent entry is zeroed while the frame is painted.
     */
    private int[] activeColorTable;
    private int backgroundIndex;
    /**
     * The background color from the global table. It is set to 0 when a frame without a local
     * table uses the background index as its transparent index.
     */
    private int backgroundColor;
    /**
     * Copy of backgroundColor taken after each frame. The next frame uses it as the fill
     * when the old area is cleared with disposal mode 2.
     */
    private int savedBackgroundColor;
    private boolean hasLocalTable;
    private boolean interlaced;
    private int localTableSize;

    /**
     * 当前图片数据
     */
    private int currentFrameX;
    private int currentFrameY;
    private int currentFrameWidth;
    private int currentFrameHeight;
    /**
     * Rectangle of the last decoded image, which the next frame clears when that image had
     * disposal mode 2.
     */
    private int previousFrameX;
    private int previousFrameY;
    private int previousFrameWidth;
    private int previousFrameHeight;
    private Image currentFrame;
    private Image previousFrame;

    /**
     * 图片集内部属性
     */
    private byte[] block;
    /**
     * Length byte of the last sub-block read; 0 marks the terminator and -1 the end of the stream,
     * and both stop the skip loops.
     */
    private int blockSize;
    /**
     * Disposal from the latest graphics control extension, raised from 0 to 1 when read and reset
     * to 0 after each image.
     */
    private int disposalMode;
    private int previousDisposalMode;
    private boolean hasTransparentColor;
    private int delayTime;
    private int transparentColorIndex;
    /**
     * LZW table for up to 4096 codes: hashPrefix holds each code's prefix code and hashSuffix its
     * last byte.
     */
    private short[] hashPrefix;
    private byte[] hashSuffix;
    /**
     * Holds one decoded string last byte first, so popping it yields pixels in order.
     */
    private byte[] pixelStack;
    /**
     * Palette index per pixel of the current image, row by row; kept across frames and only grown.
     */
    private byte[] pixelBuffer;
    private Vector frames;
    private int frameCount;
    
    private InputStream input;
    
    public GifDecoder() {
        // A sub-block has at most 255 data bytes, which fits this 256-byte buffer.
        this.block = new byte[256];
        this.blockSize = 0;
        this.disposalMode = 0;
        this.previousDisposalMode = 0;
        this.hasTransparentColor = false;
        this.delayTime = 0;
    }
    
    /**
     * 获取播放延迟, 单位ms; 目前, 暂时返回第一帧的延迟
     */
    public final int getDelay(int n) {
        // Frame n is not consulted; with no decoded frames the result is -1.
        this.delayTime = -1;
        if (this.frameCount > 0) {
            this.delayTime = ((GifFrame)this.frames.elementAt(0)).delay;
        }
        return this.delayTime;
    }

    /**
     * 获取帧总数
     */
    public final int getFrameCount() {
        return this.frameCount;
    }

    /**
     * 获取指定帧
     */
    public final Image getFrame(int n) {
        Image image = null;
        // Any index outside 0 to frameCount - 1 yields null.
        if (n >= 0 && n < this.frameCount) {
            image = ((GifFrame)this.frames.elementAt(n)).image;
        }
        return image;
    }

    /**
     * Decodes the whole stream into frames and returns status. Earlier frames, color tables and
     * the last frame's disposal are dropped first so the object can be reused, and the stream is
     * closed before returning.
     */
    public final int read(final InputStream input) {
        // Reset before decoding so that a second read starts with an empty frame list and no
        // disposal carried over.
        this.status = 0;
        this.frameCount = 0;
        this.frames = new Vector();
        this.globalColorTable = null;
        this.localColorTable = null;
        this.previousDisposalMode = 0;
        this.previousFrame = null;

        if (input != null) {
            this.input = input;

            this.readHeader();
            // Frames are decoded only after a valid header; a bad header leaves status 1 and no
            // frames.
            if (!this.hasError()) {
                this.decodeFrames();
                if (this.frameCount < 0) {
                    this.status = 1;
                }
            }
        } else {
            this.status = 2;
        }
        
        // Closing is attempted whatever the outcome, and any failure is only printed.
        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.status;
    }

    /**
     * 判断当前解码过程是否出错
     */
    private boolean hasError() {
        if (this.status != 0) {
            return true;
        }
        return false;
    }

    /**
     * At the end of the stream this returns -1 without touching status; only an exception from the
     * stream sets status 1.
     */
    private int readByte() {
        int n = 0;
        try {
            n = this.input.read();
        } catch (Exception e) {
            this.status = 1;
        }
        return n;
    }

    /**
     * Reads a length byte, then loops until that many bytes fill block, since one read may return
     * fewer. Receiving fewer bytes than promised sets status 1. Returns the count read, which is 0
     * for a terminator or end of stream.
     */
    private int readBlock() {
        this.blockSize = this.readByte();
        int n = 0;

        if (this.blockSize > 0) {
            try {
                int count = 0;
                while (n < this.blockSize) {
                    count = this.input.read(this.block, n, this.blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (n < this.blockSize) {
                this.status = 1;
            }
        }
        return n;
    }

    /**
     * Reads n RGB triples, for example 12 bytes for n = 4, over as many reads as the stream needs.
     * The table always has 256 entries so any 8-bit pixel index stays in range, and entries past n
     * stay 0.
     */
    private int[] readColorTable(int n) {
        final int nbyte = n * 3;
        int[] table = null;
        final byte[] color = new byte[nbyte];
        int received = 0;
        try {
            int count = 0;
            while (received < nbyte && (count = this.input.read(color, received, nbyte - received)) > 0) {
                received += count;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A short table returns null with status 1, which the image descriptor check then also
        // treats as a missing table.
        if (received < nbyte) {
            this.status = 1;
        }
        else {
            table = new int[256];
            int pos = 0;
            for (int i = 0; i < n; ++i) {
                final int r = color[pos++] & 0xFF;
                final int g = color[pos++] & 0xFF;
                final int b = color[pos++] & 0xFF;
                // Every entry gets alpha 0xFF, so 0 never appears as a real color and can mark
                // transparent pixels when frames are painted.
                table[i] = (0xFF000000 | r << 16 | g << 8 | b);
            }
        }
        return table;
    }

    /**
     * 解码每一帧图片
     */
    private void decodeFrames() {
        boolean isEnd = false;

        while (!isEnd && !this.hasError()) {
            /** 获取数据块类型 */
            final int blockType = this.readByte();

            // Block type bytes follow the GIF format: 0x21 (33) extension, 0x2C (44) image
            // descriptor, 0x3B (59) trailer. End of stream reads -1 and lands in the default
            // branch, so a stream without a trailer ends with status 1.
            switch (blockType) {
            case 0:
                /** 空数据 */
                break;
            case 33:
                /** 扩展块 */
                switch (this.readByte()) {
                case 249:
                    /** 图形控制扩展块 */
                    this.readByte();
                    
                    // The byte just skipped was the block size. In these flags, bits 2 to 4 hold
                    // disposal and bit 0 the transparency flag; for 0x09, disposal is 2 and
                    // transparency is on.
                    int packedFields = this.readByte();
                    this.disposalMode = ((packedFields & 0x1C) >> 2);
                    // Mode 0 becomes 1, so the next image starts from the previous frame rather
                    // than a blank canvas.
                    if (this.disposalMode == 0) {
                        this.disposalMode = 1;
                    }
                    this.hasTransparentColor = ((packedFields & 0x1) != 0x0);
                    // Delay is stored in hundredths of a second, so 10 becomes 100 ms.
                    this.delayTime = this.readShort() * 10;
                    this.transparentColorIndex = this.readByte();
                    // Consumes the block terminator byte.
                    this.readByte();
                    break;
                case 255:
                    /** 忽略应用程序扩展块 */
                    this.readBlock();
                    // The application identifier is taken from the first 11 bytes of the first
                    // sub-block.
                    String appId = "";
                    for (int i = 0; i < 11; i++) {
                        appId = appId + (char) this.block[i];
                    }

                    // Both branches drain the remaining sub-blocks up to the terminator.
                    if (appId.equals("NETSCAPE2.0")) {
                        this.skipNetscapeBlocks();
                    }
                    else {
                        // 忽略未识别的区块
                        this.skipBlocks();
                    }
                    break;
                default:
                    // 忽略其他扩展块
                    this.skipBlocks();
                    break;
                }
                break;
            case 59:
                /** 解码完毕 */
                isEnd = true;
                break;
            case 44:
                /**
                 * 图像数据块
                 */
                this.currentFrameX = this.readShort();
                this.currentFrameY = this.readShort();
                this.currentFrameWidth = this.readShort();
                this.currentFrameHeight = this.readShort();
                
                final int packedFields2 = this.readByte();
                this.hasLocalTable = ((packedFields2 & 0x80) != 0x0);
                this.interlaced = ((packedFields2 & 0x40) != 0x0);
                // Same encoding as the global table size, so flag bits 3 give 16 entries.
                this.localTableSize = 2 << (packedFields2 & 0x7);
                
                if (this.hasLocalTable) {
                    this.localColorTable = this.readColorTable(this.localTableSize); // read table
                    this.activeColorTable = this.localColorTable; // make local table active
                }
                else {
                    this.activeColorTable = this.globalColorTable;
                    // Without a local table, a transparent index equal to the background index
                    // sets backgroundColor to 0, so a later mode-2 clear fills with 0.
                    if (this.backgroundIndex == this.transparentColorIndex) {
                        this.backgroundColor = 0;
                    }
                }
                
                // A missing table, an out-of-range transparent index or an oversized area sets
                // status 1 and ends decoding before any buffer is touched.
                if (this.activeColorTable == null) {
                    this.status = 1;
                }
                else if (this.hasTransparentColor
                        && (this.transparentColorIndex < 0 || this.transparentColorIndex >= this.activeColorTable.length)) {
                    this.status = 1;
                }
                if (this.currentFrameWidth < 0 || this.currentFrameHeight < 0
                        || (long) this.currentFrameWidth * this.currentFrameHeight > Integer.MAX_VALUE) {
                    this.status = 1;
                }
                if (this.hasError()) {
                    break;
                }
                
                int currentTransparentColor = 0;
                // The transparent entry is zeroed for painting and restored after the frame,
                // because the global table is shared by later frames that may use that index as a
                // real color.
                if (this.hasTransparentColor) {
                    currentTransparentColor = this.activeColorTable[this.transparentColorIndex];
                    this.activeColorTable[this.transparentColorIndex] = 0;
                }
                
                final int totalPixels = this.currentFrameWidth * this.currentFrameHeight;
                // The pixel buffer is reallocated only when a larger image needs it.
                if (this.pixelBuffer == null || this.pixelBuffer.length < totalPixels) {
                    this.pixelBuffer = new byte[totalPixels];
                }
                if (this.hashPrefix == null) {
                    this.hashPrefix = new short[4096];
                }
                if (this.hashSuffix == null) {
                    this.hashSuffix = new byte[4096];
                }
                if (this.pixelStack == null) {
                    this.pixelStack = new byte[4097];
                }
                
                /** 解码像素数据 */
                final int nInitCodeSize = this.readByte();
                // Capping the minimum code size at 11 keeps the clear code, end code and first
                // free code below 4096.
                if (nInitCodeSize < 0 || nInitCodeSize > 11) {
                    this.status = 1;
                    break;
                }
                // For a minimum size of 8: clear is 256, end is 257, the first free code is 258,
                // and codes start 9 bits wide with mask 511.
                final int nClear = 1 << nInitCodeSize;
                final int nEOI = nClear + 1;
                int nAvailable = nClear + 2;
                int nFirstCode = -1;
                int nCodeSize = nInitCodeSize + 1;
                int nCodeMask = (1 << nCodeSize) - 1;

                /** 初始化LZW编码表 */
                for (int nCode = 0; nCode < nClear; ++nCode) {
                    this.hashPrefix[nCode] = 0;
                    this.hashSuffix[nCode] = (byte) nCode;
                }

                int nDataBlockIndex = 0;
                int pixelIndex = 0;
                int nStackTop = 0;
                int nOldCode = 0;
                int nBits = 0;
                int nCurrentBits = 0;
                int nCurrentCode = 0;
                int pixelCount = 0;

                // Each pass outputs one pixel; while the stack is empty, codes are decoded until
                // it holds a string.
                while (pixelCount < totalPixels) {
                    if (nStackTop == 0) {
                        // Bytes are packed least significant first: each new byte is shifted above
                        // the bits already held.
                        if (nCurrentBits < nCodeSize) {
                            if (nBits == 0) {
                                nBits = this.readBlock();
                                // Running out of data sub-blocks ends decoding, and the rest of
                                // the pixels become index 0 below.
                                if (nBits <= 0) {
                                    break;
                                }
                                nDataBlockIndex = 0;
                            }
                            
                            nCurrentCode += (this.block[nDataBlockIndex] & 0xFF) << nCurrentBits;
                            nCurrentBits += 8;
                            nDataBlockIndex++;
                            --nBits;
                            continue;
                        }

                        /** 获取LZW编码 */
                        int nCode = (nCurrentCode & nCodeMask);
                        nCurrentCode >>= nCodeSize;
                        nCurrentBits -= nCodeSize;
                        
                        // A code past the next free slot, or the end code, ends this image's data.
                        if (nCode > nAvailable || nCode == nEOI) {
                            /** 跳出解码块循环 */
                            break;
                        }

                        // Clear resets width, mask and free slot, and the next code is handled as
                        // a first code.
                        if (nCode == nClear) {
                            nCodeSize = nInitCodeSize + 1;
                            nCodeMask = (1 << nCodeSize) - 1;
                            nAvailable = nClear + 2;
                            nFirstCode = -1;
                            continue;
                        }

                        // From here on nFirstCode carries the previous code and nOldCode the first
                        // byte of the last decoded string. The first code after a clear is a root
                        // and is output directly.
                        if (nFirstCode == -1) {
                            /** 第一个 code */
                            this.pixelStack[nStackTop++] = this.hashSuffix[nCode];
                            nFirstCode = nCode;
                            nOldCode = nCode;
                            continue;
                        }

                        final int nInCode = nCode;
                        // A code equal to the next free slot is not in the table yet. Its string
                        // is the previous string plus that string's first byte, so that byte is
                        // pushed first and decoding continues from the previous code.
                        if (nCode == nAvailable) {
                            this.pixelStack[nStackTop++] = (byte) nOldCode;
                            nCode = nFirstCode;
                        }
                        // Walks the prefix chain, pushing suffixes, until a root is reached; the
                        // root's byte is the string's first byte.
                        while (nCode > nClear) {
                            this.pixelStack[nStackTop++] = this.hashSuffix[nCode];
                            nCode = this.hashPrefix[nCode];
                        }
                        nOldCode = (this.hashSuffix[nCode] & 0xFF);
                        // A full table ends decoding of this image, and the remaining pixels
                        // become index 0.
                        if (nAvailable >= 4096) {
                            break;
                        }
                        
                        this.pixelStack[nStackTop++] = (byte) nOldCode;
                        // The new entry is the previous code extended by the first byte of the
                        // current string.
                        this.hashPrefix[nAvailable] = (short) nFirstCode;
                        this.hashSuffix[nAvailable] = (byte) nOldCode;
                        ++nAvailable;
                        
                        // When the free slot reaches the next power of two, codes widen by one
                        // bit; adding nAvailable to the mask turns 511 into 1023 at 512. Width
                        // stops growing at 12 bits.
                        if ((nAvailable & nCodeMask) == 0x0 && nAvailable < 4096) {
                            ++nCodeSize;
                            nCodeMask += nAvailable;
                        }
                        nFirstCode = nInCode;
                    }
                    
                    // Popping reverses the stacked order, so pixels come out first to last.
                    --nStackTop;
                    this.pixelBuffer[pixelIndex++] = this.pixelStack[nStackTop];
                    ++pixelCount;
                }

                for (int n = pixelIndex; n < totalPixels; ++n) {
                    this.pixelBuffer[n] = 0;
                }

                // skip any remaining blocks
                this.skipBlocks();

                // decode per frame
                if (this.hasError()) {
                    break;
                }

                // frameCount includes this frame before the mode-3 lookup below, which depends on
                // that.
                ++this.frameCount;
                this.currentFrame = Image.createImage(this.width, this.height); // create new image to receive frame data

                // The canvas spans the whole logical screen, and each image is painted into it at
                // its own offset.
                final int[] dest = new int[this.width * this.height]; // fill in starting image contents based on last image's dispose code

                // previousDisposalMode is 0 before the first frame and after an image with no
                // graphics control extension; in that case the canvas starts as all zeros.
                if (this.previousDisposalMode > 0) {
                    // Mode 3 restores the frame before the previous one. Example: for the 4th
                    // frame frameCount is 4, beforePrevious is 2 and frame index 1 is used. The
                    // first two frames have nothing to restore.
                    if (this.previousDisposalMode == 3) {
                        final int beforePrevious = this.frameCount - 2;
                        if (beforePrevious > 0) {
                            this.previousFrame = this.getFrame(beforePrevious - 1);
                        }
                        else {
                            this.previousFrame = null;
                        }
                    }
                    
                    // The previous composited frame is copied in as the starting picture.
                    if (this.previousFrame != null) {
                        this.previousFrame.getRGB(dest, 0, this.width, 0, 0, this.width, this.height);
                        // Mode 2 clears the previous image's rectangle: to 0 when the current
                        // frame has a transparent color, otherwise to the background saved with
                        // the previous frame.
                        if (this.previousDisposalMode == 2) {
                            int fillColor = 0;
                            if (!this.hasTransparentColor) {
                                fillColor = this.savedBackgroundColor;
                            }
                            for (int row = 0; row < this.previousFrameHeight; ++row) {
                                final int nRowY = this.previousFrameY + row;
                                // Rows and columns past the screen edge are clipped; with screen
                                // width 100, x 90 and width 20, only 10 pixels per row are
                                // cleared.
                                if (nRowY >= this.height) {
                                    break;
                                }
                                final int nRowEnd = (nRowY + 1) * this.width;
                                int i = nRowY * this.width + this.previousFrameX;
                                final int clipEnd = Math.min(i + this.previousFrameWidth, nRowEnd);
                                while (i < clipEnd) {
                                    dest[i] = fillColor;
                                    ++i;
                                }
                            }
                        }
                    }
                }

                // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4,
                // every 4th from 2, and every 2nd from 1. Example with 10 rows: 0, 8, 4, 2, 6, 1,
                // 3, 5, 7, 9. A pass that starts below the frame is skipped.
                int nInterlacedPass = 1;
                int nInterlacedIncr = 8;
                int nInterlacedY = 0;
                for (int i = 0; i < this.currentFrameHeight; ++i) {
                    int nSourceY = i;
                    if (this.interlaced) {
                        while (nInterlacedY >= this.currentFrameHeight) {
                            switch (++nInterlacedPass) {
                            case 2:
                                nInterlacedY = 4;
                                break;
                            case 3:
                                nInterlacedY = 2;
                                nInterlacedIncr = 4;
                                break;
                            case 4:
                                nInterlacedY = 1;
                                nInterlacedIncr = 2;
                                break;
                            }
                        }
                        nSourceY = nInterlacedY;
                        nInterlacedY += nInterlacedIncr;
                    }
                    // Source row i of pixelBuffer goes to the interlace-mapped row shifted by the
                    // image offset, and rows at or below the screen bottom are dropped.
                    final int nDestY = nSourceY + this.currentFrameY;
                    if (nDestY < this.height) {
                        int k = nDestY * this.width;
                        
                        int nDestX = k + this.currentFrameX;
                        int nDestXEnd = nDestX + this.currentFrameWidth;
                        // Clips the row at the right screen edge.
                        if (k + this.width < nDestXEnd) {
                            nDestXEnd = k + this.width;
                        }
                        
                        int nSourceLineStart = i * this.currentFrameWidth;
                        while (nDestX < nDestXEnd) {
                            final int nPixelColorIndex = this.pixelBuffer[nSourceLineStart++] & 0xFF;
                            final int nPixelColor = this.activeColorTable[nPixelColorIndex];
                            // Zero entries, the transparent index among them, leave the underlying
                            // pixel unchanged.
                            if (nPixelColor != 0) {
                                dest[nDestX] = nPixelColor;
                            }
                            ++nDestX;
                        }
                    }
                }

                // With processAlpha false, MIDP treats every pixel as fully opaque.
                this.currentFrame = Image.createRGBImage(dest, this.width, this.height, false);
                final GifFrame currentGifFrame = new GifFrame(this.currentFrame, this.delayTime);
                this.frames.addElement(currentGifFrame);

                if (this.hasTransparentColor) {
                    this.activeColorTable[this.transparentColorIndex] = currentTransparentColor;
                }

                // The rectangle, disposal, image and background of this frame are kept for the
                // next frame's disposal step.
                this.previousDisposalMode = this.disposalMode;
                this.previousFrameX = this.currentFrameX;
                this.previousFrameY = this.currentFrameY;
                this.previousFrameWidth = this.currentFrameWidth;
                this.previousFrameHeight = this.currentFrameHeight;
                this.previousFrame = this.currentFrame;
                this.savedBackgroundColor = this.backgroundColor;

                // Clearing these keeps one graphics control extension from applying to more than
                // one image.
                this.disposalMode = 0;
                this.hasTransparentColor = false;
                this.delayTime = 0;
                this.localColorTable = null;
                break;
            default:
                // Any other block type, including -1 at end of stream, is a format error.
                this.status = 1;
                break;
            }
        }
    }

    private void readHeader() {
        String s = "";
        // Only the first three signature bytes are checked; the version bytes are read but
        // ignored.
        for (int i = 0; i < 6; ++i) {
            s += (char) this.readByte();
        }
        if (!s.startsWith("GIF")) {
            this.status = 1;
            return;
        }
        
        // read logical screen descriptor
        this.width = this.readShort();
        this.height = this.readShort();
        if (this.width <= 0 || this.height <= 0 || (long) this.width * this.height > Integer.MAX_VALUE) {
            this.status = 1;
            return;
        }
        final int packedFields = this.readByte();
        this.hasGlobalTable = ((packedFields & 0x80) != 0x0);
        this.globalTableSize = 2 << (packedFields & 0x7);
        this.backgroundIndex = this.readByte();
        // Skips the pixel aspect ratio byte.
        this.readByte();

        // read global color table
        if (this.hasGlobalTable && !this.hasError()) {
            this.globalColorTable = this.readColorTable(this.globalTableSize);
            // An out-of-range background index leaves backgroundColor unchanged.
            if (this.globalColorTable != null && this.backgroundIndex >= 0
                    && this.backgroundIndex < this.globalColorTable.length) {
                this.backgroundColor = this.globalColorTable[this.backgroundIndex];
            }
        }
    }

    /**
     * 跳过 NETSCAPE2.0 扩展的数据块
     */
    private void skipNetscapeBlocks() {
        do {
            this.readBlock();
        } while (this.blockSize > 0 && !this.hasError());
    }

    /**
     * Little-endian: the bytes 0x2C then 0x01 give 300.
     */
    private int readShort() {
        return this.readByte() | this.readByte() << 8;
    }

    /**
     * 忽略块
     */
    private void skipBlocks() {
        do {
            this.readBlock();
        } while (this.blockSize > 0 && !this.hasError());
    }

}
