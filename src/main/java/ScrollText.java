/*
 * Wraps a string with angle-bracket tags into lines of coloured text runs inside a padded panel,
 * then paints the visible window with a scroll bar. layout sets origin, then area and font
 * metrics, then the text. This order matters because wrapping uses contentWidth and paging uses
 * linesPerPage, both computed by setArea. Tags set colour, soft keys, an auto-close timer, an
 * image and canvas emotion. A btn or time tag also puts the canvas into card mode. Up and down
 * keys scroll by pages or by single lines, while select and back leave card mode and pass 0 or 1
 * to the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class ScrollText implements CardData{
GameCanvas canvas=null;
public boolean boardVisible=true;
public boolean showArrows=true;
String currentText="";
/**
 * Starts at -1 so the first setOrigin always computes contentX.
 */
int originX=-1,originY;
int areaWidth,areaHeight,fontSize;
int linesPerPage;
/**
 * Read as left, top, right, bottom: entries 0 and 1 offset the content, and 2 and 3 shrink its
 * size.
 */
int[] padding=new int[4];
public int contentX;
public int contentY;
public int contentWidth;
public int contentHeight;
int lineHeight=0;
public int scrollBarX=0,scrollBarY;
int textColor=0;
public boolean hasButtons=false;
/**
 * -1 in either slot means that soft key was not given by a btn tag.
 */
int[] softKeys=new int[2];
boolean timerActive=false;
int timerDuration=0;
int timerElapsed=0;
boolean hasImage=false;
String imageName="";
Vector lines=null;
public int pageCount=0;
public int pageIndex=0;
int lineCount=0;
/**
 * firstLine (inclusive) to endLine (exclusive) is the range of lines paint draws.
 */
int firstLine=-1;
int endLine=0;
/**
 * 0 scrolls by whole pages and 1 by single lines; scrollPos and scrollSteps drive the scroll bar
 * in both modes.
 */
public int scrollMode=0;
int scrollPos=0;
int scrollSteps=0;
public ScrollText(GameCanvas canvas){
this.canvas=canvas;
this.padding=CardData.PADDING;
}
public final void setOrigin(int x,int y){
if(x!=this.originX){
this.contentX=x+this.padding[0];
this.originX=x;
}
if(y!=this.originY){
this.contentY=y+this.padding[1];
this.originY=y;
}
}
/**
 * 控件尺寸与字体
 */
