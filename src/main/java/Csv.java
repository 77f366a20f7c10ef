/*
 * Base canvas of the game, holding its drawing state. paint stores the Graphics it gets and calls
 * the subclass's renderFrame, and every draw helper here writes through that stored Graphics, so
 * they are meant to run inside renderFrame. Images are cached by file name, loaded on first use
 * and dropped by releaseImages; frame sizes come from the grids in CardData. initCanvas must run
 * first: it fills the three font tables, sets the text font, makes the sound player and preloads
 * the first state's images. Text comes from sections of /text.txt, and comma lists are split into
 * strings.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas base of the game: fonts, images and their frame grids, text sections, sound and keys.
 */
abstract class Csv extends Canvas implements CardData
{
public Game midlet;
public SaveStore gameStore = null;
public Graphics graphics = null;
public Font font = null;
public int textFont = 0;
// images by "name.png"; an image that is not here is loaded when it is drawn
public Hashtable images = new Hashtable();
public static int keySelect = 6;
public static int keyBack = 7;
public boolean keyBusy = false;
public boolean keyHeld = false;
public int keyHeldTick = 0;
public int heldKey = 0;
public boolean keyLock = false;
public boolean debugKeyEnabled = false;
public boolean loadStarted = false;
public boolean loadFinished = false;
public boolean needConfirm = false;
/**
 * Static, so one value serves the whole game; Host lowers it before the game starts.
 */
public static long frameMillis = 50L;
public static int fontHeight = 0;
public static int currentFontIndex = 0;
/**
 * Indexed by size, 0 small, 1 medium, 2 large; initCanvas fills each with the line height and the
 * width of 'W'.
 */
public static int[] fontHeights = new int[3];
public static int[] fontWidths = new int[3];
Font[] fonts = new Font[3];
SoundPlayer sound = null;
public Csv(Game midlet)
{
	this.midlet = midlet;
	this.setFullScreenMode(true);
}
public abstract void renderFrame();
protected final void paint(Graphics g)
{
	this.graphics = g;
	if (this.font != null) this.graphics.setFont(this.font);
	this.renderFrame();
}
public final void redraw()
{
	// repaint only queues a paint; serviceRepaints blocks until that paint has run, so the frame
	// is on screen when this returns.
	this.repaint();
	this.serviceRepaints();
}
public final void initCanvas()
{
	int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
	for (int i = 0; i < sizes.length; i++) {
		this.fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
		fontHeights[i] = this.fonts[i].getHeight();
		fontWidths[i] = this.fonts[i].charWidth('W');
	}
	// textFont must be 0, 1 or 2, because it indexes the three fonts just made.
	this.setFontSize(this.textFont);
	this.sound = new SoundPlayer();
	this.loadImages(CardData.stateImages[0]);
}
public final void setFontSize(int index)
{
	currentFontIndex = index;
	this.font = this.fonts[index];
	fontHeight = fontHeights[index];
	// Before the first paint graphics is still null, so only the fields change; paint applies
	// this.font on the next frame.
	if (this.graphics != null) this.graphics.setFont(this.font);
}
public final void setColor(int color)
{
	this.graphics.setColor(color);
}
public final void drawString(String text, int x, int y)
{
	this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
}
public final void drawColoredString(String text, int x, int y, int color)
{
	this.setColor(color);
	this.drawString(text, x, y);
}
public final int textWidth(String text)
{
	return this.font.stringWidth(text);
}
final Image image(String name)
{
	Image img = (Image) this.images.get(name + ".png");
	if (img == null) {
		try {
			img = Image.createImage("/" + name + ".png");
			this.images.put(name + ".png", img);
		} catch (Exception e) {
			// On failure the name is logged and null is returned, and nothing is cached, so the
			// next call tries to load the file again.
			System.out.println("image err:" + name);
		}
	}
	return img;
}
public final void drawImage(String name, int x, int y)
{
	this.graphics.drawImage(this.image(name), x, y, Graphics.TOP | Graphics.LEFT);
}
public final void drawSpriteDir(String name, int x, int y, int flip)
{
	Image img = this.image(name);
	// Flip 0 draws the image as it is; any other value mirrors it left to right.
	this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
			flip == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
}
public final void drawBackground(String name)
{
	// Centres the image; when it is larger than the screen the offsets go negative, e.g. a
	// 256-wide image on a 240-wide screen is drawn at x = -8, cropping 8 pixels on each side.
	this.drawImage(name, (this.getWidth() - this.imageWidth(name)) / 2, (this.getHeight() - this.imageHeight(name)) / 2);
}
/**
 * Draws one frame of an image cut into the grid that CardData.frameGrids gives, counted left to
 * right, then top to bottom.
 */
public final void drawFrame(String name, int x, int y, int frame)
{
	int[] grid = this.grid(name);
	int w = this.frameWidth(name);
	int h = this.frameHeight(name);
	// Frames outside 0 to columns*rows-1 draw nothing. Example: grid {4, 2} on a 64x32 image gives
	// 16x16 frames, and frame 5 is cut at x = 5 % 4 * 16 = 16, y = 5 / 4 * 16 = 16.
	if (frame < 0 || frame >= grid[0] * grid[1]) return;
	this.graphics.drawRegion(this.image(name), frame % grid[0] * w, frame / grid[0] * h, w, h,
			Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
}
final int[] grid(String name)
{
	for (int i = 0; i < CardData.frameNames.length; i++) {
		if (CardData.frameNames[i].equals(name)) return CardData.frameGrids[i];
	}
	// A name not in frameNames counts as one frame covering the whole image.
	return new int[] {1, 1};
}
public final int imageWidth(String name)
{
	return this.image(name).getWidth();
}
public final int imageHeight(String name)
{
	return this.image(name).getHeight();
}
public final int frameWidth(String name)
{
	// Integer division: a 70-wide image in 4 columns gives frames 17 wide and leaves 2 pixels
	// unused.
	return this.imageWidth(name) / this.grid(name)[0];
}
public final int frameHeight(String name)
{
	return this.imageHeight(name) / this.grid(name)[1];
}
public final void loadImages(String[] names)
{
	for (int i = 0; i < names.length; i++) this.image(names[i]);
}
public final void releaseImages(String[] names)
{
	// Only the cache entries go; a later draw of the same name loads the file again.
	for (int i = 0; i < names.length; i++) this.images.remove(names[i] + ".png");
}
/**
 * Reads one section of /text.txt: the non-empty lines after the line "//NAME", up to the next
 * line that starts with "//".
 */
public final String[] loadStrings(String section)
{
	Vector lines = new Vector();
	try {
		InputStream stream = this.getClass().getResourceAsStream("/text.txt");
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		StringBuffer line = new StringBuffer();
		boolean inSection = false;
		int c = 0;
		while (c != -1) {
			c = reader.read();
			// '\r' is dropped so CRLF files split the same way, and the end of the stream falls
			// through like a newline, so a last line without one is still handled.
			if (c != -1 && c != '\n') {
				if (c != '\r') line.append((char) c);
				continue;
			}
			String text = line.toString().trim();
			line.setLength(0);
			if (text.startsWith("//")) {
				// A header after the section has begun ends the read, and any earlier header
				// resets inSection, so the argument must equal the whole trimmed header line,
				// slashes included.
				if (inSection) break;
				inSection = text.equals(section);
			} else if (inSection && text.length() > 0) {
				lines.addElement(text);
			}
		}
		reader.close();
	} catch (Exception e) {
		System.out.println("loadStrings err:" + e.toString());
	}
	String[] strings = new String[lines.size()];
	lines.copyInto(strings);
	return strings;
}
public final void playSound(int id, int loops)
{
	// Plays only while the sound choice stats[0] is 1; gameStore must be set before the first
	// call.
	if (this.gameStore.stats[0] == 1) this.sound.play(id, loops);
}
public final void stopSound()
{
	this.sound.stopPlayer();
}
public final void startSplash(int id)
{
	this.loadStarted = false;
	this.loadFinished = false;
	this.playSound(id, 1);
}
public final void startLoading()
{
	this.loadStarted = true;
	// Loading is synchronous: the images of state 2 load between the two flags, so both are true
	// on return.
	this.loadImages(CardData.stateImages[2]);
	this.loadFinished = true;
}
/**
 * Splits comma-separated values: "1,2,3" gives {"1", "2", "3"}.
 */
public static final String[] split(String text)
{
	Vector parts = new Vector();
	int start = 0;
	int comma;
	// Empty fields are kept: "a,,b" gives {"a", "", "b"}, a trailing comma adds a final "", and
	// text without commas gives a one-element array.
	while ((comma = text.indexOf(',', start)) != -1) {
		parts.addElement(text.substring(start, comma));
		start = comma + 1;
	}
	parts.addElement(text.substring(start));
	String[] result = new String[parts.size()];
	parts.copyInto(result);
	return result;
}
}
