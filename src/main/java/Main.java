import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet {
	public static Main instance;
/** loaded strings */
	public static String[] texts;

	/** main game canvas */
	private GameCanvas2 engine;

	public Main() {
		// Static helpers open resources through instance.getClass(), so instance is set before the
		// canvas is built.
		instance = this;

		// create the game canvas
		engine = new GameCanvas2(this);
	}

	protected void startApp() {
	}

	protected void pauseApp() {
		// Pausing only raises a flag; the canvas loop does the actual pausing.
		if ( engine != null )
			GameCanvas2.pauseRequested = true;
	}

	protected void destroyApp( boolean unconditional ) {
		// Settings go to record 0 on every destroy, before the canvas loop is told to stop.
		saveRecord( 0 );
		GameCanvas2.running = false;
	}

	/**
	 * Loads text strings from a resource file.
	 * 
	 * Format: [int count] [UTF string] [UTF string] ...
	 * 
	 * Strings in ranges that belong to other chapters are skipped.
	 * 
	 * @param url
	 */
	public static void loadTexts( String url ) {
		try {
			int val = 0, fp = 0;
			int cs = -1;
			InputStream is = instance.getClass().getResourceAsStream( url );
			DataInputStream dis = new DataInputStream( is );
			boolean[] skip = new boolean[dis.readInt()];
			// With no world loaded, cs stays -1, so every range in chapterTextRanges is skipped.
			if ( GameWorld.instance != null)
				cs = GameWorld.instance.chapter;
			val = 0;
			for ( ; val < skip.length; ++val ) {
				// Each chapterTextRanges row is an inclusive [first, last] text range belonging to the
				// chapter equal to the row number. Ranges of other chapters are skipped, except
				// row 0, which is kept in chapter 6. In chapter 2, a string inside row 1's range
				// stays null.
				for (fp = 0; fp < GameWorld.chapterTextRanges.length; ++fp)
					if ( fp == 0 && cs == 6)
						continue;
					else if ( cs != fp
							&& val >= GameWorld.chapterTextRanges[fp][0]
							&& val <= GameWorld.chapterTextRanges[fp][1] ) {
						skip[val] = true;
						break;
					}
			}
			texts = new String[skip.length];
			for ( val = 0; val < texts.length; ++val )
				if ( skip[val] ) {
					// Skipped strings are still read so the stream stays aligned; their entry
					// stays null.
					dis.readUTF();
				}
				else
					texts[val] = dis.readUTF();
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the text string with the specified index.
	 * 
	 * @param index
	 * @return
	 */
	public static String getText( int index ) {
		// Indexes past the table give a visible placeholder instead of an exception; strings
		// skipped by loadTexts come back as null.
		if ( index < texts.length )
			return texts[index];

		return "No text: " + index;
	}

	/**
	 * Formats text from resource and replaces reference markers.
	 * 
	 * @param index
	 *            index of base text
	 * @param values
	 *            integer values to replace
	 * @param strings
	 *            string values to replace
	 * @return
	 */
	public static String formatText( int index, int[] values, String[] strings ) {
		String val = new String( getText( index ) );
		// The count comes from values when given, else from strings. With both null it is -1 and
		// the text is returned unchanged.
		int cn = values != null ? values.length : strings != null ? strings.length
				: -1;

		// Each "%U" is filled in order from the left. A string entry wins over the int at the same
		// position, whose text is looked up with getText. "%U of %U" with {"3", "5"} gives "3 of
		// 5". The search restarts at the start, so a value that itself contains "%U" is filled by
		// the next value.
		for ( int fp = 0; fp < cn; ++fp )
			if ( strings != null && strings[fp] != null )
				val = replacePlaceholder( val, "%U", strings[fp] );
			else
				val = replacePlaceholder( val, "%U", getText( values[fp] ) );

		return val;
	}

	/**
	 * Formats text from resource and replaces reference markers.
	 * 
	 * @param index
	 *            index of base text
	 * @param values
	 *            integer values to replace
	 * @return
	 */
	public static String formatTextInts( int index, int[] values ) {
		return formatText( index, values, null );
	}

	/**
	 * Formats text from resource and replaces reference markers.
	 * 
	 * @param index
	 *            index of base text
	 * @param strings
	 *            string values to replace
	 * @return
	 */
	public static String formatTextStrings( int index, String[] strings ) {
		return formatText( index, null, strings );
	}

	/**
	 * Replaces the first occurrence of a substring with another substring.
	 * 
	 * @param source
	 *            original string
	 * @param find
	 *            substring to find
	 * @param replace
	 *            substring to replace it with
	 * @return
	 */
	private static String replacePlaceholder( String source, String find,
			String replace ) {
		String val = null;
		int fp = 0;

		// Only the first occurrence is replaced: "a%Ub%U" with "x" gives "axb%U".
		if ( ( fp = source.indexOf( find ) ) != -1 )
			val = source.substring( 0, fp ) + replace
					+ source.substring( fp + find.length() );
		else
			val = source;

		return val;
	}

	// --------------------------------------------------
	// resource and object functions
	// --------------------------------------------------

	private static String[] resourceKeys = null;

	private static int[] resourceSlots = null;

	private static short[] objectData;

	private static byte[] scriptData;

	private static byte[] pixelData;

	private static int[] pixelOffsets;

	private static byte[][] pageData;

	private static byte[] blockData;

	private static int viewX, viewY;

	private static int clipX, clipY, clipRightGap, clipBottomGap, clipRight,
			clipBottom;

	public static boolean autoLoad = true;

	private static int loadedCount = 0;

	public static int slotBase = 0;

	private static int[] slotIndex;

	private static int savedValue;

	/**
	 * Forgets which resources occupy which frame slots.
	 */
	public static void clearResourceSlots() {
		resourceKeys = null;
		resourceSlots = null;
	}

	/**
	 * Opens a script resource, caches its frame resources in slots starting
	 * at slotBase and reads its objects.
	 * 
	 * Resources that are already loaded keep their slots; loaded resources
	 * that the script does not use are released.
	 * 
	 * @param url
	 *            name of the script resource
	 */
	public static final void loadScript( String url ) {
		try {
			byte[] scriptBuffer = readResourceBytes( url );
			ByteArrayInputStream bais = new ByteArrayInputStream( scriptBuffer );
			DataInputStream dis = new DataInputStream( bais );
			int val = 0, fp = 0;

			// Script layout: a version byte (only 4 is accepted), an unused byte, a short
			// selecting the page format, length-prefixed block data, two ignored shorts, then the
			// frame resource table.
			if ( dis.readByte() != 4 )
				return;

			// skip unused byte
			dis.readByte();

			int vi = dis.readShort();

			// keep handle to block data
			blockData = new byte[dis.readShort()];
			dis.readFully( blockData );

			// skip these values
			dis.readShort();
			dis.readShort();

			// The frame table holds one entry per resource: a script-local slot byte and the
			// resource name. Slots must lie in 0..cn-1.
			int cn = dis.readByte();

			if ( autoLoad )
				allocateFrames( cn );

			String[] keys = new String[cn];
			int[] fs = new int[cn];

			slotIndex = new int[cn];

			for ( int fp1 = 0; fp1 < cn; ++fp1 ) {
				fs[fp1] = dis.readByte();
				keys[fp1] = dis.readUTF();
				slotIndex[fs[fp1]] = fp1 + slotBase;
			}

			// the slot table is rebuilt from scratch
			int[] ns = slotIndex;
			int pflag = 1;

			for ( int fp1 = 0; fp1 < ns.length; ++fp1 )
				ns[fp1] = -1;

			// reuse the slots of resources that are already loaded
			if ( resourceKeys != null )
				for ( int fp1 = 0; fp1 < resourceKeys.length; ++fp1 ) {
					pflag = 0;

					for ( int fp2 = 0; fp2 < keys.length; ++fp2 )
						if ( resourceKeys[fp1].equals( keys[fp2] ) ) {
							ns[fs[fp2]] = resourceSlots[fp1];
							pflag = 1;
						}

					// delete unused resource from memory
					if ( pflag == 0 ) {
						releaseFrames( resourceSlots[fp1] );
						resourceKeys[fp1] = null;
						resourceSlots[fp1] = -1;
					}
				}

			// Resources still without a slot are loaded into the first free slot (width -1) in the
			// range starting at slotBase.
			for ( int fp1 = 0; fp1 < ns.length; ++fp1 ) {
				if ( ns[fs[fp1]] < 0 ) {
					// get the first empty slot, or -1 if there is none
					int fp2 = -1;

					for ( int fp3 = slotBase; fp3 < slotBase + slotIndex.length; ++fp3 )
						if ( fp3 < frameWidths.length && frameWidths[fp3] == -1 ) {
							fp2 = fp3;
							break;
						}

					loadFrames( fp2, keys[fp1] );
					ns[fs[fp1]] = fp2;
				}
			}

			// The tables are replaced only after all loading, so the next script compares against
			// this script's resources.
			resourceSlots = ns;
			resourceKeys = keys;

			// In format 1 all pages share one blob indexed through pixelOffsets. Otherwise up to
			// three pages are read as separate resources named "p" followed by a frame resource
			// name.
			int pc = dis.readShort();

			if ( vi == 1 ) {
				pixelData = new byte[dis.readInt()];
				pixelOffsets = new int[pc];

				for ( int fp1 = 0; fp1 < pc; ++fp1 )
					pixelOffsets[fp1] = dis.readInt();
				dis.readFully( pixelData );
			} else {
				pageData = new byte[3][];
				fp = 0;

				byte[] page;

				val = 0;
				for ( ; val < cn; ++val )
					if ( ( page = readResourceBytes( "p" + keys[fs[val]] ) ) != null ) {
						pageData[fp] = new byte[page.length];
						System.arraycopy( page, 0, pageData[fp],
								0, page.length );
						fp++;
					}
			}

			cn = dis.readByte();
			fp = 0;

			// A table of per-type capacities follows, indexed by object type. Only types 1 and 3
			// allocate arrays, and their counters restart at 0, so this script's objects fill from
			// index 0.
			val = dis.readByte();

			for ( int fp1 = 0; fp1 < val; ++fp1 ) {
				int fp2 = dis.readByte();

				switch ( fp1 ) {
				default:
					continue;

				case 1:
					blockPixels = new byte[fp2][];
					blockWidths = new int[fp2];
					blockHeights = new int[fp2];
					blockSlot = new int[fp2];
					blockBytesPerPixel = new int[fp2];
					blockFlags = new byte[fp2];
					blockPalettes = new byte[fp2][];

					blockCount = 0;
					continue;

				case 3:
					tileEntries = new short[fp2][];
					tileStates = new int[fp2][];
					tileData = new byte[fp2][];
					tileCount = 0;
				}
			}

			scriptData = new byte[dis.readShort()];
			dis.readFully( scriptData );

			// Each object: a skipped byte, seven shorts for fields 1..7, a type byte, then
			// length-prefixed type data.
			objectData = new short[cn * 9];

			while ( ( cn-- ) > 0 ) {
				// skip leading byte
				dis.readByte();

				// fields 1..7: x, y, offset x, offset y, two values, flags
				for ( int fp1 = 1; fp1 < 8; ++fp1 )
					objectData[fp + fp1] = dis.readShort();

				// object type, stored at field 0
				int type = dis.readByte();

				// read object data
				byte[] odata = new byte[dis.readShort()];
				dis.readFully( odata );

				// add object
				val = -1;

				switch ( type ) {
				case 1:
					// index 1: width
					blockWidths[blockCount] = odata[1];

					// index 2: height
					blockHeights[blockCount] = odata[2];

					// index 3: block's associated slot
					blockSlot[blockCount] = odata[3];

					// index 4: bytes per pixel
					blockBytesPerPixel[blockCount] = odata[4];

					// index 5: flags
					blockFlags[blockCount] = odata[5];

					// index 6: pixel data
					blockPixels[blockCount] = new byte[odata.length - 6];
					System.arraycopy( odata, 6,
							blockPixels[blockCount], 0,
							odata.length - 6 );

					// The layer's slot arrives script-local and is converted here to the absolute
					// frame slot.
					blockSlot[blockCount] = slotIndex[blockSlot[blockCount]];
					val = blockCount++;
					break;

				case 3:
					val = loadTileData( odata );

					// set flag bit 1
					objectData[fp + 7] |= 1 << 1;
				}

				objectData[fp] = (short)type;
				// Field 8 stays -1 for types other than 1 and 3.
				objectData[fp + 8] = (short)val;

				fp += 9;
			}
		} catch (Exception ex) {
			// A read failure stops loading silently, leaving the tables filled only as far as
			// reading got.
			return;
		}
	}

	/**
	 * Releases the specified object from memory.
	 * 
	 * @param index
	 *            index of object
	 */
	public static final void releaseObject( int index ) {
		// object type ordinals
		int otype = objectData[( index >> 24 ) * 9];
		// Object handles keep the object number in the top byte, as built with ci << 24 in
		// paintObjects; handle 0x02000000 addresses shorts 18 to 26.
		int oindex = objectData[( index >> 24 ) * 9 + 8];

		switch ( otype ) {
		case 1:
			blockPixels[oindex] = null;
			blockPalettes[oindex] = null;
			break;

		case 3:
			tileEntries[oindex] = null;
			tileStates[oindex] = null;
			tileData[oindex] = null;
			break;
		}
	}

	/**
	 * Marks the specified object for update.
	 * 
	 * @param index
	 *            index of object
	 */
	public static void markObjectDirty( int index, int mode, boolean update ) {
		// set bit 0 for update
		objectData[7 + ( index >> 24 ) * 9] |= 1;
	}

	/**
	 * Sets the clipping region for the screen.
	 * 
	 * @param x
	 * @param y
	 * @param right
	 * @param bottom
	 */
	public static void setClip( int x, int y, int right, int bottom ) {
		clipX = x;
		clipY = y;
		// The right and bottom edges are fixed to the 240x320 screen; the gaps are measured from x
		// and y to those edges.
		clipRight = 240;
		clipBottom = 320;
		clipRightGap = 240 - x;
		clipBottomGap = 320 - y;
	}

	/**
	 * Sets the view position used when painting objects.
	 * 
	 * @param x
	 * @param y
	 */
	public static void setViewPosition( int x, int y ) {
		viewX = x;
		viewY = y;
	}

	/**
	 * Returns the view x position.
	 * 
	 * @return
	 */
	public static int getViewX() {
		return viewX;
	}

	/**
	 * Returns the view y position.
	 * 
	 * @return
	 */
	public static int getViewY() {
		return viewY;
	}

	/**
	 * Returns the array index stored for the specified object.
	 * 
	 * @param index
	 *            index of object
	 */
	public static int getObjectIndex( int index ) {
		return objectData[( index >> 24 ) * 9 + 8];
	}

	/**
	 * Returns the block's value at the specified tile position.
	 * 
	 * @param index
	 *            index of object
	 * @param x
	 *            logical x position
	 * @param y
	 *            logical y position
	 * @return image value or 0 if the object is not a tiled type
	 */
	public static int getTileAt( int index, int x, int y ) {
		int data = 0, fp = ( index >> 24 ) * 9;

		// Only type 1 objects (block layers) have cell data; any other type yields 0.
		if ( 1 == objectData[fp] ) {
			short cpx = objectData[fp + 8];

			// convert position to index
			int val = x + objectData[fp + 3];
			int sr = y + objectData[fp + 4];

			// The position is shifted by object fields 3 and 4, divided by the frame size to get a
			// cell, and scaled by the bytes per cell. With 16x16 frames, a layer 20 cells wide and
			// shifted position (40, 35), cell 2 + 2 * 20 = 42 is read.
			data = blockPixels[cpx][( val / frameWidths[blockSlot[cpx]] + sr
					/ frameHeights[blockSlot[cpx]] * blockWidths[cpx] )
					* blockBytesPerPixel[cpx]];
		}

		return data;
	}

	/**
	 * Always returns 0.
	 * 
	 * @param mode
	 * @return
	 */
	public static int getZeroValue( int mode ) {
		if ( 0 < objectData.length )
			return 0;
		else
			return 0;
	}

	/**
	 * Returns the byte at the specified position in the specified page.
	 * 
	 * @param index
	 *            index of the page
	 * @param x
	 * @param y
	 * @return
	 */
	public static byte getFramePixel( int index, int x, int y ) {
		int fp = 0;

		if ( pageData != null )
			return pageData[index][1 + x + pageData[index][0] * y];

		fp = pixelOffsets[index];

		return pixelData[fp + 1 + x + pixelData[fp] * y];
	}

	/**
	 * Returns the short value at the specified position in the specified page.
	 * 
	 * @param index
	 *            index of the page
	 * @param x
	 * @param y
	 * @return
	 */
	public static short getFrameValue( int index, int x, int y ) {
		int fp = 0;

		// Same layout, but x counts bytes, and the two bytes starting there are read big-endian.
		if ( pageData != null )
			return readShortBE( pageData[index],
					1 + x + pageData[index][0] * y );

		fp = pixelOffsets[index];

		return readShortBE( pixelData, fp + 1 + x + pixelData[fp] * y );
	}

	/**
	 * Sets the x position of the first object.
	 * 
	 * @param index
	 *            index of object (not used)
	 * @param x
	 *            logical x position
	 */
	public static void setObjectX( int index, short x ) {
		objectData[1] = x;
	}

	/**
	 * Sets the y position of the first object.
	 * 
	 * @param index
	 *            index of object (not used)
	 * @param y
	 *            logical y position
	 */
	public static void setObjectY( int index, short y ) {
		objectData[2] = y;
	}

	/**
	 * Paints the objects.
	 * 
	 * @param g
	 * @param clip
	 */
	public static void paintObjects( Graphics g, int clip ) {
		int stride = objectData.length;
		int nextOffset = 9;
		int ci = 0;
		int offset;
		boolean dirty = false;

		// Each object takes 9 shorts: [0] type, [1] x, [2] y, [3] and [4] offsets, [5] and [6]
		// other values, [7] flags, [8] index into the per-type arrays. Object n starts at n * 9.
		for ( offset = 0; offset < stride; offset += nextOffset, ci++ ) {
			// Flag bit 0, set by markObjectDirty, enables painting of the object's own content;
			// the overlay below is drawn for every object regardless.
			dirty = ( objectData[offset + 7] & 1 ) != 0;

			int type = objectData[offset];
			int block = objectData[offset + 8];
			int x = objectData[offset + 1];
			int y = objectData[offset + 2];
			int lx = x + objectData[offset + 3];
			int ly = y + objectData[offset + 4];

			if ( dirty )
				switch ( type ) {
				case 1:
					// tiled block layer
					final int tw = frameWidths[blockSlot[block]];
					final int th = frameHeights[blockSlot[block]];
					// ux and vy start as the view's distance into the layer. Afterwards cx and cy
					// are the first visible cell, and ux and vy the negative pixel offset of that
					// cell. Tile width 16 and distance 40 give cell 2, drawn 8 pixels left of the
					// clip origin.
					int ux = viewX - lx;
					int vy = viewY - ly;
					int cx = ux / tw;
					int cy = vy / th;

					ux = -( ux % tw );
					vy = -( vy % th );

					// When the view lies before the layer start, the division rounds toward zero.
					// The first cell is therefore forced to 0 and the layer is pushed right by the
					// gap instead: distance -40 draws it 40 pixels right.
					if ( cx < 0 ) {
						ux -= cx * tw;
						cx = 0;
					}

					if ( cy < 0 ) {
						vy -= cy * th;
						cy = 0;
					}

					ux += clipX;
					vy += clipY;
					int pr = 0;
					int si = blockBytesPerPixel[block];
					int sm = blockSlot[block];
					// sw and sh count the columns and rows needed to reach the clip's right and
					// bottom edges, plus one when a partial cell would remain. They are then cut
					// so drawing never reads past the layer's width or height.
					int sw = ( clipRightGap - ux ) / tw + 1;
					int sh = ( clipBottomGap - vy ) / th + 1;

					if ( ux + sw * tw < clipRight )
						sw++;

					if ( vy + sh * th < clipBottom )
						sh++;

					if ( cx + sw > blockWidths[block] )
						sw = blockWidths[block] - cx;

					if ( cy + sh > blockHeights[block] )
						sh = blockHeights[block] - cy;

					int rowStride = blockWidths[block];

					for ( int x1 = 0; x1 < sh; ++x1, cy++ ) {
						for ( int yl = cx, x2 = 0; x2 < sw; ++x2, yl++ ) {
							pr = blockPixels[block][( cy * rowStride + yl ) * si];

							if ( pr >= 0 ) {
								// A cell value selects a frame of sequence 0 in the layer's frame
								// slot, turned into a byte offset the same way setFrameIndex does;
								// negative values leave the cell empty.
								int fi = pr * 3 + 2;
								byte image = frameAnimData[sm][0][fi + 1];
								byte transform = frameAnimData[sm][0][fi + 2];

								if ( frameImages[sm][image] != null )
									frameImages[sm][image].drawFrame(
											g, ux, vy, transform );
							}

							ux += tw;
						}
						// Rewinds to the first column before moving down one row.
						ux -= tw * sw;
						vy += th;
					}

					break;
				}

			// paint overlay
			GameWorld.drawOverlay( g, ci << 24, lx, ly );
		}
	}

	/**
	 * Releases all frame data of the current script.
	 */
	public static void releaseAllFrames() {
		for ( int cn = 0; cn < slotIndex.length; cn++ )
			releaseFrames( slotBase + cn );
	}

	/**
	 * Loads data from the default RecordStore.
	 * 
	 * @param index
	 *            index of the record
	 */
	public static void loadRecord( int index ) {
		// Both records live in the store "stranded". Record ids start at 1, so index 0 is record
		// 1.
		try {
			RecordStore rs = RecordStore.openRecordStore( "stranded", true );
			// A missing record leaves all current values untouched.
			if ( rs.getNumRecords() > index ) {
				byte[] rawData = rs.getRecord( index + 1 );
				ByteArrayInputStream bais = new ByteArrayInputStream( rawData );
				DataInputStream dis = new DataInputStream( bais );

				if ( index == 0 ) {
					// Field order must match saveRecord: an int, then three booleans.
					savedValue = dis.readInt();
					GameCanvas2.soundEnabled = dis.readBoolean();
					GameCanvas2.fastModeEnabled = dis.readBoolean();
					GameCanvas2.extraFlag = dis.readBoolean();
				} else if ( index == 1 ) {
					int len = dis.readShort();

					// A zero length keeps the current level bytes.
					if ( len > 0 ) {
						GameWorld.savedGame = new byte[len];
						dis.readFully( GameWorld.savedGame );
					}
				}
				dis.close();
				bais.close();
			}

			rs.closeRecordStore();

		} catch (Exception e) {
		} // ignore
	}

	/**
	 * Saves data to the default RecordStore.
	 * 
	 * @param index
	 *            index of the record
	 * @return
	 */
	public static boolean saveRecord( int index ) {
		try {
			RecordStore rs = RecordStore.openRecordStore( "stranded", true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );

			byte[] rawData;

			if ( index == 0 ) {
				dos.writeInt( savedValue );
				dos.writeBoolean( GameCanvas2.soundEnabled );
				dos.writeBoolean( GameCanvas2.fastModeEnabled );
				dos.writeBoolean( GameCanvas2.extraFlag );
			} else if ( index == 1 ) {
				dos.writeShort( GameWorld.savedGame.length );
				dos.write( GameWorld.savedGame );
			}

			rawData = baos.toByteArray();
			dos.close();
			baos.close();
			// A new record is appended with the next free id, which equals index + 1 only if all
			// lower records already exist.
			if ( rs.getNumRecords() <= index )
				rs.addRecord( rawData, 0, rawData.length );
			else
				rs.setRecord( index + 1, rawData, 0, rawData.length );

			rs.closeRecordStore();

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static boolean resourceOpen = false;

	private static DataInputStream resourceStream;

	private static String currentResource = "";

	private static String[] resourceNames;

	private static int[] resourceOffsets, resourceSizes;

	private static int streamPosition;

	private static int currentIndex;

	/**
	 * Opens a resource archive and reads its table of entries. Nothing is done
	 * if the archive is already open.
	 * 
	 * @param url
	 *            path of the resource
	 */
	public static void openResource( String url ) {
		// The same path is not reopened, so its table and stream position stay valid.
		if ( currentResource.equals( url ) )
			return;

		short offset = 0;

		try {
			closeResource( true );

			currentResource = url;
			resourceStream = new DataInputStream(
					instance.getClass().getResourceAsStream( currentResource ) );

			// Archive header: a short base offset, a short entry count, then per entry a UTF name,
			// an int offset relative to the base, and an int size. The header must end exactly at
			// the base offset, because streamPosition is set to it.
			offset = resourceStream.readShort();

			resourceNames = new String[resourceStream.readShort()];
			resourceOffsets = new int[resourceNames.length];
			resourceSizes = new int[resourceNames.length];

			for ( int cn = 0; cn < resourceNames.length; ++cn ) {
				resourceNames[cn] = resourceStream.readUTF();
				resourceOffsets[cn] = resourceStream.readInt() + offset;
				resourceSizes[cn] = resourceStream.readInt();
			}

			streamPosition = offset;

		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Reads the named entry of the open resource archive.
	 * 
	 * @param resource
	 *            name of the entry
	 * @return an array of bytes containing the entry data, or null on failure
	 */
	public static byte[] readResourceBytes( String resource ) {
		DataInputStream dis = null;
		byte[] buffer;

		try {
			dis = seekResource( resource );
			buffer = new byte[resourceSizes[currentIndex]];

			dis.readFully( buffer );
			// Records where the stream now stands, so a later entry further on is reached by
			// skipping forward.
			streamPosition = resourceOffsets[currentIndex]
					+ resourceSizes[currentIndex];

			return buffer;

		} catch (Exception ex) {
			resourceOpen = false;
		}

		return null;
	}

	private static DataInputStream seekResource( String name ) {
		try {
			int cn = 0;

			// Entries are matched by exact name. An unknown name returns null, and
			// readResourceBytes then returns null too.
			for ( cn = 0; cn < resourceNames.length; ++cn )
				if ( name.equals( resourceNames[cn] ) ) {
					// reopen the stream if it is closed or already past the entry
					if ( resourceStream == null
							|| streamPosition > resourceOffsets[cn] ) {
						// The stream is never rewound; an entry behind the current position is
						// reached by reopening the archive and skipping from its start.
						closeResource( false );

						resourceStream = new DataInputStream(
								instance.getClass().getResourceAsStream(
										currentResource ) );
						resourceStream.skipBytes( resourceOffsets[cn] );

					} else if ( streamPosition <= resourceOffsets[cn] ) {
						resourceStream.skipBytes( resourceOffsets[cn]
								- streamPosition );
					}

					currentIndex = cn;

					return resourceStream;
				}

		} catch (Exception ex) {
		}

		return null;
	}

	public static void closeResource( boolean flush ) {
		if ( resourceStream != null ) {
			// flush also forgets the path and table, so the next openResource reads the header
			// again. Without it only the stream is closed, and seekResource can reopen it.
			if ( flush ) {
				currentResource = "";
				resourceNames = null;
				resourceOffsets = resourceSizes = null;
			}

			try {
				resourceStream.close();
				resourceStream = null;

			} catch (Exception ex) {
			} // ignore

			System.gc();
		}
	}

	private static short readShortBE( byte[] source, int index ) {
		// Big-endian with a signed result: bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
		return (short)( ( source[index] & 255 ) << 8 | source[index + 1]
				& 255 );
	}

	// UI
	private static int menuCount = 13;

	private static String[][] menuItems = new String[menuCount][];

	private static int[] menuSelection = new int[menuCount];

	private static String[] menuTitles = new String[menuCount];

	private static int[] menuTypes = new int[menuCount];

	private static boolean[] menuShowsSelect = new boolean[menuCount];

	private static int[] menuBackTarget = new int[menuCount];

	private static int[] menuCommandIndex = new int[menuCount];

	private static int currentMenu = -1;

	// menu layout
	private static int visibleRows, menuHeight, firstVisibleRow, lastVisibleRow,
			scrollTimer;

	public static void buildMenus() {
		for ( int fp1 = 0; fp1 < menuCount; fp1++ ) {
			// Every menu starts with no back target and no command target.
			menuBackTarget[fp1] = -1;
			menuCommandIndex[fp1] = -1;
		}

		String[] bb = { Main.getText( 20 ), Main.getText( 21 ) };
		// Confirmation menus share the answers 20 and 21. The main menu gains text 4 only when
		// extraFlag is set outside demo mode, and text 42 when the upsell is enabled.
		String[] items = null;

		setMenu( 1, Main.getText( 22 ), bb, 1 );

		setMenu( 2, Main.getText( 23 ), bb, 1 );

		setMenu( 3, Main.getText( 23 ), bb, 1 );

		setMenu( 4, Main.getText( 19 ), bb, 1 );

		// main menu
		if ( GameCanvas2.extraFlag && GameCanvas2.instance.demoMode == 0 )
			if ( GameCanvas2.upsellEnabled )
				items = new String[] { Main.getText( 4 ), Main.getText( 2 ),
						Main.getText( 5 ), Main.getText( 7 ),
						Main.getText( 6 ), Main.getText( 42 ),
						Main.getText( 8 ) };
			else
				items = new String[] { Main.getText( 4 ), Main.getText( 2 ),
						Main.getText( 5 ), Main.getText( 7 ),
						Main.getText( 6 ), Main.getText( 8 ) };
		else if ( GameCanvas2.upsellEnabled )
			items = new String[] { Main.getText( 2 ), Main.getText( 5 ),
					Main.getText( 7 ), Main.getText( 6 ), Main.getText( 42 ),
					Main.getText( 8 ) };
		else
			items = new String[] { Main.getText( 2 ), Main.getText( 5 ),
					Main.getText( 7 ), Main.getText( 6 ), Main.getText( 8 ) };

		setMenu( 0, null, items, 0 );

		items = new String[] { Main.getText( 3 ), 
				Main.getText( 5 ), Main.getText( 7 ), Main.getText( 1 ),
				Main.getText( 8 ) };
		setMenu( 8, null, items, 0 );

		setMenu( 9, Main.getText( 18 ), bb, 1 );

		// initialize other menus
		buildSoundMenu();

		if ( GameCanvas2.upsellEnabled ) {
			setMenu( 5, Main.getText( 42 ), GameCanvas2.wrapText(
					Main.getText( 43 ), 230, GameScreen.smallFont ), 2 );
			menuBackTarget[5] = 0;
			menuCommandIndex[5] = -1;
			menuShowsSelect[5] = true;
		}

		if ( GameCanvas2.instance.demoMode != 0 ) {
			GameCanvas2.instance.pendingText = GameCanvas2
					.getProperty( "ms-demoUrl" );

			if ( GameCanvas2.instance.demoMode == 2
					&& GameCanvas2.instance.pendingText != null )
				setMenu( 6, Main.getText( 41 ), bb, 1 );

			String bs;

			if ( GameCanvas2.instance.pendingText != null )
				bs = Main.formatTextStrings( 39,
						new String[] { GameCanvas2.instance.pendingText } );
			else
				bs = Main.getText( 39 );

			setMenu( 7, Main.getText( 38 ), GameCanvas2.wrapText( bs, 230,
					GameScreen.smallFont ), 2 );
			// The demo screen has no back target. Select leads to menu 6 in demo mode 2 when a
			// demo link exists, else to the main menu.
			menuBackTarget[7] = -1;
			menuCommandIndex[7] = GameCanvas2.instance.demoMode == 2
					&& GameCanvas2.instance.pendingText != null ? 6 : 0;
			menuShowsSelect[7] = true;
		}
	}

	/**
	 * Sets the menu at the specfied index.
	 * 
	 * @param index
	 * @param name
	 * @param items
	 * @param type
	 */
	private static void setMenu( int index, String name, String[] items,
			int type ) {
		menuTitles[index] = name;
		menuItems[index] = items;
		menuTypes[index] = type;
	}

	/**
	 * Initializes the options menu.
	 */
	private static void buildSoundMenu() {
		String[] items = null;

		items = new String[] { Main
				.getText( GameCanvas2.soundEnabled ? 10 : 11 ) };

		// The label names the action a selection performs: text 10 while soundEnabled is on,
		// which turns it off.
		setMenu( 10, Main.getText( 5 ), items, 1 );
	}

	/**
	 * Opens the menu with the specified ordinal, and resets the cursor if
	 * necessary.
	 * 
	 * @param index
	 *            index of menu
	 * @param resetCursor
	 *            if true, the cursor will reset to 0
	 */
	public static void openMenu( int index, boolean resetCursor ) {
		showMenu( index, resetCursor ? 0 : menuSelection[index] );
	}

	/**
	 * Opens the specified menu.
	 * 
	 * @param menu
	 *            index of menu to open
	 * @param index
	 *            selected row
	 */
	public static void showMenu( int menu, int index ) {
		// Type 1 menus remember where they were opened from, so back returns there; other types
		// keep a back target set explicitly.
		if ( menuTypes[menu] == 1 )
			menuBackTarget[menu] = currentMenu;

		currentMenu = menu;
		menuSelection[currentMenu] = index;
		// At most 6 rows are visible. menuHeight drops the spacing after the last row: 6 rows of
		// height 16 give 6 * 20 - 4 = 116.
		visibleRows = Math.min( menuItems[currentMenu].length, 6 );
		menuHeight = visibleRows * ( GameCanvas2.lineHeight + 4 ) - 4;
		scrollTimer = 0;
		updateVisibleRange();

		GameCanvas2.clearKeys();
		GameCanvas2.screenState = 6;
	}

	private static void setMenuItem( int menu, int index, String value ) {
		menuItems[10][index] = value;
	}

	private static void showDialog( String title, String text, int returnTo,
			int forwardTo ) {
		String[] items = GameCanvas2.wrapText( text, 230, GameScreen.smallFont );

		setMenu( 12, title, items, 2 );
		openMenu( 12, true );

		// Text dialogs show up to 7 rows sized by the small font, in place of openMenu's 6.
		visibleRows = Math.min( items.length, 7 );
		menuHeight = visibleRows * ( GameScreen.smallFontHeight + 4 ) - 4;

		// currentMenu is 12 here because openMenu has just shown it.
		menuBackTarget[currentMenu] = returnTo;
		menuCommandIndex[currentMenu] = -1;

		updateVisibleRange();

		GameCanvas2.screenState = 6;
	}

	/**
	 * Updates the menu state.
	 */
	public static void updateInput() {
		boolean update = false;

		if ( scrollTimer > 0 )
			scrollTimer--;

		// Key 1 moves up and key 2 down. Type 2 lists stop at their ends, while other menus wrap
		// around.
		if ( GameCanvas2.consumeKeyPress( 1 ) ) {
			if ( --menuSelection[currentMenu] < 0 ) {
				if ( menuTypes[currentMenu] == 2 )
					menuSelection[currentMenu] = 0;
				else {
					menuSelection[currentMenu] = menuItems[currentMenu].length - 1;
					update = true;
				}
			} else
				update = true;

			// scrollTimer pushes the selection chevrons outward for 4 updates after a move.
			scrollTimer = 4;

		} else if ( GameCanvas2.consumeKeyPress( 2 ) ) {
			// For type 2 the selection is the top row of the page, so it stops 6 rows before the
			// end; 10 lines allow selections 0 to 3.
			int cn = menuItems[currentMenu].length;

			// support paging (constant height)
			if ( menuTypes[currentMenu] == 2 )
				cn -= 6;

			if ( ++menuSelection[currentMenu] >= cn ) {
				if ( menuTypes[currentMenu] == 2 )
					menuSelection[currentMenu] = Math.max( 0, cn - 1 );
				else {
					menuSelection[currentMenu] = 0;
					update = true;
				}
			} else
				update = true;

			scrollTimer = 4;

		} else if ( GameCanvas2.consumeKeyPress( 16 )
				|| GameCanvas2.consumeKeyPress( 64 ) ) {
			// A menu with a command target opens that menu on select instead of acting on the row.
			if ( menuCommandIndex[currentMenu] != -1 ) {
				openMenu( menuCommandIndex[currentMenu], true );
				return;
			}

			// get string value of menu selection
			String val = menuItems[currentMenu][menuSelection[currentMenu]];
			String url;

			// regular menu items
			if ( val.equals( Main.getText( 42 ) ) )
				openMenu( 5, true );
			else if ( currentMenu == 5
					&& ( url = GameCanvas2.getProperty( "ms-upSellUrl" ) ) != null ) {
				try {
					// open the platform specific page with the link
					GameScreen.openPlatformUrl( 0, url );

				} catch (Exception ex) {
					GameCanvas2.stopRunning();
				}

				GameCanvas2.stopRunning();
			} else if ( currentMenu == 6 ) {
				if ( val.equals( Main.getText( 20 ) ) ) {
					try {
						// open the platform specific page with the link
						GameScreen.openPlatformUrl( 0,
								GameCanvas2.instance.pendingText );

					} catch (Exception ex) {
						GameCanvas2.stopRunning();
					}

					GameCanvas2.stopRunning();

				} else if ( val.equals( Main.getText( 21 ) ) ) {
					openMenu( 0, true );
				}
			} else if ( currentMenu == 0 ) {
				if ( val.equals( Main.getText( 2 ) ) ) {
					if ( GameCanvas2.instance.demoMode == 0
							&& GameCanvas2.extraFlag ){
						openMenu( 2, false );
						// openMenu has already switched currentMenu, so this puts the cursor on
						// the second row of the dialog just opened.
						menuSelection[currentMenu] = 1;
					} else {
						GameCanvas2.instance.startGame( 0 );
					}
				}
				else if ( val.equals( Main.getText( 4 ) ) )
					GameCanvas2.instance.startGame( 1 );
				else if ( val.equals( Main.getText( 5 ) ) )
					openMenu( 10, true );

				// version info option
				else if ( val.equals( Main.getText( 6 ) ) ) {
					String value;

					if ( ( value = GameCanvas2.mainMidlet.getAppProperty( "MIDlet-Version" ) ) != null )
						value = value.trim();
					else
						value = "?";

					showDialog( Main.getText( 6 ), Main.formatTextStrings( 16,
							new String[] { value } ), currentMenu, -1 );

				} else if ( val.equals( Main.getText( 7 ) ) ) {
					String[] prms = null;
					String s;

					// build key information string
					prms = new String[] { GameScreen.getLeftSoftKey(),
							GameScreen.getUpKey(), GameScreen.getLeftKey(),
							GameScreen.getRightKey(),
							GameScreen.getRightSoftKey(),
							GameScreen.getSelectKey(), GameScreen.getDownKey(),
							GameScreen.getLeftKey(), GameScreen.getRightKey(),
							GameScreen.getLeftSoftKey(), GameScreen.getUpKey(), };
					s = Main.formatTextStrings( 95, prms );

					showDialog( Main.getText( 7 ), s, currentMenu, -1 );

				} else if ( val.equals( Main.getText( 8 ) ) ) {
					openMenu( 4, false );
					menuSelection[currentMenu] = 1;
				}

			} else if ( currentMenu == 10 ) {
				if ( val.equals( Main.getText( 10 ) ) ) {
					GameCanvas2.soundEnabled = false;
					// The row's label is swapped to the opposite option, so it names the action
					// the next selection performs.
					setMenuItem( 10, menuSelection[currentMenu],
							Main.getText( 11 ) );

					GameScreen.runCommand( 1 );

				} else if ( val.equals( Main.getText( 11 ) ) ) {
					GameCanvas2.soundEnabled = true;
					setMenuItem( 10, menuSelection[currentMenu],
							Main.getText( 10 ) );

					GameScreen.runCommand( 2 );

				} else if ( val.equals( Main.getText( 12 ) ) ) {
					GameCanvas2.fastModeEnabled = false;
					setMenuItem( 10, menuSelection[currentMenu],
							Main.getText( 13 ) );

				} else if ( val.equals( Main.getText( 13 ) ) ) {
					GameCanvas2.fastModeEnabled = true;
					setMenuItem( 10, menuSelection[currentMenu],
							Main.getText( 12 ) );
				}

			} else if ( currentMenu == 4 ) {
				if ( val.equals( Main.getText( 20 ) ) ) {
					GameCanvas2.stopRunning();
				} else if ( val.equals( Main.getText( 21 ) ) ) {
					if ( GameCanvas2.instance.gameState == null )
						openMenu( 0, false );
					else
						openMenu( 8, false );
				}

			} else if ( currentMenu == 9 ) {
				if ( val.equals( Main.getText( 20 ) ) ) {
					GameCanvas2.soundEnabled = true;
				} else if ( val.equals( Main.getText( 21 ) ) ) {
					GameCanvas2.soundEnabled = false;
				}

				buildSoundMenu();
				GameCanvas2.instance.loadResources();

			} else if ( currentMenu == 8 ) {
				if ( val.equals( Main.getText( 1 ) ) ) {
					openMenu( 1, false );
					menuSelection[currentMenu] = 1;
				} else if ( val.equals( Main.getText( 8 ) ) ) {
					openMenu( 4, false );
					menuSelection[currentMenu] = 1;
				} else if ( val.equals( Main.getText( 5 ) ) ) {
					openMenu( 10, true );
				}

				else if ( val.equals( Main.getText( 3 ) ) ) {
					if ( GameCanvas2.extraFlag ) {
						openMenu( 3, false );
						menuSelection[currentMenu] = 1;
					} else {
						GameCanvas2.instance.gameState.saveGame();
						GameCanvas2.instance.loadFailed = false;
						GameCanvas2.instance.connectFailed = true;
						GameCanvas2.instance.timeoutDeadline = System
								.currentTimeMillis() + 2000;
						openMenu( 8, true );
					}
				} else if ( val.equals( Main.getText( 7 ) ) ) {
					String[] prms = null;
					String s;

					// build key information string
					prms = new String[] { GameScreen.getLeftSoftKey(),
							GameScreen.getUpKey(), GameScreen.getLeftKey(),
							GameScreen.getRightKey(),
							GameScreen.getRightSoftKey(),
							GameScreen.getSelectKey(), GameScreen.getDownKey(),
							GameScreen.getLeftKey(), GameScreen.getRightKey(),
							GameScreen.getLeftSoftKey(), GameScreen.getUpKey(), };
					s = Main.formatTextStrings( 95, prms );

					showDialog( Main.getText( 7 ), s, currentMenu, -1 );
				}

			} else if ( currentMenu == 1 ) {
				if ( val.equals( Main.getText( 20 ) ) ) {
					GameCanvas2.instance.returnToTitle();
				} else {
					openMenu( 8, false );
				}

			} else if ( currentMenu == 2 ) {
				if ( val.equals( Main.getText( 20 ) ) ) {
					GameCanvas2.instance.startGame( 0 );
				} else {
					openMenu( 0, false );
					menuSelection[currentMenu] = 1;

				}

			} else if ( currentMenu == 3 ) {
				if ( val.equals( Main.getText( 20 ) ) ) {
					GameCanvas2.instance.gameState.saveGame();
					GameCanvas2.instance.loadFailed = false;
					GameCanvas2.instance.connectFailed = true;
					GameCanvas2.instance.timeoutDeadline = System.currentTimeMillis() + 2000;
				}

				openMenu( 8, false );
			}
		} else if ( GameCanvas2.consumeKeyPress( 128 ) ) {
			// Back from menu 8 with a saved game resumes play instead of leaving only the menu.
			if ( currentMenu == 8 && GameCanvas2.instance.gameState != null ) {
				menuSelection[currentMenu] = 0;
				GameCanvas2.screenState = 10;
				GameCanvas2.clearKeys();
			}

			if ( menuBackTarget[currentMenu] != -1 ) {
				openMenu( menuBackTarget[currentMenu], false );
				scrollTimer = 0;
			}
		}

		// update?
		if ( update )
			updateVisibleRange();
	}

	/**
	 * Updates the currently visible menu range.
	 */
	private static void updateVisibleRange() {
		// Type 2 shows 7 rows from the selection. Other lists keep the selection near the middle
		// and shift the window back at the end: 10 items, 6 rows and selection 8 show rows 4 to 9.
		if ( menuTypes[currentMenu] == 2 ) {
			firstVisibleRow = menuSelection[currentMenu];
			lastVisibleRow = Math.min( firstVisibleRow + 7,
					menuItems[currentMenu].length );

		} else {
			firstVisibleRow = Math.max( 0, menuSelection[currentMenu]
					- ( visibleRows >> 1 ) );
			lastVisibleRow = firstVisibleRow + visibleRows;

			if ( lastVisibleRow >= menuItems[currentMenu].length ) {
				lastVisibleRow = menuItems[currentMenu].length;
				firstVisibleRow = Math.max( 0, lastVisibleRow - visibleRows );
			}
		}
	}

	/**
	 * Renders the menu screen.
	 */
	public static void paintMenu( Graphics g ) {
		// menu 9 uses a filled background
		if ( currentMenu == 9 )
			GameCanvas2.fillBackground( g, 0 );

		else
			GameCanvas2.menuBarSprite.draw( g, 0, 0 );

		if ( menuTitles[currentMenu] != null ) {
			g.setColor( 16777215 );

			// The final shift applies after the addition, so the title sits halfway between the
			// top and the first row. menuHeight 116 puts the rows at 44 + 102 = 146 and the title
			// at 73.
			GameCanvas2.drawAlignedText( g, GameScreen.smallFont,
					menuTitles[currentMenu], 3, 120, 44
							+ ( 320 - menuHeight >> 1 ) >> 1, 17 );
		}

		int y = 44 + ( 320 - menuHeight >> 1 );

		for ( int row = firstVisibleRow; row < lastVisibleRow; ++row ) {
			if ( menuTypes[currentMenu] != 2 && row == menuSelection[currentMenu] )
				g.setColor( 16777215 );
			else
				g.setColor( GameCanvas2.menuTextColor );

			GameCanvas2.drawAlignedText( g, GameScreen.smallFont,
					menuItems[currentMenu][row], 3, 120, y, 17 );

			// draw a chevron if the user selected the row
			if ( menuTypes[currentMenu] != 2
					&& row == menuSelection[currentMenu] ) {
				int bs = GameScreen.smallFontHeight;
				// The chevrons sit 5 pixels plus the scroll timer outside the centred text.
				int xk = ( GameCanvas2
						.measureText( GameScreen.smallFont,
								menuItems[currentMenu][row] ) >> 1 )
						+ 5 + scrollTimer;

				GameCanvas2.chevronSprites[0].draw( g, 120 - xk
						- GameCanvas2.chevronSprites[0].width, y
						+ ( bs - GameCanvas2.chevronSprites[0].height >> 1 ) );

				GameCanvas2.chevronSprites[1].draw( g, xk + 120, y
						+ ( bs - GameCanvas2.chevronSprites[0].height >> 1 ) );
			}

			y += GameCanvas2.lineHeight + 4;
		}

		// Scroll arrows appear only for lists longer than 6 rows; for type 2 they hide on the
		// first and last page.
		if ( 6 < menuItems[currentMenu].length ) {
			int cn = menuItems[currentMenu].length;

			// support paging (constant height)
			if ( menuTypes[currentMenu] == 2 )
				cn -= 6;

			// top chevron if not at the top of the list
			if ( menuTypes[currentMenu] != 2 || menuSelection[currentMenu] > 0 )
				GameCanvas2.tipSprites[3].draw( g, ( 240 - GameCanvas2.tipSprites[0].width ) >> 1, 44
						+ ( 320 - menuHeight >> 1 )
						- GameCanvas2.tipSprites[0].height - 3 );

			// bottom chevron if not at the bottom of the list
			if ( menuTypes[currentMenu] != 2
					|| menuSelection[currentMenu] < cn - 1 )
				GameCanvas2.tipSprites[2].draw( g, ( 240 - GameCanvas2.tipSprites[0].width ) >> 1, y );
		}

		if ( GameCanvas2.titleSprite != null ) {
			int Y = ( 240 - GameCanvas2.titleSprite.width ) >> 1;
			GameCanvas2.titleSprite.draw( g, Y, Y );
		}
		// draw footer
		if ( GameCanvas2.instance.demoMode != 0 && currentMenu == 0 )
			GameCanvas2.drawFooter( g );

		// draw buttons
		int buttonFlags = 0;

		// Bit 1 is set when back has a target, bit 2 when select acts or the menu is a list.
		if ( ( currentMenu == 8 && GameCanvas2.instance.gameState != null )
				|| menuBackTarget[currentMenu] != -1 )
			buttonFlags = 1;

		if ( menuCommandIndex[currentMenu] != -1 || menuShowsSelect[currentMenu]
				|| menuTypes[currentMenu] != 2 )
			buttonFlags |= 2;
		GameCanvas2.drawButtons( g, buttonFlags );
	}

	/**
	 * Returns the width of the block at the specified index
	 * 
	 * @param index
	 * @return
	 */
	public static final int getBlockWidth( int index ) {
		return blockWidths[index];
	}

	/**
	 * Returns the height of the block at the specified index
	 * 
	 * @param index
	 * @return
	 */
	public static final int getBlockHeight( int index ) {
		return blockHeights[index];
	}

	/**
	 * Sets the value at the specifed position in the block.
	 * 
	 * @param block
	 * @param x
	 * @param y
	 * @param dataIndex
	 * @param value
	 */
	public static final void setBlockPixel( int block, int x, int y,
			int dataIndex, int value ) {
		int bytesPerCell = blockBytesPerPixel[block];
		int width = blockWidths[block];

		// Only the first byte of each cell is written; cells are bytesPerPixel wide.
		blockPixels[block][( x + y * width ) * bytesPerCell] = (byte)value;
	}

	private static byte blockCount;

	private static int[] blockWidths, blockHeights, blockSlot,
			blockBytesPerPixel;

	private static byte[][] blockPixels;

	private static byte[][] blockPalettes;

	private static byte[] blockFlags;

	/**
	 * Tile map.
	 */
	private static short[][] tileEntries;

	private static byte[][] tileData;

	private static int[][] tileStates;

	private static byte tileCount;

	/**
	 * Loads tilemap data and caches it.
	 * 
	 * Tile entry: [x] [y] [frame slot] [state index]
	 * 
	 * @param data
	 * @return index of the tilemap
	 */
	private static byte loadTileData( byte[] data ) {
		// Tilemap data: [unused] [tile count], then four big-endian shorts per tile, then a short
		// length and that many data bytes.
		byte index = tileCount++;
		int fp1 = 0;

		// (offset 0), not used
		fp1++;

		// index 1: tile count
		byte r = data[fp1++];

		// four values per tile
		short[] entries = new short[r << 2];

		tileEntries[index] = entries;

		for ( int fp = 0; fp < entries.length; ++fp, fp1 += 2 ) {
			int hi = data[fp1] & 255;
			int lo = data[fp1 + 1] & 255;

			entries[fp] = ( short ) ( hi << 8 | lo );
		}

		// tile data, prefixed by its length
		short size = readShortBE( data, fp1 );
		fp1 += 2;

		tileData[index] = new byte[size];
		System.arraycopy( data, fp1, tileData[index], 0, size );

		// convert the script's slot numbers to absolute frame slots
		int sr = 0;

		// Frame slots arrive script-local and must be converted before frameAnimLength reads them
		// below.
		for ( int fp = 0; fp < tileEntries[index].length; fp += 4 )
			tileEntries[index][fp + 2] = ( short ) slotIndex[tileEntries[index][fp + 2]];

		// prepare an array to store the state for animated images
		sr = 0;

		// A tile gets a state entry unless its slot's sequence count is 0; a slot with no
		// animation data counts as 1.
		for ( int fp = 0; fp < tileEntries[index].length; fp += 4 )
			if ( frameAnimLength( tileEntries[index][fp + 2] ) != 0 )
				sr++;

		tileStates[index] = new int[sr];
		sr = 0;

		// initialize the state index for all tiles
		for ( int fp = 0; fp < tileEntries[index].length; fp += 4 )
			if ( frameAnimLength( tileEntries[index][fp + 2] ) == 0 )
				tileEntries[index][fp + 3] = -1;

			else {
				tileStates[index][sr] = packFrameIndex( 0 );
				// Entry field 3 indexes tileStates, which holds only the tiles that have a state,
				// in tile order.
				tileEntries[index][fp + 3] = ( short ) sr;
				sr++;
			}

		return index;
	}

	/**
	 * Returns the number of tiles.
	 * 
	 * @param index
	 * @return
	 */
	public static final int getTileCount( int index ) {
		return tileEntries[index].length / 4;
	}

	/**
	 * Retrieves the tile bounds, and stores the bounds in the integer array.
	 * 
	 * @param index
	 *            tilemap index
	 * @param tile
	 *            tile index
	 * @param b
	 *            allocated integer array
	 * @return true if the operation was successful
	 */
	private static boolean getTileBounds( int index, int tile, int[] b ) {
		// Tile t starts at t * 4. b receives [left, top, right, bottom], with right and bottom
		// taken from the frame slot's size.
		int o = tile << 2;

		b[0] = tileEntries[index][o];
		b[1] = tileEntries[index][o + 1];
		b[2] = tileEntries[index][o] + frameWidths[tileEntries[index][o + 2]];
		b[3] = tileEntries[index][o + 1]
				+ frameHeights[tileEntries[index][o + 2]];

		return true;
	}

	/**
	 * Returns the frame slot of the specified tile.
	 * 
	 * @param index
	 * @param tile
	 * @return
	 */
	public static final int getTileImageIndex( int index, int tile ) {
		return tileEntries[index][( tile << 2 ) + 2];
	}

	/** Returns the start x-coordinate of the tile. */
	public static final int getTileX( int index, int tile ) {
		int[] b = { 0, 0, 0, 0 };

		getTileBounds( index, tile, b );

		return b[0];
	}

	/** Returns the start y-coordinate of the tile. */
	public static final int getTileY( int index, int tile ) {
		int[] b = { 0, 0, 0, 0 };

		getTileBounds( index, tile, b );

		return b[1];
	}

	/**
	 * Returns a byte from the specified region in the tile data
	 * 
	 * @param index1
	 * @param index2
	 * @param index3
	 * @return
	 */
	public static final byte getTileData( int index1, int index2, int index3 ) {
		int offset = 0;

		// tileData starts with one big-endian short per tile, giving that tile's offset measured
		// from the end of this table. With 3 tiles the table takes 6 bytes, so offset 4 and index3
		// 1 read byte 11.
		offset = readShortBE( tileData[index1], index2 << 1 );
		offset += getTileCount( index1 ) << 1;

		// get by offset
		return tileData[index1][offset + index3];
	}

	private static int defaultCharWidth;

	private static char[] charTable;

	private static byte[] charWidths;

	/**
	 * Returns the position of the character in the character table, or -1.
	 * 
	 * @param c
	 * @return
	 */
	private static int getCharIndex( char c ) {
		for ( int fp = 0; fp < charTable.length; ++fp )
			if ( c == charTable[fp] )
				return fp;

		return -1;
	}

	/**
	 * Returns the summed character widths of the text; characters missing from
	 * the table count as half the default width.
	 * 
	 * @param text
	 * @return
	 */
	public static int getTextWidth( String text ) {
		if ( text == null )
			return 0;

		char[] cs = text.toCharArray();
		int width = 0;

		for ( int fp = 0; fp < cs.length; ++fp ) {
			int ci;

			if ( ( ci = getCharIndex( cs[fp] ) ) != -1 )
				width += charWidths[ci];
			else
				width += defaultCharWidth >> 1;
		}

		return width;
	}

	private static Sprite[][] frameImages = null;

	private static byte[][][] frameAnimData;

	private static byte[][] frameExtraData;

	private static short[][] frameOffsets;

	private static byte[][] frameData;

	private static short[] frameSizes, frameWidths, frameHeights;

	/**
	 * Animation state fields: bits 0-7 hold the time spent in the current frame, bits 8-15 the
	 * byte offset of that frame inside its sequence, bits 16-23 the sequence index, bit 24 the
	 * direction (0 forward, 1 backward) and bit 25 the end flag.
	 */
	private static int timerMask = 255, offsetMask = 65280,
			sequenceMask = 16711680, directionMask = 16777216, endFlag = 33554432,
			timerShift = 0, offsetShift = 8, sequenceShift = 16, directionShift = 24;

	/**
	 * Allocates the frame arrays for the specified number of slots, or resizes
	 * them if they already exist.
	 */
	public static void allocateFrames( int count ) {
		// A slot is free exactly when its width is -1. Both allocation paths mark new slots that
		// way, and releaseFrames restores it.
		if ( frameImages == null ) {
			int cn = count;

			frameImages = new Sprite[cn][];
			frameAnimData = new byte[cn][][];
			frameExtraData = new byte[cn][];
			frameOffsets = new short[cn][];
			frameWidths = new short[cn];
			frameHeights = new short[cn];
			frameData = new byte[cn][];
			frameSizes = new short[cn];

			for ( int fp1 = 0; fp1 < cn; ++fp1 )
				// -1 marks an unused slot
				frameWidths[fp1] = -1;

		} else
			growFrameArrays( count );
	}

	private static void growFrameArrays( int count ) {
		int cn = frameImages.length;

		// Shrinking keeps only the first count slots; the rest are dropped with their data.
		if ( cn > count )
			cn = count;

		Sprite[][] tempImages = frameImages;

		frameImages = new Sprite[count][];
		System.arraycopy( tempImages, 0, frameImages, 0, cn );

		byte[][][] tempAnim = frameAnimData;

		frameAnimData = new byte[count][][];
		System.arraycopy( tempAnim, 0, frameAnimData, 0, cn );

		byte[][] tempData = frameExtraData;

		frameExtraData = new byte[count][];
		System.arraycopy( tempData, 0, frameExtraData, 0, cn );

		short[][] tempOffsets = frameOffsets;

		frameOffsets = new short[count][];
		System.arraycopy( tempOffsets, 0, frameOffsets, 0, cn );

		short[] tempWidths = frameWidths;

		frameWidths = new short[count];
		System.arraycopy( tempWidths, 0, frameWidths, 0, cn );

		short[] tempHeights = frameHeights;

		frameHeights = new short[count];
		System.arraycopy( tempHeights, 0, frameHeights, 0, cn );

		byte[][] tempImageData = frameData;

		frameData = new byte[count][];
		System.arraycopy( tempImageData, 0, frameData, 0, cn );

		short[] tempSizes = frameSizes;

		frameSizes = new short[count];
		System.arraycopy( tempSizes, 0, frameSizes, 0, cn );

		for ( int fp1 = cn; fp1 < count; ++fp1 )
			// -1 marks an unused slot
			frameWidths[fp1] = -1;
	}

	/**
	 * Loads frame data from the specified resource into the slot.
	 * 
	 * Frame structure: [version: 1b] [unused: 1b] [flags: 1b] [count: 1b]
	 * [width] [height] [size] ...
	 */
	public static final void loadFrames( int index, String key ) {
		try {
			// Slots beyond the current arrays are added on demand.
			if ( index >= frameWidths.length )
				growFrameArrays( index + 1 );

			byte[] image = readResourceBytes( key );
			ByteArrayInputStream bais = new ByteArrayInputStream( image );
			DataInputStream dis = new DataInputStream( bais );

			// Frame resource layout: version byte 1, an unused byte, a type byte, a frame count,
			// then width, height and per-frame data size, then count * size data bytes.
			if ( dis.readByte() != 1 )
				return;

			dis.readByte();

			int type = dis.readByte();
			int count = dis.readByte();

			frameWidths[index] = dis.readShort();
			frameHeights[index] = dis.readShort();

			frameSizes[index] = dis.readShort();
			frameData[index] = new byte[frameSizes[index] * count];

			dis.readFully( frameData[index] );

			frameImages[index] = new Sprite[count];

			// The low three bits choose the image source: 1 for count length-prefixed images, 2
			// for one sheet cut into frames of the slot size, 3 for separate resources named key +
			// frame number + ".png".
			int imagemode = type & 7;

			// read image data
			if ( count != 0 ) {
				if ( imagemode == 2 ) {
					byte[] imageBytes = new byte[dis.readInt()];
					dis.readFully( imageBytes );

					Sprite sheet = new Sprite( imageBytes );

					// split the sheet into frames of the slot's size
					frameImages[index] = sheet.splitGrid( frameWidths[index],
							frameHeights[index] );

				} else if ( imagemode == 1 ) {
					// each image is prefixed by its length
					for ( int k = 0; k < count; k++ ) {
						byte[] imageBytes = new byte[dis.readInt()];
						dis.readFully( imageBytes );

						frameImages[index][k] = new Sprite( imageBytes );
					}

				} else if ( imagemode == 3 ) {
					for ( int k = 0; k < count; k++ )
						frameImages[index][k] = new Sprite( key + k + ".png" );
				}
			}

			// Bit 8 adds animation sequences. The extra data of bit 16 is read only after them, so
			// bit 16 without bit 8 is ignored.
			if ( ( type & 8 ) == 8 ) {
				int c = dis.readByte();

				// Each sequence is stored as [frame count] [loop mode], then three bytes per
				// frame: duration, image index, transform. Frame n starts at offset 2 + 3 * n, so
				// a sequence of 4 frames takes 14 bytes.
				frameAnimData[index] = new byte[c][];

				for ( int fp1 = 0; fp1 < c; ++fp1 ) {
					int length = dis.readByte();
					frameAnimData[index][fp1] = new byte[2 + length * 3];
					frameAnimData[index][fp1][0] = ( byte ) length;
					dis.readFully( frameAnimData[index][fp1], 1,
							frameAnimData[index][fp1].length - 1 );

				}

				if ( ( type & 16 ) == 16 ) {
					// read extra data
					int size = dis.readShort();
					frameExtraData[index] = new byte[size];
					// frameOffsets holds one short per sequence.
					frameOffsets[index] = new short[c];

					for ( int fp1 = 0; fp1 < c; ++fp1 )
						frameOffsets[index][fp1] = dis.readShort();

					dis.readFully( frameExtraData[index] );
				}
			}

		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Releases the specified slot.
	 * 
	 * @param index
	 */
	public static final void releaseFrames( int index ) {
		// Out-of-range slots, including -1, are ignored.
		if ( index < 0 || index > frameImages.length - 1 )
			return;

		frameImages[index] = null;
		frameAnimData[index] = null;
		frameExtraData[index] = null;
		frameOffsets[index] = null;
		frameData[index] = null;
		frameSizes[index] = frameWidths[index] = frameHeights[index] = -1;
	}

	/**
	 * Returns the width of the specified frame.
	 * 
	 * @param source
	 * @return
	 */
	public static final int getFrameWidth( int source ) {
		return frameWidths[source];
	}

	/**
	 * Returns the height of the specified frame.
	 * 
	 * @param source
	 * @return
	 */
	public static final int getFrameHeight( int source ) {
		return frameHeights[source];
	}

	/**
	 * Returns the number of frames in the specified image.
	 * 
	 * @param index
	 * @return
	 */
	public static final int getFrameCount( int index ) {
		return frameImages[index].length;
	}

	/**
	 * Packs the specified values into an integer, used to store the state of
	 * animated frame images.
	 * 
	 * @param imageIndex
	 *            index of the animation sequence
	 * @return packed state integer
	 */
	public static final int packFrameIndex( int imageIndex ) {
		// A new state runs forward on sequence imageIndex, at offset 2 (frame 0), with a zero
		// timer. For example, imageIndex 1 gives 0x10200.
		return 0 << directionShift | imageIndex << sequenceShift | 2 << offsetShift;
	}

	/**
	 * Sets the animation frame in the specified state.
	 * 
	 * @param state
	 *            state integer
	 * @param value
	 *            index of the animation frame
	 * @return updated state integer
	 */
	public static final int setFrameIndex( int state, int value ) {
		// Clears the timer and offset but keeps sequence, direction and end flag. Value 3 stores
		// offset 11.
		state &= ~( offsetMask | timerMask );

		state |= ( value * 3 + 2 ) << offsetShift;
		return state;
	}

	private static int frameAnimLength( int index ) {
		if ( frameAnimData[index] == null )
			return 1;
		else
			return frameAnimData[index].length;
	}

	/**
	 * Updates the animation state and returns it as an integer.
	 * 
	 * @param index
	 * 
	 * @param state
	 *            state integer
	 * @return updated state integer
	 */
	public static final int advanceAnimation( int index, int state,
			int amount ) {
		// extract data
		int timer = state & timerMask;
		// The offset points at the duration byte of the current frame; the image and transform
		// follow at offset + 1 and offset + 2.
		int offset = ( state & offsetMask ) >> offsetShift;
		int sequence = ( state & sequenceMask ) >> sequenceShift;
		int dir = ( state & directionMask ) >> directionShift;
		int oldoffset = 0;

		// A zero duration makes the frame hold forever, so the state comes back unchanged and
		// never gets the end flag.
		if ( frameAnimData[index][sequence][offset] == 0 )
			return state;

		int vc1 = frameAnimData[index][sequence][0];

		// The timer has only 8 bits. A total above 255 is cut back to the current frame's
		// duration, which stops at the end of that frame without advancing.
		timer += amount;

		// reached end of frame duration?
		if ( timer > 255 )
			timer = frameAnimData[index][sequence][offset];

		boolean ended = false;

		// move sequentially to the correct frame
		while ( timer > frameAnimData[index][sequence][offset] ) {
			// Leftover time carries into the next frame, so one large amount can step over several
			// short frames. Durations 3, 3, 3 with timer 2 and amount 5 end in the third frame
			// with timer 1.
			timer -= frameAnimData[index][sequence][offset];
			oldoffset = offset;

			if ( dir == 0 ) {
				offset += 3;

				if ( ( offset - 2 ) / 3 >= vc1 )
					ended = true;
			} else {
				offset -= 3;

				if ( offset < 2 )
					ended = true;
			}

			if ( ended )
				switch ( frameAnimData[index][sequence][1] ) {
				case 1: {
					// Loop mode 1 wraps around. With 4 frames, stepping past the last (offset 14)
					// gives (14 - 2) % 12 + 2 = 2, the first frame; a backward step to offset -1
					// wraps to offset 11, the last frame.
					offset = ( offset - 2 )
							% ( vc1 * 3 );

					// update if position is negative
					if ( offset < 0 )
						offset += vc1 * 3;

					offset += 2;

					continue;
				}

				case 2:
					// Loop mode 2 stays on the last frame reached; the loop keeps subtracting its
					// duration until the remaining time fits.
					offset = oldoffset;
					continue;

				case 3:
					// Loop mode 3 bounces. fp1 is the byte length of a full forward-and-back
					// cycle, 18 for 4 frames. Stepping past the last frame (offset 14) folds back
					// to offset 8, the third frame, and the direction flips.
					int fp1 = 2 * ( vc1 - 1 ) * 3;

					offset = ( offset - 2 ) % fp1;

					// if distance < 0, return absolute value
					if ( offset < 0 )
						offset = -offset;

					// if more than halfway to end, decrement by total -
					// distance
					if ( offset > fp1 / 2 )
						offset = fp1 - offset;

					offset += 2;

					// reverse direction
					dir = 1 - dir;
					continue;
				}
		}

		// pack
		state = dir << directionShift | sequence << sequenceShift | offset
				<< offsetShift | timer << timerShift;

		// The end flag is set whenever a sequence boundary was crossed during this call, whatever
		// the loop mode.
		if ( ended )
			state |= endFlag;

		return state;
	}

	/**
	 * Determines if the animation state has ended.
	 * 
	 * @param state
	 *            state integer, as returned by advanceAnimation()
	 * @return true if the animation has finished
	 */
	public static final boolean isAnimationEnd( int state ) {
		return ( state & endFlag ) == endFlag;
	}

	/**
	 * Retrieves the animation frame index from the specified state.
	 * 
	 * @param state
	 *            state integer, as returned by advanceAnimation()
	 * @return animation frame index
	 */
	public static final int getAnimFrame( int state ) {
		// Inverse of setFrameIndex: offset 11 gives frame (11 - 2) / 3 = 3.
		int imageindex = ( ( state & offsetMask ) >> offsetShift ) - 2;

		return imageindex / 3;
	}

	/**
	 * Retrieves the image index of the current animation frame.
	 * 
	 * @param source
	 *            frame slot
	 * @param state
	 *            state integer, as returned by advanceAnimation()
	 * @return image index
	 */
	public static final int getAnimImage( int source, int state ) {
		int sequence = ( state & sequenceMask ) >> sequenceShift;
		int offset = ( state & offsetMask ) >> offsetShift;

		return frameAnimData[source][sequence][offset + 1];
	}

	/**
	 * Renders the current animation frame of the specified slot to the
	 * specified graphics context at the specified position.
	 * 
	 * @param g
	 *            graphics context
	 * @param frameIndex
	 *            frame slot
	 * @param state
	 *            animation state integer
	 * @param x
	 *            x-coordinate to start at
	 * @param y
	 *            y-coordinate to start at
	 */
	public static final void drawFrame( Graphics g, int frameIndex,
			int state, int x, int y ) {
		// extract data
		int sequence = ( state & sequenceMask ) >> sequenceShift;
		int offset = ( state & offsetMask ) >> offsetShift;

		byte image = frameAnimData[frameIndex][sequence][offset + 1];
		byte data = frameAnimData[frameIndex][sequence][offset + 2];

		if ( frameImages[frameIndex][image] != null )
			frameImages[frameIndex][image].drawFrame( g, x, y, data );
	}

	/**
	 * Returns the loop mode of the specified animation sequence.
	 * 
	 * @param slot
	 * @param sequence
	 * @return
	 */
	public static final int getLoopMode( int slot, int sequence ) {
		return frameAnimData[slot][sequence][1];
	}

}
