public final class Cursor {
public boolean selected=false;
public int row=-1;
public int col=-1;
public int anchor=-1;
public int type=-1;
public int owner=-1;
public int floor=-1;
/**
 * Lists row, col, type, owner and floor; anchor and selected are left out.
 */
public final String toString(){
return row+" "+col+" "+type+" "+owner+" "+floor;
}
}
