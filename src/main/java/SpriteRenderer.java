/*
 * Loads and caches the game's PNG images and packed image sheets, records draw requests for a
 * frame, and replays them onto a 240x320 MIDP Graphics. Callers queue text, shapes and images
 * through the add methods. All but addText first test the box against the view in
 * Level.viewX/viewY, then write a record into the same slot of a set of parallel static arrays and
 * log that slot in history. drawItem later turns one slot back into Graphics calls, resolving
 * image indices through the single-image cache, a loaded sheet or the extra image array. Map data
 * and sheet archives come from packed resource files with big-endian 16-bit headers.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {

	/* 图片集中每组的图片数 */
	public final static int tilesPerRow = 125;
	/* 图片名字数组 */
	public final static String[] imageNames = { "aim", "allBall", "ball", "bamboo", "bank", "BG0", "BG1", "BG2", "BG3", "BG3_0", "BG3_1", "BG3_2", "BG3_3",
			"BG3_4", "BG3_5", "BG3_6", "BG4", "BG5", "BG6", "blueeffect0", "blueeffect1", "blueNum", "bolt", "bomeffect", "bottom1", "bottom4", "box1",
			"box2", "bug", "bug1", "bug2", "buleball", "bushes1", "bushes2", "cacti1", "cacti2", "cacti3", "cacti4", "changecolor", "choose", "coin",
			"cp", "disk", "down", "dragon", "end", "enemy", "fireBall", "flower1_1", "flower1_2", "flower1_3", "flower1_4", "flower1_5", "flower1_6",
			"frog", "gem", "grass1", "grass2", "greenball", "greeneffect0", "greeneffect1", "greenNum", "Heye1", "Heye2", "Heye3", "Heye4", "hitNum",
			"hole1", "hole2", "hole4", "load", "loadball", "loading", "Lotus1", "Lotus2", "menuBG", "menuText", "midmenu1", "midmenu6", "monternet",
			"mushroom", "mword1", "nextball", "NPCdeadeff", "pro", "purpleball", "purpleeffect0", "purpleeffect1", "purplenum", "rain", "redball",
			"redeffect0", "redeffect1", "redNum", "role0", "role0skilleffect", "role3", "roleshadow", "selectBG1", "selectBG2", "selectBG3",
			"selectBG4", "selected", "selectitem", "selectmask", "showeffect", "Snum", "sp", "star", "stone", "stone1", "stone4", "stoneitem", "Tools1",
			"Tools1BG", "Tools2", "top", "tree", "UI1", "UI2", "yellowball", "yelloweffect0", "yelloweffect1", "yellowNum" };
	/**
	 * Each type constant equals its name's position in imageNames, so getImage(typeFrog) loads
	 * "frog"; inserting a name shifts every later position, and the constants must be renumbered
	 * with it.
	 */
	public final static byte typeAim = 0;
	public final static byte typeAllBall = 1;
	public final static byte typeBall = 2;
	public final static byte typeBamboo = 3;
	public final static byte typeBank = 4;
	public final static byte typeBG0 = 5;
	public final static byte typeBG1 = 6;
	public final static byte typeBG2 = 7;
	public final static byte typeBG3 = 8;
	public final static byte typeBG3_0 = 9;
	public final static byte typeBG3_1 = 10;
	public final static byte typeBG3_2 = 11;
	public final static byte typeBG3_3 = 12;
	public final static byte typeBG3_4 = 13;
	public final static byte typeBG3_5 = 14;
	public final static byte typeBG3_6 = 15;
	public final static byte typeBG4 = 16;
	public final static byte typeBG5 = 17;
	public final static byte typeBG6 = 18;
	public final static byte typeBlueEffect0 = 19;
	public final static byte typeBlueEffect1 = 20;
	public final static byte typeBlueNum = 21;
	public final static byte typeBolt = 22;
	public final static byte typeBomEffect = 23;
	public final static byte typeBottom1 = 24;
	public final static byte typeBottom4 = 25;
	public final static byte typeBox1 = 26;
	public final static byte typeBox2 = 27;
	public final static byte typeBug = 28;
	public final static byte typeBug1 = 29;
	public final static byte typeBug2 = 30;
	public final static byte typeBuleBall = 31;
	public final static byte typeBushes1 = 32;
	public final static byte typeBushes2 = 33;
	public final static byte typeCacti1 = 34;
	public final static byte typeCacti2 = 35;
	public final static byte typeCacti3 = 36;
	public final static byte typeCacti4 = 37;
	public final static byte typeChangeColor = 38;
	public final static byte typeChoose = 39;
	public final static byte typeCoin = 40;
	public final static byte typeCp = 41;
	public final static byte typeDisk = 42;
	public final static byte typeDown = 43;
	public final static byte typeDragon = 44;
	public final static byte typeEnd = 45;
	public final static byte typeEnemy = 46;
	public final static byte typeFireBall = 47;
	public final static byte typeFlower1_1 = 48;
	public final static byte typeFlower1_2 = 49;
	public final static byte typeFlower1_3 = 50;
	public final static byte typeFlower1_4 = 51;
	public final static byte typeFlower1_5 = 52;
	public final static byte typeFlower1_6 = 53;
	public final static byte typeFrog = 54;
	public final static byte typeGem = 55;
	public final static byte typeGrass1 = 56;
	public final static byte typeGrass2 = 57;
	public final static byte typeGreenBall = 58;
	public final static byte typeGreenEffect0 = 59;
	public final static byte typeGreenEffect1 = 60;
	public final static byte typeGreenNum = 61;
	public final static byte typeHeye1 = 62;
	public final static byte typeHeye2 = 63;
	public final static byte typeHeye3 = 64;
	public final static byte typeHeye4 = 65;
	public final static byte typeHitNum = 66;
	public final static byte typeHole1 = 67;
	public final static byte typeHole2 = 68;
	public final static byte typeHole4 = 69;
	public final static byte typeLoad = 70;
	public final static byte typeLoadBall = 71;
	public final static byte typeLoading = 72;
	public final static byte typeLotus1 = 73;
	public final static byte typeLotus2 = 74;
	public final static byte typeMenuBG = 75;
	public final static byte typeMenuText = 76;
	public final static byte typeMidmenu1 = 77;
	public final static byte typeMidmenu6 = 78;
	public final static byte typeMonternet = 79;
	public final static byte typeMushroom = 80;
	public final static byte typeMword1 = 81;
	public final static byte typeNextBall = 82;
	public final static byte typeNPCDeadEff = 83;
	public final static byte typePro = 84;
	public final static byte typePurpleBall = 85;
	public final static byte typePurpleEffect0 = 86;
	public final static byte typePurpleEffect1 = 87;
	public final static byte typePurpleNum = 88;
	public final static byte typeRain = 89;
	public final static byte typeRedBall = 90;
	public final static byte typeRedEffect0 = 91;
	public final static byte typeRedEffect1 = 92;
	public final static byte typeRedNum = 93;
	public final static byte typeRole0 = 94;
	public final static byte typeRole0SkillEffect = 95;
	public final static byte typeRole3 = 96;
	public final static byte typeRoleShadow = 97;
	public final static byte typeSelectBG1 = 98;
	public final static byte typeSelectBG2 = 99;
	public final static byte typeSelectBG3 = 100;
	public final static byte typeSelectBG4 = 101;
	public final static byte typeSelected = 102;
	public final static byte typeSelectItem = 103;
	public final static byte typeSelectMask = 104;
	public final static byte typeShowEffect = 105;
	public final static byte typeSnum = 106;
	public final static byte typeSp = 107;
	public final static byte typeStar = 108;
	public final static byte typeStone = 109;
	public final static byte typeStone1 = 110;
	public final static byte typeStone4 = 111;
	public final static byte typeStoneItem = 112;
	public final static byte typeTools1 = 113;
	public final static byte typeTools1BG = 114;
	public final static byte typeTools2 = 115;
	public final static byte typeTop = 116;
	public final static byte typeTree = 117;
	public final static byte typeUI1 = 118;
	public final static byte typeUI2 = 119;
	public final static byte typeYellowBall = 120;
	public final static byte typeYellowEffect0 = 121;
	public final static byte typeYellowEffect1 = 122;
	public final static byte typeYellowNum = 123;

	/* 屏幕判断使用的锚点 */
	public final static int anchorTop = Graphics.TOP | Graphics.LEFT;
	/**
	 * isOnScreen recognizes only this value and anchorTop; with anchorBottom the y passed in is
	 * the box's bottom edge.
	 */
	public final static int anchorBottom = Graphics.BOTTOM | Graphics.LEFT;

	/* 缓存的图片对象数组 */
	private static Image[] imageCache = new Image[SpriteRenderer.imageNames.length];
	/**
	 * drawImage reads slot imgIndex % 1000 from here for any index of 1000 or more, e.g. 1003
	 * reads slot 3.
	 */
	private static Image[] extraImages = new Image[SpriteRenderer.imageNames.length];
	/* 缓存的图片集数组 */
	private static Image[][] sheetImages = new Image[2][];

	/* ============================================================ */
	/*
	 * 用图片在图片数组中的下标获取图片对象,若该图片未被读
	 * 取,(1)先获取该图片的名字(2)然后通过loadImage读取图片(3)最后返回
	 */
	public static Image getImage(int index) {

		// Lazy load: a failed load leaves the slot null, so the next call tries the file again.
		// Index must be below imageNames.length, or the array access throws
		// ArrayIndexOutOfBoundsException.
		Image image = imageCache[index];
		if (image == null) {
			imageCache[index] = loadImage(SpriteRenderer.imageNames[index]);
			image = imageCache[index];
		}
		return image;
	}

	/**
	 * Splits a combined index into sheet tag and tile number: 130 gives tag 1, tile 5. The tag
	 * must have been filled by loadSheet first, since sheetImages[tag] is null otherwise and the
	 * lookup throws.
	 */
	public static Image getSheetImage(int imgIndex) {

		int tag = imgIndex / SpriteRenderer.tilesPerRow;
		int tileNo = imgIndex % SpriteRenderer.tilesPerRow;

		return sheetImages[tag][tileNo];
	}

	/* ============================================================ */
	/*
	 * 根据图片的宽度和高度创建一个的新图片(定长定型)
	 */
	public static Image createImage(int width, int height) {

		// MIDP's Image.createImage(width, height) returns a mutable image that can be drawn onto
		// through getGraphics; the result is not stored in any cache here.
		return Image.createImage(width, height);
	}

	/*
	 * 读取图片文件(png格式)
	 */
	public static Image loadImage(String imgName) {

		// Images sit under /images in the jar with a .png suffix, e.g. "frog" becomes
		// "/images/frog.png". Any failure is printed with the name and turned into null instead of
		// being thrown.
		try {
			return Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {
			System.out.println("imgName:" + imgName);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Dropping the cache reference lets the image be collected once nothing else holds it; the
	 * next getImage reloads it from the jar.
	 */
	public static void releaseImage(int imgType) {

		imageCache[imgType] = null;
	}

	/**
	 * Keeps only the listed indices and nulls every other cache slot, so an empty array clears the
	 * whole cache; listed values outside the cache range simply never match.
	 */
	public static void releaseImagesExcept(int[] imgType) {

		int i, len;
		boolean release;

		for (i = 0; i < SpriteRenderer.imageCache.length; ++i) {
			release = true;
			len = imgType.length;
			for (int j = 0; j < len; ++j) {
				if (imgType[j] == i) {
					release = false;
					break;
				}
			}

			if (release) {
				SpriteRenderer.releaseImage(i);
			}
		}
	}

	/**
	 * Same keep-list rule for the two sheet tags: passing {1} drops sheet 0 and keeps sheet 1, so
	 * tile lookups in sheet 0 fail until loadSheet runs for it again.
	 */
	public static void releaseSheetsExcept(int[] sheetTag) {

		int i, len;
		boolean release;

		for (i = 0; i < SpriteRenderer.sheetImages.length; ++i) {

			release = true;
			len = sheetTag.length;

			for (int j = 0; j < len; ++j) {
				if (sheetTag[j] == i) {
					release = false;
					break;
				}
			}
			if (release) {
				SpriteRenderer.sheetImages[i] = null;
			}
		}
	}

	/**
	 * Fresh arrays replace both caches, so every image loaded so far becomes unreachable from here
	 * before System.gc() is requested; extraImages is left as it is.
	 */
	public static void releaseAll() {

		imageCache = null;
		sheetImages = null;
		imageCache = new Image[SpriteRenderer.imageNames.length];
		sheetImages = new Image[2][];
		System.gc();

		for (int i = 0; i < SpriteRenderer.imageCache.length; ++i) {
			SpriteRenderer.releaseImage(i);
		}
	}

	/* ============================================================ */
	/*
	 * 文本渲染: text:文本内容(String), x,y:坐标(坐标相对于"物体"), anchor:锚点, color:字体颜色, depth:深度
	 */
	public static void addText(byte drawType, String text, int x, int y, int anchor, int color, int depth) {

		// Text skips the isOnScreen test, so it is recorded wherever it lies; x and y are cut to
		// short and must fit in -32768..32767 to keep their value.
		SpriteRenderer.text[writeIndex] = text;
		SpriteRenderer.drawType[writeIndex] = drawType;
		SpriteRenderer.posX[writeIndex] = (short)x;
		SpriteRenderer.posY[writeIndex] = (short)y;
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.color[writeIndex] = color;
		SpriteRenderer.depth[writeIndex] = (short)depth;

		SpriteRenderer.historyAdd();
	}
	/*
	 * 形状渲染: drawType:1矩形,2圆 x,y:左上角坐标(坐标相对于"物体"), width,height:宽高, color:颜色, depth:深度
	 */
	public static void addShape(byte drawType, int x, int y, int width, int height, int anchor, int color, int depth) {

		// Only boxes passing isOnScreen take a slot; an off-screen box or an anchor other than
		// anchorTop/anchorBottom leaves writeIndex and history untouched. For a line (kind 3),
		// width and height are stored as the end point in world coordinates, which drawItem reads
		// back, while isOnScreen tests them as a size.
		if (SpriteRenderer.isOnScreen(x, y, width, height, anchor)) {
			SpriteRenderer.drawType[writeIndex] = drawType;
			SpriteRenderer.posX[writeIndex] = (short)x;
			SpriteRenderer.posY[writeIndex] = (short)y;
			SpriteRenderer.rectWidth[writeIndex] = (short)width;
			SpriteRenderer.rectHeight[writeIndex] = (short)height;
			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.color[writeIndex] = color;
			SpriteRenderer.depth[writeIndex] = (short)depth;

			SpriteRenderer.historyAdd();
		}
	}

	/*
	 * 圆形渲染: x,y:左上角坐标(坐标相对于"物体"), width,height:宽高, startAngle:起始角度,
	 * arcAngle:弧的角度, 是否填充, 锚点, 颜色, 深度
	 */
	public static void addShapeFull(byte drawType, int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled, int anchor,
		int color, int depth) {
		// Same off-screen filter. For kind 0, drawItem uses startAngle and arcAngle as the corner
		// arc width and height; for kind 2 they are the arc's start and extent in degrees, as
		// Graphics.drawArc expects.
		if (!SpriteRenderer.isOnScreen(x, y, width, height, anchor))
		return;
		SpriteRenderer.drawType[writeIndex] = drawType;
		SpriteRenderer.posX[writeIndex] = (short)x;
		SpriteRenderer.posY[writeIndex] = (short)y;
		SpriteRenderer.rectWidth[writeIndex] = (short)width;
		SpriteRenderer.rectHeight[writeIndex] = (short)height;

		SpriteRenderer.arcStart[writeIndex] = (short)startAngle;
		SpriteRenderer.arcExtent[writeIndex] = (short)arcAngle;
		SpriteRenderer.filled[writeIndex] = filled;

		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.color[writeIndex] = color;
		SpriteRenderer.depth[writeIndex] = (short)depth;

		SpriteRenderer.historyAdd();
	}

	/*
	 * 可填充形状渲染: drawType:0圆角矩形, 1矩形, 2圆弧, x,y:左上角坐标(坐标相对于"物体"),
	 * width,height:宽高, color:颜色, depth:深度
	 */
	public static void addFilledShape(byte drawType, int x, int y, int width, int height, boolean filled, int anchor, int color, int depth) {
		// Writes size, colour and the filled flag but not arcStart or arcExtent, so a kind 0 or 2
		// record from here is drawn with whatever those arrays already hold for this slot.
		if (!SpriteRenderer.isOnScreen(x, y, width, height, anchor))
		return;
		SpriteRenderer.drawType[writeIndex] = drawType;
		SpriteRenderer.posX[writeIndex] = (short)x;
		SpriteRenderer.posY[writeIndex] = (short)y;
		SpriteRenderer.rectWidth[writeIndex] = (short)width;
		SpriteRenderer.rectHeight[writeIndex] = (short)height;
		SpriteRenderer.anchor[writeIndex] = anchor;
		SpriteRenderer.color[writeIndex] = color;
		SpriteRenderer.filled[writeIndex] = filled;

		SpriteRenderer.depth[writeIndex] = (short)depth;

		SpriteRenderer.historyAdd();
	}

	/*
	 * 图片渲染: imgIndex:图片下标, x,y:左上角坐标(坐标相对于"物体"), anchor:"绘制"锚点,
	 * transform:绘制图片对其进行的变换
	 */

	public static void addImage(int imgIndex, int x, int y, int anchor, byte transform, int depth) {

		// The visibility box is the whole image, so getImage loads the file here if it is not
		// cached yet. imgIndex must therefore be a single-image index below imageNames.length, not
		// a sheet or extra index.
		if (SpriteRenderer.isOnScreen(x, y, SpriteRenderer.getImage(imgIndex).getWidth(), SpriteRenderer.getImage(imgIndex).getHeight(), anchor)) {

			SpriteRenderer.imageIndex[writeIndex] = (short)imgIndex;

			SpriteRenderer.posX[writeIndex] = (short)x;
			SpriteRenderer.posY[writeIndex] = (short)y;
			// A whole image is stored as a region starting at 0,0 and as large as the image, so
			// drawItem handles it through the same drawRegion path as a clipped region.
			SpriteRenderer.srcX[writeIndex] = 0;
			SpriteRenderer.srcY[writeIndex] = 0;
			SpriteRenderer.srcWidth[writeIndex] = (short)SpriteRenderer.getImage(imgIndex).getWidth();
			SpriteRenderer.srcHeight[writeIndex] = (short)SpriteRenderer.getImage(imgIndex).getHeight();

			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.transform[writeIndex] = transform;
			SpriteRenderer.depth[writeIndex] = (short)depth;

			// 5 equals kindImage and selects the image case in drawItem.
			SpriteRenderer.drawType[writeIndex] = 5;

			SpriteRenderer.historyAdd();
		}
	}

	/*
	 * 裁剪图片渲染: imgIndex:图片下标, x,y:左上角坐标(坐标相对于"物体"), rectX,rectY,rectWidth
	 * ,rectHeight:裁剪矩形, anchor:"绘制"锚点, transform:绘制图片对其进行的变换
	 */

	public static void addImageRegion(int imgIndex, int x, int y, int rectX, int rectY, int rectWidth, int rectHeight, int anchor, byte transform,
		int depth) {

		// Unlike addImage, the box tested is the clip rectangle's size and no image is loaded
		// here. Sheet indices (125 up) and extra indices (1000 up) can therefore be recorded, and
		// the image is resolved only at draw time.
		if (SpriteRenderer.isOnScreen(x, y, rectWidth, rectHeight, anchor)) {

			SpriteRenderer.imageIndex[writeIndex] = (short)imgIndex;

			SpriteRenderer.posX[writeIndex] = (short)x;
			SpriteRenderer.posY[writeIndex] = (short)y;
			SpriteRenderer.srcX[writeIndex] = (short)rectX;
			SpriteRenderer.srcY[writeIndex] = (short)rectY;
			SpriteRenderer.srcWidth[writeIndex] = (short)rectWidth;
			SpriteRenderer.srcHeight[writeIndex] = (short)rectHeight;

			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.transform[writeIndex] = transform;
			SpriteRenderer.depth[writeIndex] = (short)depth;

			SpriteRenderer.drawType[writeIndex] = 5;

			SpriteRenderer.historyAdd();
		}
	}

	/**
	 * data holds srcX, srcY, width and height in that order. Java bytes are signed, so each entry
	 * ranges -128..127; a negative origin or a non-positive size is stored, but drawImage then
	 * draws nothing for it.
	 */
	public static void addImageRegionBytes(int imgIndex, int x, int y, byte[] data, int anchor, byte transform, int depth) {
		if (SpriteRenderer.isOnScreen(x, y, data[2], data[3], anchor)) {
			SpriteRenderer.imageIndex[writeIndex] = (short)imgIndex;
			SpriteRenderer.posX[writeIndex] = (short)x;
			SpriteRenderer.posY[writeIndex] = (short)y;
			SpriteRenderer.srcX[writeIndex] = data[0];
			SpriteRenderer.srcY[writeIndex] = data[1];
			SpriteRenderer.srcWidth[writeIndex] = data[2];
			SpriteRenderer.srcHeight[writeIndex] = data[3];
			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.transform[writeIndex] = transform;
			SpriteRenderer.depth[writeIndex] = (short)depth;
			SpriteRenderer.drawType[writeIndex] = 5;
			SpriteRenderer.historyAdd();
		}
	}

	/**
	 * Same layout as the byte version, with short entries that go into the slot arrays without a
	 * cast.
	 */
	public static void addImageRegionShorts(int imgIndex, int x, int y, short[] data, int anchor, byte transform, int depth) {
		if (SpriteRenderer.isOnScreen(x, y, data[2], data[3], anchor)) {
			SpriteRenderer.imageIndex[writeIndex] = (short)imgIndex;
			SpriteRenderer.posX[writeIndex] = (short)x;
			SpriteRenderer.posY[writeIndex] = (short)y;
			SpriteRenderer.srcX[writeIndex] = data[0];
			SpriteRenderer.srcY[writeIndex] = data[1];
			SpriteRenderer.srcWidth[writeIndex] = data[2];
			SpriteRenderer.srcHeight[writeIndex] = data[3];
			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.transform[writeIndex] = transform;
			SpriteRenderer.depth[writeIndex] = (short)depth;
			SpriteRenderer.drawType[writeIndex] = 5;
			SpriteRenderer.historyAdd();
		}
	}

	/**
	 * The int entries are cast to short when stored, so values outside -32768..32767 wrap, while
	 * isOnScreen tests the uncast width and height.
	 */
	public static void addImageRegionInts(int imgIndex, int x, int y, int[] data, int anchor, byte transform, int depth) {
		if (SpriteRenderer.isOnScreen(x, y, data[2], data[3], anchor)) {
			SpriteRenderer.imageIndex[writeIndex] = (short)imgIndex;
			SpriteRenderer.posX[writeIndex] = (short)x;
			SpriteRenderer.posY[writeIndex] = (short)y;
			SpriteRenderer.srcX[writeIndex] = (short)data[0];
			SpriteRenderer.srcY[writeIndex] = (short)data[1];
			SpriteRenderer.srcWidth[writeIndex] = (short)data[2];
			SpriteRenderer.srcHeight[writeIndex] = (short)data[3];
			SpriteRenderer.anchor[writeIndex] = anchor;
			SpriteRenderer.transform[writeIndex] = transform;
			SpriteRenderer.depth[writeIndex] = (short)depth;
			SpriteRenderer.drawType[writeIndex] = 5;
			SpriteRenderer.historyAdd();
		}
	}

	/**
	 * An index below 125 is a single cached image, 125..999 a tile of a loaded sheet, and 1000 or
	 * more a slot of extraImages. The stored transform code is mapped onto a Sprite constant, and
	 * the source rectangle is trimmed to the image before Graphics.drawRegion, which throws for a
	 * region that runs past the image.
	 */
	public static void drawImage(Graphics g, int imgIndex, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchor, int transform) {

		Image tmp;

		if (imgIndex >= SpriteRenderer.tilesPerRow) {
			if (imgIndex < 1000) {
				tmp = getSheetTile(imgIndex, 0);
			} else {
				tmp = SpriteRenderer.extraImages[imgIndex % 1000];
			}
		} else {
			tmp = getImage(imgIndex);
		}

		int trans = 0;
		// Codes 1..3 map to mirror, mirror plus 180-degree rotation, and 180-degree rotation; any
		// other code keeps trans at 0, the value of Sprite.TRANS_NONE.
		switch (transform) {
		case 1:
			trans = Sprite.TRANS_MIRROR;
			break;
		case 2:
			trans = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			trans = Sprite.TRANS_ROT180;
			break;
		}

		// A record with a negative origin or a zero or negative size is skipped without drawing.
		// Trimming example: an image 100 wide with srcX 80 and srcWidth 40 gives srcWidth 20, so
		// columns 80..99 are drawn.
		if (srcWidth > 0 && srcHeight > 0 && srcX >= 0 && srcY >= 0) {
			if (srcX + srcWidth > tmp.getWidth()) {
				srcWidth = tmp.getWidth() - srcX;
			}
			if (srcY + srcHeight > tmp.getHeight()) {
				srcHeight = tmp.getHeight() - srcY;
			}
			g.drawRegion(tmp, srcX, srcY, srcWidth, srcHeight, trans, x, y, anchor);
		}
	}

	/* ============================================================ */
	/*
	 * 从图片集中获取图片(第二个参数未使用)
	 */
	public static Image getSheetTile(int iindex, int index) {

		// Same tag and tile split as getSheetImage, e.g. 249 gives tag 1, tile 124; sheetImages
		// has two tags, so the combined indices that resolve run 0..249.
		int tag = iindex / SpriteRenderer.tilesPerRow;
		int tileNo = iindex % SpriteRenderer.tilesPerRow;

		return sheetImages[tag][tileNo];
	}

	/* 判断一个矩形区域是否在屏幕内 */
	public static final boolean isOnScreen(int x, int y, int width, int height, int anchor) {

		// The screen is taken as 240x320, and world coordinates become screen ones by subtracting
		// Level.viewX/viewY. With the top anchor a box shows when its left edge lies in (-width,
		// 240) and its top in (-height, 320); width 30 at screen x -20 still shows 10 pixels. With
		// the bottom anchor, y is the bottom edge and must lie in (0, 320 + height). Any other
		// anchor returns false.
		switch (anchor) {
		case SpriteRenderer.anchorTop:
			if (x - Level.viewX > -width && x - Level.viewX < 240 && y - Level.viewY > -height && y - Level.viewY < 320) {
				return true;
			}
			break;
		case SpriteRenderer.anchorBottom:
			if (x - Level.viewX > -width && x - Level.viewX < 240 && y - Level.viewY > 0 && y - Level.viewY < 320 + height) {
				return true;
			}
			break;
		}
		return false;
	}

	/* 检测两个矩形是否相交 */
	public static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {

		// y1 and y2 arrive as bottom edges; subtracting the heights gives the top edges. The test
		// is inclusive, so boxes that only touch count: x 0 width 10 against x 10 passes, since 10
		// <= 0 + 10.
		y1 -= height1;
		y2 -= height2;
		return x1 <= x2 + width2 && x2 <= x1 + width1 && y1 <= y2 + height2 && y2 <= y1 + height1;
	}

	/**
	 * Each Scene's posX, posY, offsetY and width are passed, in that order, as the x, y, width and
	 * height of its box.
	 */
	public static boolean overlapsItems(Scene scene1, Scene scene2) {

		return overlaps(scene1.posX, scene1.posY, scene1.offsetY, scene1.width, scene2.posX, scene2.posY, scene2.offsetY,
			scene2.width);
	}

	/* ============================================================ */

	/*
	 * 绘制文本
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {

		// The colour stays set on g after the call, so later draws on the same Graphics inherit it
		// unless they set their own.
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/* ================每一帧需要渲染的数据=========================== */
	public final static int capacity = 450;
	/* 历史记录数量 (记录上次渲染内容) */
	static int writeIndex = 0; // 当前写入的槽位编号
	/**
	 * Slot numbers in the order they were recorded. historyAdd increments historyCount without
	 * bound, so historyCount must be set back before it reaches capacity, or the next add throws.
	 */
	public static int[] history = new int[SpriteRenderer.capacity]; // 按顺序记录写入的槽位编号
	public static short historyCount = 0;

	/* 裁剪矩形 */
	static short[] srcX = new short[SpriteRenderer.capacity];
	static short[] srcY = new short[SpriteRenderer.capacity];
	static short[] srcWidth = new short[SpriteRenderer.capacity];
	static short[] srcHeight = new short[SpriteRenderer.capacity];

	/* 物体坐标 */
	static short[] posX = new short[SpriteRenderer.capacity];
	/**
	 * These hold world coordinates. drawItem subtracts Level.viewX/viewY only when drawing, while
	 * isOnScreen used the view at recording time.
	 */
	static short[] posY = new short[SpriteRenderer.capacity];

	/* 矩形宽高 */
	static short[] rectWidth = new short[SpriteRenderer.capacity];
	/**
	 * For a line record these hold the end point in world coordinates instead of a size.
	 */
	static short[] rectHeight = new short[SpriteRenderer.capacity];

	/* 起始角度和弧的角度 */
	static short[] arcStart = new short[SpriteRenderer.capacity];
	/**
	 * Degrees for arcs; corner arc width and height for round rectangles.
	 */
	static short[] arcExtent = new short[SpriteRenderer.capacity];

	/* 深度 */
	static short[] depth = new short[SpriteRenderer.capacity];

	/* 图片 */
	static short[] imageIndex = new short[SpriteRenderer.capacity];
	/**
	 * drawItem treats any value other than TOP|LEFT as meaning y is the bottom edge for kinds 0 to
	 * 2.
	 */
	static int[] anchor = new int[SpriteRenderer.capacity];
	/**
	 * Codes 1..3 are understood by drawImage; any other value is drawn untransformed.
	 */
	static byte[] transform = new byte[SpriteRenderer.capacity];

	/* 是否填充 */
	static boolean[] filled = new boolean[SpriteRenderer.capacity];

	/* 颜色 */
	static int[] color = new int[SpriteRenderer.capacity];

	/* 文本 */
	static String[] text = new String[SpriteRenderer.capacity];

	/* 绘制类型 */
	static byte[] drawType = new byte[SpriteRenderer.capacity];

	public static final byte layer15 = 15;
	public static final byte layer14 = 14;
	public static final byte layer13 = 13;
	public static final byte layer12 = 12;
	public static final byte layer11 = 11;
	public static final byte layer10 = 10;
	public static final byte layer9 = 9;
	public static final byte layer8 = 8;
	public static final byte layer7 = 7;
	public static final byte layer6 = 6;
	public static final byte layer5 = 5;
	public static final byte layer4 = 4;
	public static final byte layer3 = 3;
	public static final byte layer2 = 2;
	public static final byte layer1 = 1;
	public static final byte layer0 = 0;

	public static final byte modeSolid = 0;
	public static final byte modeOutline = 1;
	public static final byte modeBorder = 2;
	public static final byte modeFrame = 3;

	/**
	 * Kind values match the drawType cases in drawItem; the image add methods write 5 directly,
	 * the value of kindImage.
	 */
	public static final byte kindRoundRect = 0;
	public static final byte kindRect = 1;
	public static final byte kindArc = 2;
	public static final byte kindLine = 3;
	public static final byte kindText = 4;
	public static final byte kindImage = 5;

	/* 记录本次写入的槽位, 并循环移动写入位置 */
	private static void historyAdd() {
		// Appends the slot, then advances writeIndex modulo capacity: after slot 449 the next
		// record goes to slot 0 and overwrites the oldest one.
		history[historyCount++] = writeIndex;
		if (++writeIndex == SpriteRenderer.capacity) {
			writeIndex = 0;
		}
	}

	// 绘图函数 根据对象记录的数值进行绘制
	public static void drawItem(Graphics g, int item) {

		// World to screen conversion, e.g. posX 500 with viewX 400 draws at x 100.
		int viewPosX = SpriteRenderer.posX[item] - Level.viewX;
		int viewPosY = SpriteRenderer.posY[item] - Level.viewY;

		switch (drawType[item]) {
		case 0: // 圆角矩形
			// Resets the clip to the full screen so a clip left on g by earlier drawing does not
			// cut this shape.
			g.setClip(0, 0, 240, 320);
			int yy1 = viewPosY;
			// Any anchor other than TOP|LEFT means y was the bottom edge, so the height is
			// subtracted to get the top-left corner that fillRoundRect and drawRoundRect expect; y
			// 200 with height 40 draws from 160.
			if (SpriteRenderer.anchor[item] != (Graphics.TOP | Graphics.LEFT)) {
				yy1 -= SpriteRenderer.rectHeight[item];
			}
			g.setColor(color[item]);
			if (filled[item]) {
				// Here arcStart and arcExtent act as the corner arc width and height, not as
				// angles.
				g.fillRoundRect(viewPosX, yy1, rectWidth[item], rectHeight[item], arcStart[item], arcExtent[item]);
			} else {
				g.drawRoundRect(viewPosX, yy1, rectWidth[item], rectHeight[item], arcStart[item], arcExtent[item]);
			}

			break;

		case 1: // 矩形
			g.setClip(0, 0, 240, 320);
			yy1 = viewPosY;
			if (SpriteRenderer.anchor[item] != (Graphics.TOP | Graphics.LEFT)) {
				yy1 -= SpriteRenderer.rectHeight[item];
			}
			g.setColor(color[item]);
			if (SpriteRenderer.filled[item]) {
				g.fillRect(viewPosX, yy1, rectWidth[item], rectHeight[item]);
			} else {
				g.drawRect(viewPosX, yy1, rectWidth[item], rectHeight[item]);
			}

			break;

		case 2: // 圆弧
			g.setClip(0, 0, 240, 320);
			yy1 = viewPosY;
			if (SpriteRenderer.anchor[item] != SpriteRenderer.anchorTop) {
				yy1 -= SpriteRenderer.rectHeight[item];
			}
			g.setColor(color[item]);
			if (filled[item]) {
				g.fillArc(viewPosX, yy1, rectWidth[item], rectHeight[item], arcStart[item], arcExtent[item]);
			} else {
				g.drawArc(viewPosX, yy1, rectWidth[item], rectHeight[item], arcStart[item], arcExtent[item]);
			}
			break;

		case 3: // 直线
			g.setColor(SpriteRenderer.color[item]);
			// The end point comes from rectWidth/rectHeight in world coordinates and is converted
			// with the same view offset as the start.
			g.drawLine(viewPosX, viewPosY, SpriteRenderer.rectWidth[item] - Level.viewX, SpriteRenderer.rectHeight[item] - Level.viewY);
			break;
		case 4: // 文本
			g.setClip(0, 0, 240, 320);
			SpriteRenderer.drawText(g, SpriteRenderer.text[item], viewPosX, viewPosY, SpriteRenderer.anchor[item], color[item]);
			// The string reference is dropped once drawn, so the slot does not keep the text
			// alive.
			text[item] = null;
			break;
		case 5: // 图片
			g.setClip(0, 0, 240, 320);
			// Passes the stored transform code, not a Sprite constant; drawImage performs that
			// mapping.
			SpriteRenderer.drawImage(g, SpriteRenderer.imageIndex[item], viewPosX, viewPosY, SpriteRenderer.srcX[item], SpriteRenderer.srcY[item],
				SpriteRenderer.srcWidth[item], SpriteRenderer.srcHeight[item], SpriteRenderer.anchor[item], SpriteRenderer.transform[item]);
			break;

		}
	}

	/**
	 * Bits count from 0: num 5 (binary 101) gives true for bits 0 and 2 and false for bit 1.
	 */
	public static boolean testBit(short num, byte bit) {
		return (num >> bit & 1) == 1;
	}

	/*************** 读取地图信息模块 ***********************************/

	public static final String[] mapNames = { 
		"map1_1", "map1_10", "map1_11", "map1_12", "map1_13", "map1_14", "map1_15", "map1_16", 
		"map1_2", "map1_3",	"map1_4", "map1_5", "map1_6", "map1_7", "map1_8", "map1_9", 
		"map2_1", "map2_2", "map2_3", "map2_4", "map2_5", "map2_6", "map2_7", "map2_8", 
		"map4_1", "map4_2", "map4_3", "map4_4", "map4_5", "map4_6",	"map4_7", "map4_8", "minway0", "minway1",
		"minway2",
		"waypoint1_1", "waypoint1_11", "waypoint1_13_1", "waypoint1_13_2", "waypoint1_14_1", "waypoint1_14_2", "waypoint1_15_1", "waypoint1_15_2", "waypoint1_16_1", "waypoint1_16_2", "waypoint1_16_3", "waypoint1_2", "waypoint1_3", "waypoint1_4", "waypoint1_5", "waypoint1_6", "waypoint1_8", "waypoint1_9_1", "waypoint1_9_2",
		"waypoint2_1", "waypoint2_2", "waypoint2_3", "waypoint2_4", "waypoint2_5", "waypoint2_6", "waypoint2_7_1", "waypoint2_7_2", "waypoint2_8_1", "waypoint2_8_2",
		"waypoint3_1", "waypoint3_2", "waypoint3_3", "waypoint3_4_1", "waypoint3_4_2", "waypoint3_5", "waypoint3_6", "waypoint3_7_1", "waypoint3_7_2",
		"waypoint4_1", "waypoint4_2_1", "waypoint4_2_2", "waypoint4_4_1", "waypoint4_4_2", "waypoint4_5_1", "waypoint4_5_2", "waypoint4_6_1", "waypoint4_6_2", "waypoint4_6_3", "waypoint4_7_1", "waypoint4_7_2", "waypoint4_8_1", "waypoint4_8_2", "waypoint4_8_3" };

	/* 根据文件名找到地图下标(找不到时为0), 再从打包文件中读取 */
	public static byte[] loadMapBytes(String fileName) {
		// Names are compared with their .dat suffix, so "map1_2.dat" matches position 8. An
		// unmatched name leaves index 0 and returns the first map instead of failing.
		int index = 0;
		for (int i = 0; i < SpriteRenderer.mapNames.length; ++i) {
			if (fileName.equals(SpriteRenderer.mapNames[i] + ".dat")) {
				index = i;
				break;
			}
		}
		return SpriteRenderer.readMapFile("/all.dat", index);
	}

	private static byte[] readMapFile(String path, int index) {

		// The path is absolute and resolved from the jar root through the String class; a missing
		// resource makes the first read throw, which the catch turns into null.
		InputStream is = "".getClass().getResourceAsStream(path);
		int mapsCount;

		int i;

		short[] index2mapFormat = null;

		byte[] ans = null;

		try {
			// 文件格式检查 2个字节
			if ((char)SpriteRenderer.readShort(is) != 'B') {
				System.out.println("map file format error");
				return null;
			}

			// After the marker short come the map count and then two shorts per map.
			mapsCount = SpriteRenderer.readShort(is);

			index2mapFormat = new short[mapsCount * 2];
			// Each entry is stored as its first short and the difference to the second. Reading
			// the entries also moves the stream to the end of the header, which is where the skip
			// below counts from.
			for (i = 0; i < mapsCount; ++i) {
				index2mapFormat[i * 2] = SpriteRenderer.readShort(is);
				index2mapFormat[i * 2 + 1] = (short)(SpriteRenderer.readShort(is) - index2mapFormat[i * 2]);
			}

			// 每张地图的偏移量和长度
			int[] mu = new int[] { 0, 480, 480, 514, 994, 487, 1481, 502, 1983, 441, 2424, 587, 3011, 467, 3478, 416, 3894, 412, 4306, 460, 4766, 455, 5221, 474, 5695, 483, 6178, 451, 6629, 438, 7067, 424, 7491, 601, 8092, 536, 8628, 542, 9170, 538, 9708, 521, 
						10229, 571, 10800, 571, 11371, 537, 11908, 488, 12396, 571, 12967, 570, 13537, 524, 14061, 596, 14657, 583, 15240, 563, 
						15803, 608, 16411, 1546, 17957, 1970, 19927, 1842, 21769, 5042, 26811, 4622, 31433, 2282, 33715, 2306, 36021, 5230, 41251,
						2386, 43637, 4454, 48091, 2538, 50629, 3002, 53631, 2230, 55861, 2154, 58015, 5090, 63105, 4466, 67571, 5662, 73233, 3614,
						76847, 5634, 82481, 4494, 86975, 2726, 89701, 2702, 92403, 4122, 96525, 6214, 102739, 4586, 107325, 8242, 115567, 4018,
						119585, 5394, 124979, 3486, 128465, 1842, 130307, 2882, 133189, 2998, 136187, 3654, 139841, 3150, 142991, 3650, 146641,
						2146, 148787, 2166, 150953, 3594, 154547, 3914, 158461, 2510, 160971, 2490, 163461, 5534, 168995, 2318, 171313, 2890,
						174203, 5650, 179853, 3498, 183351, 2994, 186345, 3054, 189399, 2782, 192181, 2318, 194499, 2210, 196709, 3946, 200655, 4230,
						204885, 3102, 207987, 2630, 210617, 3414
			};
			// mu holds an offset and length pair per map index, each offset being the previous
			// offset plus its length (0 + 480 = 480, 480 + 514 = 994); index 1 therefore reads 514
			// bytes starting 480 bytes after the header.
			ans = new byte[mu[index * 2 + 1]];

			// skip counts from the current position, past the 4 + 4 * mapsCount header bytes
			// already consumed.
			is.skip(mu[index * 2]);
			is.read(ans, 0, ans.length);
			is.close();
			return ans;
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Big-endian: bytes 0x01 then 0x02 give 258. Java evaluates the operands of | left to right,
	 * so the first read is the high byte; results above 0x7FFF come out negative, which toUnsigned
	 * reverses.
	 */
	public final static short readShort(InputStream is) throws Exception {
		return (short)((is.read() << 8) | is.read());
	}

	/*************************************************************************/
	public static void loadSheet(String[] names, int sheetTag, String sheetFile) {

		// The archive holds a marker short, the image count, that many names each prefixed by a
		// one-byte length and encoded as UTF-8, then a start and end offset per image as unsigned
		// shorts, then the image data.
		InputStream dataStream = "".getClass().getResourceAsStream("/" + sheetFile + ".dat");

		/* 加载需要的图片 */
		String[] images = null;
		byte[] cur = null;

		String readName; // 打包文件名字数组读取到的名字

		int j = 0;
		short imgCount = 0;

		try {
			if ((char)SpriteRenderer.readShort(dataStream) != 'A') {
				System.out.println("map file format error");
				return;
			}
			imgCount = SpriteRenderer.readShort(dataStream);
			images = new String[imgCount]; // 打包文件中的图片个数
			for (int i = 0; i < images.length; i++) {
				// read() returns the length byte unsigned, so a name can be up to 255 bytes.
				cur = new byte[dataStream.read()]; // 读取文件的名字

				dataStream.read(cur);
				images[i] = new String(cur, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		SpriteRenderer.sheetImages[sheetTag] = null;
		// Slot k of the new array is reserved for names[k]; the previous array for this tag is
		// replaced, so its images become unreachable from here.
		SpriteRenderer.sheetImages[sheetTag] = new Image[names.length];

		int[] imgIndex = new int[names.length];
		int[] name2indexS = new int[names.length];

		// Each requested name is mapped to its archive position. A name not found keeps the
		// default 0, and if the archive lists a name twice the later match wins.
		for (int i = 0; i < names.length; i++) {
			for (int k = 0; k < images.length; k++) {
				readName = images[k];
				if (names[i].equals(readName)) {
					name2indexS[i] = k;
					imgIndex[i] = k;
				}
			}
		}
		// 排序, 将需要的图片索引按顺序排列
		for (int i = 0; i < imgIndex.length; i++) {
			// Ascending sort of archive positions with an XOR swap, which is exact because i and j
			// always differ. The stream only moves forward, so images must be read in offset
			// order.
			for (j = i + 1; j < imgIndex.length; j++) {
				if (imgIndex[i] > imgIndex[j]) {
					imgIndex[i] ^= imgIndex[j];
					imgIndex[j] ^= imgIndex[i];
					imgIndex[i] ^= imgIndex[j];
				}
			}
		}
		try {

			// Two unsigned offsets per archive image, the start and the end of its data, both
			// counted from the end of this table.
			int[] nameOffset = new int[imgCount << 1];
			int len = nameOffset.length;
			for (int i = 0; i < len; i++) {
				nameOffset[i] = SpriteRenderer.toUnsigned(SpriteRenderer.readShort(dataStream));
			}

			int offset_diff = 0;
			int fileLength = 0;
			int readBytes = 0; // 已读过的图片数据字节数

			for (int i = 0; i < imgIndex.length; i++) {
				// A repeated archive index (a name requested twice, or missing names that all
				// keep index 0) was read already; reading it again would move the stream past
				// readBytes.
				if (i > 0 && imgIndex[i] == imgIndex[i - 1]) {
					continue;
				}
				// readBytes is how far the stream has moved into the data area, so subtracting it
				// turns the start into a forward skip. Example: start 100, length 50 skips 100,
				// reads 50 and sets readBytes to 150; next start 300, length 20 skips 150 and sets
				// readBytes to 320.
				offset_diff = nameOffset[imgIndex[i] * 2];
				fileLength = nameOffset[imgIndex[i] * 2 + 1] - offset_diff;
				offset_diff -= readBytes;

				cur = new byte[fileLength];
				dataStream.skip(offset_diff);
				dataStream.read(cur, 0, cur.length);

				// Only the first slot whose name maps to this archive position gets the decoded
				// image; any later slot with the same position, including missing names mapped to
				// 0, stays null.
				for (int k = 0; k < name2indexS.length; ++k) {
					if (name2indexS[k] == imgIndex[i]) {
						SpriteRenderer.sheetImages[sheetTag][k] = Image.createImage(cur, 0, cur.length);
						break;
					}
				}

				readBytes += (fileLength + offset_diff);
			}

			dataStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the unsigned value of a 16-bit read: -1 becomes 65535, and 300 stays 300.
	 */
	public static int toUnsigned(short signed) {
		int i = signed;
		if (signed < 0) {
			i += 65536;
		}
		return i;
	}
}
