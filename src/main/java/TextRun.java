/**
 * One run of text in a line of ScrollText: its colour, its characters and its x offset within the line.
 */
public final class TextRun {
public int color;
public String text;
public int offsetX;
/**
 * The values are stored as given, with no check.
 */
public TextRun(int color,String text,int offsetX){
this.color=color;
this.text=text;
this.offsetX=offsetX;
}
}