public final void setArea(int w,int h,int fontSize){
try{
// Always switches the canvas font, so GameCanvas.fontHeight below matches fontSize.
this.canvas.setFontSize(fontSize);
if(this.areaWidth!=w||this.areaHeight!=h||this.fontSize!=fontSize){
this.areaWidth=w;
this.areaHeight=h;
this.fontSize=fontSize;
this.lineHeight=GameCanvas.fontHeight;
this.contentWidth=this.areaWidth-this.padding[0]-this.padding[2];
this.contentHeight=this.areaHeight-this.padding[1]-this.padding[3];
// E.g. contentHeight 100 with lineHeight 16 fits 6 lines.
this.linesPerPage=this.contentHeight/this.lineHeight;
}
}catch(Exception e){
}
}
public final void setText(String text){
// Checked on every call, even when the text is unchanged, so a repeated prompt still puts the
// canvas into card mode. A time tag clears needConfirm because the timer closes the card instead.
// The same text laid out again while its card is still open keeps its timer running.
if(text.indexOf("btn=")!=-1||text.indexOf("time=")!=-1){
if(!this.canvas.inCardMode||!this.currentText.equals(text))this.timerElapsed=0;
this.canvas.inCardMode=true;
this.canvas.needConfirm=true;
if(text.indexOf("time=")!=-1){
this.timerActive=true;
this.canvas.needConfirm=false;
}
}
// Wrapping and paging run only when the text changes; the same text keeps its scroll position.
if(!this.currentText.equals(text)){
try{
this.scrollSteps=0;
this.scrollPos=0;
this.firstLine=0;
this.endLine=0;
this.pageIndex=0;
this.pageCount=1;
this.softKeys[0]=(this.softKeys[1]=-1);
this.hasButtons=false;
this.timerActive=false;
this.hasImage=false;
int len=text.length();
StringBuffer lineTextBuf=new StringBuffer();
StringBuffer tagBuf=new StringBuffer();
boolean inTag=false;
char c;
Vector currentLine=new Vector();
this.textColor=0;
// Reuses one vector of lines, each line being a vector of TextRun.
int xPos=0;if(this.lines==null)this.lines=new Vector(); else this.lines.removeAllElements();
int totalWidth=0;
Font font=this.canvas.font;
// 按宽度以及换行符('\n'、'#')断行
for(int c_p=0;c_p<len;c_p++){
c=text.charAt(c_p);
if(c=='<'){
// Text before a tag is flushed with the colour in force before that tag, so a colour tag affects
// only the text after it.
if(lineTextBuf.length()!=0){
TextRun textRun=new TextRun(this.textColor,lineTextBuf.toString(),xPos);
// The next run starts at the pixel width already used on this line; tag characters add no width.
xPos=totalWidth;
lineTextBuf.delete(0,lineTextBuf.length());
currentLine.addElement(textRun);
}
inTag=true;
}
if(inTag){
if(c!='<'&&c!='>'){
tagBuf.append(c);
continue;
}
if(c=='>'){
String tag=tagBuf.toString();
tagBuf.delete(0,tagBuf.length());
parseTag(tag);
inTag=false;
}
}else{
// Width is counted before the fit test, including the per-font spacing.
totalWidth+=font.charWidth(c)+CardData.CHAR_SPACING[GameCanvas.currentFontIndex];
if(totalWidth<=this.contentWidth&&c!='\n'&&c!='#'){
lineTextBuf.append(c);
}else if(c!='\n'&&c!='#'){
TextRun textRun=new TextRun(this.textColor,lineTextBuf.toString(),xPos);
xPos=0;
currentLine.addElement(textRun);
this.lines.addElement(currentLine);
lineTextBuf.delete(0,lineTextBuf.length());
currentLine=new Vector();
lineTextBuf.append(c);
totalWidth=font.charWidth(c)+CardData.CHAR_SPACING[GameCanvas.currentFontIndex];
}else{
TextRun textRun=new TextRun(this.textColor,lineTextBuf.toString(),xPos);
xPos=0;
currentLine.addElement(textRun);
totalWidth=0;
this.lines.addElement(currentLine);
lineTextBuf.delete(0,lineTextBuf.length());
currentLine=new Vector();
}
}
}
// Flushes the trailing text; text that ends with a line break adds no empty line.
if(lineTextBuf.length()>0){
currentLine.addElement(new TextRun(this.textColor,lineTextBuf.toString(),xPos));
this.lines.addElement(currentLine);
lineTextBuf.delete(0,lineTextBuf.length());
}
this.currentText=text;
System.gc();
this.lineCount=this.lines.size();
if(this.lineCount>this.linesPerPage){
// Ceiling division, e.g. 13 lines at 6 per page gives 2+1=3 pages.
this.pageCount=this.lineCount/this.linesPerPage+(this.lineCount%this.linesPerPage>0?1:0);
}else{
this.pageCount=1;
}
// Two or three pages scroll by lines and more scroll by pages. A single page keeps scrollSteps at
// 0 from the reset above, so no bar is drawn.
if(this.pageCount>1)if(this.pageCount<=3)this.setScrollMode(1); else this.setScrollMode(0);
this.updatePage();
}catch(Exception e){
}
}
}
/**
 * parse tag
 */
