import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds either a whole image or one cell of a shared image. A regionX of -1 marks the whole image.
 */
public final class Sprite
{
    public Image image;
    public short width;
    public short height;
    private int regionX = -1;
    private int regionY = -1;
    private int baseX = 0;

    public Sprite(String resId)
    {
         // Resources starting with ch, mb or sp are read byte by byte from the jar. All others go
         // through Main.readResourceBytes.
         if (resId.startsWith("ch") || resId.startsWith("mb") || resId.startsWith("sp"))
         {
            try
            {
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               InputStream input = Main.instance.getClass().getResourceAsStream(resId);
               int c;
               while ((c = input.read()) != -1)
               {
                  buffer.write(c);
               }
               input.close();
               loadImage(buffer.toByteArray());
            }
            catch (Exception ex)
            {
            }
         }
         else
         {
            // On S700 devices cl.png is replaced with cl2.png.
            if (GameScreen.isS700 && resId.equals("cl.png"))
            {
               resId = "cl2.png";
            }
            loadImage(Main.readResourceBytes(resId));
         }
    }

    /**
     * If decoding fails, image stays null and width and height stay 0.
     */
    public Sprite(byte[] data)
    {
       try
       {
          image = Image.createImage(data, 0, data.length);
          width = (short)(image.getWidth());
          height = (short)(image.getHeight());
       }
       catch (Exception ex)
       {
       }
    }

    private void loadImage(byte[] data)
    {
       try
       {
          image = Image.createImage(data, 0, data.length);
          width = (short)(image.getWidth());
          height = (short)(image.getHeight());
       }
       catch (Exception ex)
       {
       }
    }

    /**
     * The cell shares the source image and is offset by whole cells. For example, cellWidth 16 and
     * col 3 give regionX 48.
     */
    private Sprite(Sprite src, int col, int row, int cellWidth, int cellHeight)
    {
          width = (short)cellWidth;
          height = (short)cellHeight;
          image = src.image;
          regionX = col * width;
          regionY = row * height;
    }

    /**
     * Splits the image into equal full-height columns. For example, width 100 with 3 columns gives
     * 33-pixel cells, and the last pixel is dropped.
     */
    public final Sprite[] splitColumns(int cols)
    {
       return splitGrid(width / cols, height);
    }

    /**
     * Cells are returned in row-major order, and partial cells at the right or bottom edge are
     * dropped. A zero cell size throws ArithmeticException.
     */
    public final Sprite[] splitGrid(int cellWidth, int cellHeight)
    {
       int cols = width / cellWidth;
       int rows = height / cellHeight;
       Sprite[] sprites = new Sprite[cols * rows];
       int index = 0;
       for (int row = 0; row < rows; row++)
       {
          for (int col = 0; col < cols; col++)
          {
             sprites[index++] = new Sprite(this, col, row, cellWidth, cellHeight);
          }
       }
       return sprites;
    }

    /**
    * Draw the sprite at a position
    * @param g the graphics object to draw on
    * @param x the x location to draw at
    * @param y the y location to draw at
    */
    public final void draw(Graphics g, int x, int y)
    {
        drawFrame(g, x, y, 0);
    }

    /**
    * Draw the sprite at a position
    * @param g the graphics object to draw on
    * @param x the x location to draw at
    * @param y the y location to draw at
    * @param frame the transform passed to drawRegion
    */
    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
       // drawImage is used only for a whole, untransformed image. Cells and transforms go through
       // drawRegion, with frame as the transform.
       if (regionX == -1 && frame == 0)
       {
          g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
       }
       else
       {
          g.drawRegion(image, regionX == -1 ? 0 : regionX, regionY == -1 ? 0 : regionY, width, height, frame, x, y, Graphics.TOP | Graphics.LEFT);
       }
    }
}
