package Tetris;

/**
 * This class is used to store the 7 different tetris "shapes", using their x and y coordinates.
 * The first square of each shape is at 0,0.
 * Each entry holds four x,y pairs, one per square.
 **/


class PieceShape
{
    /**
     * Also used by Piece() to size its coordinate buffer: 7+1 gives the 8 bytes four x,y pairs
     * need.
     */
    static final int SHAPE_SIZE=7;    /* Number of shapes */
    /**
     * Entry 0 is the square, which Piece never rotates because its pieceType 0 check matches this
     * index.
     */
    static PieceShape[] SHAPES =
    {
        new PieceShape (0,0, 1,0, 0, 1, 1,1),
        new PieceShape (0,0, -1,0, 0, -1, 0,1),
        new PieceShape (0,0, -1,-1, 0, -1,0,1),
        new PieceShape (0,0, -1,1,  0,  1,0, -1),
        new PieceShape (0,0, -1,0, 0,-1,-1,1),
        new PieceShape (0,0, -1,0, 0,1,-1,-1),
        new PieceShape (0,0, 0,-1, 0,1,0,2),  /*Line piece*/
        };
    /**
     * Offsets are relative to the first square, which sits at 0,0, so rotation turns the piece
     * about that square.
     */
    static final int ORIGIN_INDEX=0;    /* Index into shape of where the origin is */
    byte[] offsets;

    PieceShape(int x1, int y1,  int x2, int y2,  int x3, int y3,  int x4, int y4)
    {
        // Stored as bytes because all offsets stay small, from -1 to 2.
        offsets = new byte[]{(byte)x1,(byte)y1, (byte)x2,(byte)y2, (byte)x3,(byte)y3, (byte)x4,(byte)y4};
    }
}