private final void parseTag(String tag){
String[] prefix={"0x","btn=","time=","img=","emotion="};
int pos=0;
for(int k=0;k<prefix.length;k++){
// The tag is searched anywhere, and only the first prefix found in this order is applied; the text
// after the prefix is parsed.
if((pos=tag.indexOf(prefix[k]))!=-1){
String numStr=tag.substring(pos+prefix[k].length());
switch(k){
case 0:
// Parsed as hex, e.g. "0xff0000" gives 0xff0000.
this.textColor=Integer.parseInt(numStr,16);
break;
case 1:
this.hasButtons=true;
String[] values=GameCanvas.split(numStr);
for(int j=0;j<values.length;j++){
// More than two values in a btn tag overflows softKeys and the exception is swallowed by setText.
this.softKeys[j]=Integer.parseInt(values[j]);
}
break;
case 2:
this.timerActive=true;
this.timerDuration=Integer.parseInt(numStr);
this.timerElapsed=0;
break;
case 3:
this.hasImage=true;
this.imageName=numStr;
break;
case 4:
this.canvas.emotion=Integer.parseInt(numStr);
break;
}
return;
}
}
}
public final void showText(String data,int fs){
stripTags(data);
int w;
int h;
// Box is nine character widths of font fs plus padding, capped at screen width, and one line high.
w=columnsWidth(fs,9)>canvas.getWidth()?canvas.getWidth():columnsWidth(fs,9);
h=linesHeight(fs,1);
// centeredX is applied to the horizontal bounds for x and to the vertical bounds for y.
layout(data,this.canvas.centeredX(this.canvas.leftX,this.canvas.rightX,w),this.canvas.centeredX(this.canvas.topY,this.canvas.bottomY,h),w,h,fs);
}
public final void showAt(String data,int w,int h,int fs){
layout(data,this.canvas.centeredX(this.canvas.leftX,this.canvas.rightX,w),
this.canvas.centeredX(this.canvas.topY,this.canvas.bottomY,h),w,h,fs);
}
public final void layout(String data,int l,int t,int w,int h,int fs){
try{
this.setOrigin(l,t);
this.setArea(w,h,fs);
this.setText(data);
}catch(Exception e){
}
}
/**
 * strip tags
 */
public final String stripTags(String data){
int i=0;
int j=0;
String text="";
// Removes each tag up to its '>'. An unclosed '<' drops the rest, e.g. "a<b>c" gives "ac".
while((i=data.indexOf("<"))!=-1){
j=data.indexOf(">",i);

text=text+data.substring(0,i);
data=j==-1?"":data.substring(j+1);
}
if(data.length()!=0){
text=text+data;
}
return text;
}
public final void setScrollMode(int scrollMode){
this.scrollMode=scrollMode;
if(this.scrollMode==0){
this.scrollSteps=this.pageCount;
}else{
// Counts window positions, e.g. 13 lines at 6 per page allows 8 positions.
this.scrollSteps=this.lineCount-this.linesPerPage+1;
}
}
public final void updatePage(){
this.firstLine=this.linesPerPage*this.pageIndex;
this.endLine=0;
if(this.pageIndex==this.pageCount-1){
this.endLine=this.lineCount;
}else{
this.endLine=this.firstLine+this.linesPerPage;
}
}
public final void scrollDown(){
this.scrollPos++;
// scrollPos is clamped on its own and only positions the bar thumb; the text window is moved by
// the call below.
if(this.scrollPos>this.scrollSteps-1){
this.scrollPos=this.scrollSteps-1;
}
if(this.scrollMode==0){
this.nextPage();
}else{
this.lineDown();
}
}
public final void scrollUp(){
this.scrollPos--;
if(this.scrollPos<0){
this.scrollPos=0;
}
if(this.scrollMode==0){
this.prevPage();
}else{
this.lineUp();
}
}
public final void nextPage(){
this.pageIndex++;
if(this.pageIndex>=this.pageCount-1){
this.pageIndex=this.pageCount-1;
}
this.updatePage();
}
public final void prevPage(){
this.pageIndex--;
if(this.pageIndex<0){
this.pageIndex=0;
}
this.updatePage();
}
public final void lineDown(){
// Shifts the window by one line and stops once its end reaches the last line.
this.endLine++;
if(this.endLine>this.lineCount){
this.endLine=this.lineCount;
return;
}
this.firstLine++;
}
public final void lineUp(){
this.firstLine--;
if(this.firstLine<0){
this.firstLine=0;
return;
}
this.endLine--;
}
protected final synchronized void onKey(int keyCode){
int idx=-1;
// Math.abs lets negative device key codes match the stored select and back codes.
if(Math.abs(keyCode)==GameCanvas.keySelect){
idx=0;
}
if(Math.abs(keyCode)==GameCanvas.keyBack){
idx=1;
}
if(idx!=-1){
// Leaves card mode before the canvas handles the choice.
this.canvas.inCardMode=false;
this.canvas.handleMessage(idx);
return;
}
int gameAction=this.canvas.getGameAction(keyCode);
if(gameAction==Canvas.UP){
this.scrollUp();
}
if(gameAction==Canvas.DOWN){
this.scrollDown();
}
}
public final int columnsWidth(int fs,int columns){
return GameCanvas.fontWidths[fs]*columns+this.padding[0]+this.padding[2];
}
public final int linesHeight(int fs,int rows){
System.out.println("fs view.allfontH[fs]:"+fs+" "+GameCanvas.fontHeights[fs]);
return GameCanvas.fontHeights[fs]*rows+this.padding[1]+this.padding[3];
}

