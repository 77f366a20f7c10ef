public final class Cursor {
public boolean selected=false;
public int row=-1;
public int col=-1;
public int anchor=-1;
public int width=-1;
public int height=-1;
public int depth=-1;
/**
 * Lists row, col, width, height and depth; anchor and selected are left out.
 */
public final String toString(){
return row+" "+col+" "+width+" "+height+" "+depth;
}
}
