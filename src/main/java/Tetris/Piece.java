package Tetris;

/**
 * This class holds a single falling piece.
 **/


class Piece  implements StringIndex
{
    /**
     * Eight bytes, x then y for each square, copied from the shape so rotation leaves the shared
     * SHAPES table unchanged.
     */
    byte[] coords;  //Coordinates of this piece's four squares.
    int x,y;   //absolute x and y where origin is placed
    int rotation;   //current rotation of piece 0, 1 =90, 2=180, 3=270

    // offsets applied after a rotation, one x,y pair per rotation
    static final int[] ROTATION_STEPS =        {  1,1,   -1,1,   -1,-1,   1,-1 };
    int pieceType;

    //Indicates which type of piece this is, 0 = square

    /*Constructs piece using shape*/
    Piece (PieceShape shape, int type)
    {
        //make new copy of shape's co-ords so we can rotate;
        coords= new byte[shape.offsets.length];
        // A copy is required because rotate90 changes coords in place.
        System.arraycopy(shape.offsets, 0, coords, 0, coords.length);
        pieceType =type;    //record what type of tetromino we are

    }

    /* default constructor used to make up single piece that we can "paste" other pieces into using copyFrom*/
    Piece () {
        // SHAPE_SIZE+1 = 8 bytes, the length of four x,y pairs, so copyFrom can fill it.
        coords= new byte[PieceShape.SHAPE_SIZE+1];
    }

    Piece copyFrom(Piece other) {
        // Copies coords.length (8) bytes; the source must hold at least that many.
        System.arraycopy(other.coords, 0, coords, 0, coords.length);
        x =other.x;
        y = other.y;
        rotation = other.rotation;
        pieceType =other.pieceType;
        return this;
    }
    //rotates piece but does not do any shifting
    void rotate90()  {
        // Type 0 is the square, whose turned shape looks the same, so rotation stays 0.
        if (pieceType == 0)  return; //do nothing for square pieces
        for (int ix=0; ix<8; ix +=2) {
            // Maps each (x,y) to (-y,x); for example (0,2) becomes (-2,0), a quarter turn about
            // the origin square.
            byte temp=(byte)(-coords[ix+1]);
            coords[ix+1]=coords[ix];
            coords[ix] =temp;
        }
        // The &3 wraps 3+1 back to 0 so rotation indexes ROTATION_STEPS safely.
        rotation= (rotation+1)&3;   //increment , make sure rotates between 0 and 3
    }

    //rotates piece and does adjustment to keep piece in same place.
    void rotateWithOffset(){
        if (pieceType== 0)  return; //do nothing for square pieces
        rotate90();
        // Must run after rotate90, because the shift is read from the new rotation value.
        applyOffset();
    }

    /**
     * apply the offset for the current rotation.
     */
    void applyOffset() {
        if (pieceType== 0)  return; //do nothing for square pieces
        // For rotation 1 this adds -1 to x and +1 to y; over four turns the shifts add up to 0,0.
        x += ROTATION_STEPS[rotation*2];
        y += ROTATION_STEPS[rotation*2+1];
    }

}