/**
 * PAINT
 */
public final void paint(){
try{
int k;
// Counts one tick per paint and, after canvas.roundTicks of the duration, acts as a select key
// press.
if(this.timerActive){
this.timerElapsed++;
if(this.timerElapsed>=this.canvas.roundTicks(this.timerDuration)){
this.timerActive=false;
this.canvas.inCardMode=false;
this.onKey(GameCanvas.keySelect);
}
}
if(this.hasImage){
if(!this.imageName.equals("")){
// The image is centred horizontally and sits 4 pixels above the panel.
this.canvas.drawImage(this.imageName,this.canvas.centeredX(this.canvas.leftX,this.canvas.rightX,this.canvas.imageWidth(this.imageName)),this.originY-this.canvas.imageHeight(this.imageName)-4);
}
}
// Restores this control's font if something else changed it.
if(this.fontSize!=GameCanvas.currentFontIndex)this.canvas.setFontSize(this.fontSize);
if(this.boardVisible)this.canvas.drawPanel("board",this.originX,this.originY,this.areaWidth,this.areaHeight,0);
if(this.scrollSteps>1){
// The 5-pixel track sits 2 pixels right of the content area.
this.scrollBarX=this.contentX+this.contentWidth+2;
this.scrollBarY=this.contentY;
this.canvas.setColor(0xccccff);
this.canvas.graphics.fillRect(this.scrollBarX,this.scrollBarY,5,this.contentHeight);
int scrollBlockHeight=this.contentHeight/this.scrollSteps;
// The last position pins the thumb to the bottom so integer division leaves no gap, e.g. height
// 100 with 3 steps gives thumb 33 at offset 67 rather than 66.
int sy=(this.scrollPos==this.scrollSteps-1)?(this.scrollBarY+this.contentHeight-scrollBlockHeight):(this.scrollBarY+scrollBlockHeight*this.scrollPos);
this.canvas.setColor(0xffffff);
// White top and left edges with black bottom and right edges give the thumb a raised look.
this.canvas.graphics.drawLine(this.scrollBarX,sy,this.scrollBarX+5-1,sy);
this.canvas.graphics.drawLine(this.scrollBarX,sy,this.scrollBarX,sy+scrollBlockHeight);
this.canvas.setColor(0x000000);
this.canvas.graphics.drawLine(this.scrollBarX,sy+scrollBlockHeight,this.scrollBarX+5-1,sy+scrollBlockHeight);
this.canvas.graphics.drawLine(this.scrollBarX+5-1,sy,this.scrollBarX+5-1,sy+scrollBlockHeight);
if(this.showArrows){
// Frame 0 above the panel shows there is more content above; frame 1 below shows more content
// below.
if(this.scrollPos!=0)this.canvas.drawFrame("arrow",this.originX+(this.areaWidth-this.canvas.frameWidth("arrow"))/2,this.originY-this.canvas.frameHeight("arrow"),0);
if(this.scrollPos!=this.scrollSteps-1)this.canvas.drawFrame("arrow",this.originX+(this.areaWidth-this.canvas.frameWidth("arrow"))/2,this.originY+this.areaHeight,1);
}
}
Vector line=null;
TextRun textRun=null;
for(int i=this.firstLine;i<this.endLine;i++){
line=(Vector)this.lines.elementAt(i);
for(k=0;k<line.size();k++){
textRun=(TextRun)line.elementAt(k);
this.canvas.setColor(textRun.color);
// Each run is drawn at its own x offset on the row given by its distance from firstLine.
this.canvas.drawString(textRun.text,this.contentX+textRun.offsetX,this.contentY+this.lineHeight*(i-this.firstLine));
}
}
if(this.hasButtons){
// Soft keys are reapplied on every paint while a btn tag is active.
this.canvas.setSoftKeys(this.softKeys[0],this.softKeys[1]);
}
}catch(Exception e){
}
}
}
