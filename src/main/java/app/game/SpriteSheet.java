/*
 * Parses a binary sprite description from a MediaResource into three tables of short arrays: quads
 * (source rectangles), frames (blocks placing quads, collision boxes and anchor points) and
 * animations (sequences of values). Each frame and animation row begins with a small header of
 * counts, so the accessors find a field by skipping over the earlier sections of that row. Every
 * stored number is read as a 32-bit int and cast to short. All reading happens in load; the
 * getters only index the arrays.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteSheet
{
    /**
     * Row layout: [0] row length, [1] value count, [2] value type, [3] animation id, then the
     * values from index 4.
     */
    private short[][] anims;
    private int animCount;

    /**
     * Row layout: [0] row length, [1] block count, [2] collider count, [3] anchor count, [4..7]
     * top, bottom, left, right, then 4 shorts per block, 4 per collider and 2 per anchor.
     */
    private short[][] frames;
    private int frameCount;

    /**
     * Each row holds x, y, width and height of one rectangle.
     */
    private short[][] quads;
    private int quadCount;

    public SpriteSheet(MediaResource resource)
    {
        load(resource);
    }

    /**
     * Any failure, from a bad header to a short stream, is logged and swallowed, leaving the
     * tables filled only as far as reading got; arrays not yet reached keep their previous values,
     * null on a new sheet. Calling it again replaces all tables.
     */
    void load(MediaResource resource)
    {
        try
        {
            DataInputStream stream = null;
            
            try 
            {  
                byte data[] = resource.getData();
                // DataInputStream reads big-endian, so the resource must store its ints high byte
                // first.
                stream = new DataInputStream(new ByteArrayInputStream(data));

                // A mismatch in any of these three header checks throws, which lands in the outer
                // catch.
                if(stream.readInt() != 0x53505258)//"SPRX" id
                    throw new Exception("invalid SpriteX format\n");

                if(stream.readByte() != 0x21)//version
                    throw new Exception("version no matching\n");

                if(stream.readByte() != 0x01)//early/late
                    throw new Exception("byte sequence error\n");

                // A negative count makes the array allocation throw, which is also logged.
                quadCount = stream.readInt();

                quads = new short[quadCount][4];
                for(int i = 0; i < quadCount; i ++)//quads section
                {
                    quads[i][0] = (short)stream.readInt();//pos x
                    quads[i][1] = (short)stream.readInt();//pos y
                    quads[i][2] = (short)stream.readInt();//width
                    quads[i][3] = (short)stream.readInt();//height
                }

                frameCount = stream.readInt();

                //frame header section
                frames = new short[frameCount][];
                for(int i = 0; i < frameCount; i ++)      
                {
                    int blockCnt    = stream.readInt();//block count
                    int colliderCnt = stream.readInt();//collider count
                    int anchorCnt   = stream.readInt();//anchor count
                    
                    // Example: 2 blocks, 1 collider and 3 anchors give 4+4+8+4+6 = 26 shorts.
                    int frameLen = 4 + 4 + blockCnt*4 + colliderCnt*4 + anchorCnt*2;
                                        
                    frames[i] = new short[frameLen];
                    frames[i][0] = (short)frameLen;
                    frames[i][1] = (short)blockCnt;
                    frames[i][2] = (short)colliderCnt;
                    frames[i][3] = (short)anchorCnt;

                    frames[i][4] = (short)stream.readInt();//top
                    frames[i][5] = (short)stream.readInt();//bottom
                    frames[i][6] = (short)stream.readInt();//left
                    frames[i][7] = (short)stream.readInt();//right

                    // Sections follow one another in file order, so pos ends exactly at frameLen.
                    int pos = 8;
                    for(int j = 0; j < blockCnt; j ++)
                    {
                        frames[i][0 + pos] = (short)stream.readInt();//quadID
                        frames[i][1 + pos] = (short)stream.readInt();//posX
                        frames[i][2 + pos] = (short)stream.readInt();//posY
                        frames[i][3 + pos] = (short)stream.readInt();//attrib

                        pos += 4;
                    }

                    for(int j = 0; j < colliderCnt; j ++)
                    {
                        frames[i][0 + pos] = (short)stream.readInt();//boxX
                        frames[i][1 + pos] = (short)stream.readInt();//boxY
                        frames[i][2 + pos] = (short)stream.readInt();//boxW
                        frames[i][3 + pos] = (short)stream.readInt();//boxH

                        pos += 4;
                    }

                    for(int j = 0; j < anchorCnt; j ++)
                    {
                        frames[i][0 + pos] = (short)stream.readInt();//ancX
                        frames[i][1 + pos] = (short)stream.readInt();//ancY

                        pos += 2;
                    }
                }
                //end of frame header section

                animCount = stream.readInt();
                anims = new short[animCount][];
                for(int i = 0; i < animCount; i ++)
                {
                    int valueCount = stream.readInt();//value count

                    // Type 1 means each step has two values; any other type has one.
                    byte animType = stream.readByte();//value type
                    int animLen;
                    if(animType == 0x01)//0x01 value pairs
                    {
                        animLen = 4 + valueCount*2;
                    }
                    else//single values
                    {
                        animLen = 4 + valueCount;
                    }

                    anims[i] = new short[animLen];
                    anims[i][0] = (short)animLen;

                    anims[i][1] = (short)valueCount;
                    // The byte is widened to short with its sign kept.
                    anims[i][2] = animType;
                    anims[i][3] = (short)stream.readInt();//anim ID
                    
                    int pos = 4;

                    if(animType == 0x01)//value pairs
                    {
                        for(int j = 0; j < valueCount; j ++)
                        {
                            anims[i][pos + 0] = (short)stream.readInt();
                            anims[i][pos + 1] = (short)stream.readInt();
                            pos += 2;
                        }}
                    else//single values
                    {
                        for(int j = 0; j < valueCount; j ++)
                        {
                            anims[i][pos + 0] = (short)stream.readInt();
                            pos += 1;
                        }
                    }
                }
            }
            finally 
            {
                // Closes the stream whether parsing finished or threw, before the outer catch
                // logs.
                if (stream != null) 
                {
                    stream.close();  
                    stream = null;                 
                }   
            }

        }
        catch (Exception e)
        {
            Utils.logException(e);
        }
    }

    /**
     * Collects animation ids in index order, so arr[i] is the id of animation i.
     */
    int[] getAnimIds()
    {
        int len = getAnimCount();
        int[] arr = new int[len];
        for(int i = 0; i < len; i ++)
        {
            arr[i] = getAnimId(i);
        }

        return arr;
    }

    int getAnimCount()
    {
        return animCount;
    }

    int getAnimLength(int animIndex)
    {
        return anims[animIndex][1];
    }

    int getAnimId(int animIndex)
    {
        return anims[animIndex][3];
    }

    boolean isWide(int animIndex)
    {
        if(anims[animIndex][2] == 1)
            return true;
        
        return false;
    }

    /**
     * Wide animations store pairs, and this returns the first value of the pair. Example: step 3
     * reads index 4+6 = 10 when wide, 7 otherwise. timeIndex must be below getAnimLength.
     */
    int getAnimValue(int animIndex, int timeIndex)
    {
        if(isWide(animIndex))
            return anims[animIndex][4 + timeIndex*2];
        else
            return anims[animIndex][4 + timeIndex];
    }

    int getQuadX(int quadIndex)             
    {
        return quads[quadIndex][0];
    }

    int getQuadY(int quadIndex)             
    {
        return quads[quadIndex][1];
    }

    int getQuadW(int quadIndex)             
    {
        return quads[quadIndex][2];
    }

    int getQuadH(int quadIndex)             
    {
        return quads[quadIndex][3];
    }

    int getFrameSlots(int frameIndex)             
    {
        return frames[frameIndex][1];
    }

    int getBlockQuad(int frameIndex, int slotIndex)             
    {
        // slotIndex << 2 is slotIndex * 4, the stride of one block. Example: slot 2 starts at
        // index 16.
        return frames[frameIndex][8 + (slotIndex << 2)];
    }

    int getBlockX(int frameIndex, int slotIndex)             
    {
        return frames[frameIndex][8 + (slotIndex << 2) + 1];
    }

    int getBlockY(int frameIndex, int slotIndex)             
    {
        return frames[frameIndex][8 + (slotIndex << 2) + 2];
    }

    int getBlockTransform(int frameIndex, int slotIndex)             
    {
        return frames[frameIndex][8 + (slotIndex << 2) + 3];
    }

    /**
     * Anchor points follow the blocks and colliders. Example: with 2 blocks and 1 collider, point
     * 1 reads index 8+8+4+2 = 22. A new IntPoint is returned on each call, and index must be below
     * the frame's anchor count.
     */
    IntPoint getFramePoint(int frameIndex, int index)
    {
        int pos  = 8;
        pos += getFrameSlots(frameIndex)*4;
        pos += getFrameSubCount(frameIndex)*4;
        pos += index*2;

        short x = frames[frameIndex][pos + 0];
        short y = frames[frameIndex][pos + 1];

        return new IntPoint(x, y);
    }

    int getFrameSubCount(int frameIndex)
    {
        return frames[frameIndex][2];
    }

    /**
     * subIndex must be below getFrameSubCount; boxes start right after the blocks. Example: with 2
     * blocks, box 1 starts at 8+8+4 = 20.
     */
    public Rect getFrameBox(int frameIndex, int subIndex)
    {
        int box_x = getFrameBoxX(frameIndex, subIndex);
        int box_y = getFrameBoxY(frameIndex, subIndex);
        int box_w = getFrameBoxW(frameIndex, subIndex);
        int box_h = getFrameBoxH(frameIndex, subIndex);
        
        return new Rect(box_x, box_y, box_w, box_h);
    }

    int getFrameBoxX(int frameIndex, int subIndex)             
    {
        int pos  = 8;
        pos += getFrameSlots(frameIndex)*4;
        pos += subIndex*4;

        return frames[frameIndex][pos + 0];
    }

    int getFrameBoxY(int frameIndex, int subIndex)             
    {
        int pos  = 8;
        pos += getFrameSlots(frameIndex)*4;
        pos += subIndex*4;

        return frames[frameIndex][pos + 1];
    }

    int getFrameBoxW(int frameIndex, int subIndex)             
    {
        int pos = 8;
        pos += getFrameSlots(frameIndex)*4;
        pos += subIndex*4;

        return frames[frameIndex][pos + 2];
    }

    int getFrameBoxH(int frameIndex, int subIndex)             
    {
        int pos = 8;
        pos += getFrameSlots(frameIndex)*4;
        pos += subIndex*4;

        return frames[frameIndex][pos + 3];
    }

    public int getFrameTop(int frameIndex)   
    {
        return frames[frameIndex][4];
    }

    public int getFrameBottom(int frameIndex)   
    {
        return frames[frameIndex][5];
    }

    public int getFrameLeft(int frameIndex)   
    {
        return frames[frameIndex][6];
    }

    public int getFrameRight(int frameIndex)   
    {
        return frames[frameIndex][7];
    }

    /**
     * Width and height come from the frame's stored edges, so a frame with left 5 and right 25
     * spans 20.
     */
    public int getFrameSpanW(int frameIndex)   
    {
        return getFrameRight(frameIndex) - getFrameLeft(frameIndex);
    }

    public int getFrameSpanH(int frameIndex)   
    {
        return getFrameBottom(frameIndex) - getFrameTop(frameIndex);
    }

    /**
     * The Rect is built from the left/top corner and the spans, not from right and bottom
     * directly.
     */
    public Rect getFrameBounds(int frameIndex)   
    {
        int x = getFrameLeft(frameIndex);//left
        int y = getFrameTop(frameIndex);//top
        int w = getFrameSpanW(frameIndex);//w
        int h = getFrameSpanH(frameIndex);//h

        return new Rect(x, y, w, h);
    }
}
