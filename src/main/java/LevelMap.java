import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Class: Specific map data
public class LevelMap
{
   static int startX, startY;     //This is where we start with sprites 0-2
   static int altX, altY;         //This is where we can start with sprite 3
   static int goalX, goalY;       //Extra data for mode = 3, ignored otherwise
   static int[] modes = {0,0};    //Level goals
   static byte timeLimit;
   static char[] labels;          //Level text loaded from maptext.txt
   static byte[] tileInfo;        //Background tile information for textured background
   static int guardCount;
   static int hostageCount;
   static int textCount;          //# of messages in this map
   static int gateX;
   static int gateY;
   static int lockedIndex;
   static boolean[] hidden;
   static char[] cells;          //map data is 32x32
   static int viewCol, viewRow;
   static int viewCols, viewRows;
   static Vector messages;
   static final int[] tileColors = { 0x3050A0, 0x903040, 0xD0B080, 0xE0E0F0, 0xF0E0D0, 0xE0E0D0 };
   static int shakeY=0; //vertical offset of the overview map
   static int frameDelay=110;
   static Image tileSheet;
   static String statusText;

   public LevelMap()
   {
      messages = new Vector();
   }

   /**
    * Rebuilds every level array from one binary resource read strictly in order: 64 words of floor
    * bits, rectangles, overrides, hostages, guards, start, alternate and goal cells, modes, time
    * limit, gate cell, label id, messages. A short or malformed file throws out of this method.
    */
   static void loadLevel(String resource, boolean includeBlocks) throws Exception
   {
      // The view is sized in 18-pixel tiles, plus one for a partly shown tile; a 240-pixel-wide
      // canvas gives 14 columns.
      viewCols = ((Canvas)GameCanvas.instance).getWidth() / 18 + 1;
      viewRows = ((Canvas)GameCanvas.instance).getHeight() / 18 + 1;
      int x, y;
      String sourceFile = new String(resource);
      messages.removeAllElements();
      // Old arrays are released before the gc call so they can be reclaimed before the new ones
      // are allocated.
      cells = null; //clean it out!
      hidden = null;
      tileInfo = null;
      tileSheet = null;
      System.gc();

      //build map from packed bit data

      x =0;
      y =0;

      // Cells are indexed x + y*32.
      cells = new char[1024]; //can handle maps up to 32 x 32
      tileSheet = Image.createImage(64,64);

      Graphics p1Canvas = tileSheet.getGraphics();
      p1Canvas.setColor(0);
      p1Canvas.fillRect(0, 0, 64, 64 );


      int value, i, count, next;
      char id; //16 cells, one bit each

      //set all floor values to nothingness
      for (i =0; i < 32; i++)
          for (int j =0; j < 32; j++)
              cells[j+i*32] = 0xFFFF;


      // readResource returns null when the resource is missing or unreadable, and the first index
      // below then throws.
      byte[] levelData = readResource(sourceFile);
      count =0; next =0;
      // 64 words of 16 bits cover all 1024 cells, row by row, lowest bit first; a first word of
      // 0x0003 marks cells (0,0) and (1,0) as 14.
      while (count < 64)
      {
         // & binds tighter than |, so only the second byte is masked; the char cast drops the sign
         // bits of the first.
         id = (char) ((levelData[next++] << 8) | (levelData[next++]) & 0xFF);
         for (i =0; i < 16; i++)
         {
			 if ((id & (1<<i)) >> i > 0)
				cells[x+y*32] = 14;
			 else	
				cells[x+y*32] = 0xFFFF;
             x++;
             if (x % 32 ==0)
             {
                x =0;
				y++;
             }
         }
         count++;
      }

      hidden = new boolean[1024];
	  for (i =0; i < 1024; i++)
	     hidden[i] = true;
      // Counts here are single signed bytes, so a value above 127 reads as negative and the loop
      // does not run.
      count = levelData[next++];

	  tileInfo = new byte[1024];
	  for (i =0; i < 1024; i++)
	     tileInfo[i] = -1;

	  byte w, h;
	  byte xx, yy, tile;
      int rectCount=0;

      value =0;

      // Each rectangle is five bytes (x, y, width, height, tile) and fills that area of tileInfo
      // with the tile.
      while (rectCount < count)
      {
         xx = levelData[next++];
         yy = levelData[next++];
         w  = levelData[next++];
         h  = levelData[next++];
         tile = levelData[next++]; 

		 //get our indexing mapped to xyIndex
		 for (int yIndx = yy; yIndx < yy+h; yIndx++)
		 {
			 for (int xIndx = xx; xIndx < xx+w; xIndx++)
			    tileInfo[xIndx + yIndx * 32] = tile;
		 }

		 hidden[rectCount] = true;
         rectCount++;
      }

      // The override count is two bytes, high byte first.
      count = ((levelData[next++] << 8) | (levelData[next++]) & 0xFF);

      //override unique cell data
      for (int num =0; num < count; num++)
      {
         // Each override is x, y and a 16-bit cell value whose top two bits give the direction
         // read by cellCode and drawTiles.
         xx = levelData[next++];
         yy = levelData[next++];
         value = ((char) (levelData[next++] << 8)) | (levelData[next++]);
         //set cell here
         cells[xx + yy*32] = (char)value;
      }

      // Hostages take sprites from index 5 on: column, row and a flags byte; the pixel position is
      // cell*18+5.
      hostageCount = levelData[next++];

	  byte fx, fy, fz;

	  //read in hostage data
      for (int num =0; num < hostageCount; num++)
      {
         fx = (levelData[next++]);
         fy = (levelData[next++]);
         GameEngine.sprites[5+num].posX = (fx)*18+5;
         GameEngine.sprites[5+num].posY = (fy)*18+5;
         GameEngine.sprites[5+num].role = 1;
         // Bit value 2 of these flags marks the operative that mode 4 unlocks below.
         GameEngine.sprites[5+num].value      = (levelData[next++]);
         GameEngine.sprites[5+num].health     = 3;
      }

      guardCount = levelData[next++];
      int actualCount =0;
      int misc;
	  // Guards take the slots after the hostages; this cap keeps the highest slot at 5+24-1 = 28.
	  int objects = 24 - hostageCount;
      for (int num=0; num < guardCount; num++)
      {
          misc = 3;
          
          fx = levelData[next++];
          fy = levelData[next++];
          x = fx * 18+5;
          y = fy * 18+9;

          // Packed byte: bit 7 locked, bits 4-6 kind, bits 0-3 value; 0xA3 gives locked, kind 2,
          // value 3.
          fz = (byte) levelData[next++];
          int locked = ((fz & 128) != 0) ? 1 : 0;
		  w = (byte) ((fz & 112) >> 4);
		  h = (byte) ((fz & 15));

          // The kind picks the facing; kinds 0 and 7 keep facing 3.
          if (w == 5)
              misc = 0;
          else if (w == 6)
              misc = 1;
		  else if (w == 1)
		      misc = 1;
		  else if (w == 2)
		      misc = 3;
		  else if (w == 3)
		      misc = 2;
		  else if (w == 4)
		      misc = 0;

          // Locked guards are placed only when includeBlocks is set.
          if (locked==0 ||  (includeBlocks==true) )
          {
             if (actualCount < objects)
             {
                GameEngine.sprites[5+hostageCount+actualCount].posX = x;
                GameEngine.sprites[5+hostageCount+actualCount].posY = y;
                GameEngine.sprites[5+hostageCount+actualCount].health = 3;
                GameEngine.sprites[5+hostageCount+actualCount].facing  = misc;
                GameEngine.sprites[5+hostageCount+actualCount].kind      = w;
                GameEngine.sprites[5+hostageCount+actualCount].value      = h;
                GameEngine.sprites[5+hostageCount+actualCount].role  = 2;
                actualCount++;
             }
          }
      }
      // From here guardCount counts only the guards that got a sprite.
      guardCount = actualCount;

      //Read and set start locations for player, start and goal
      startX = (levelData[next++]);
      startY = (levelData[next++]);
	  // revealFrom works in cells, so it must run before the start is scaled to pixels.
	  revealFrom(startX, startY);
      startX = (startX * 18);
      startY = (startY * 18);

      altX = (levelData[next++]);
      altY = (levelData[next++]);
	  revealFrom(altX, altY);
	  altX = (altX * 18);
	  altY = (altY * 18);

      // The goal stays in cells; drawTiles compares it with column and row.
      goalX = (levelData[next++]);
      goalY = (levelData[next++]);

      modes[0] = levelData[next++];
      modes[1] = levelData[next++];

      timeLimit = levelData[next++];

      gateX = (levelData[next++]);
      gateY = (levelData[next++]);


      // The label id is each two-byte char appended in turn, so chars '1','2' select text entry
      // 12.
      String bigNumber="";
      count = levelData[next++];
      labels = new char[count];
      for (i =0; i <count; i++)
      {
         xx = (levelData[next++]);
         yy = (levelData[next++]);
         labels[i] = (char) ((xx <<8) | yy);
         bigNumber = bigNumber + labels[i];
      }

      String map = GameEngine.loadLocalizedString("/"+"maptext"+".txt",Integer.parseInt(bigNumber));

      labels = new char[map.length()];
      labels = (char[]) map.toCharArray();

      //build strings


      textCount = levelData[next++];

      char mesId;

      String mes;

      // Each message is an id (two bytes), a length byte and that many two-byte chars; the digits
      // after the id select the text entry.
      for (int g =0; g < textCount; g++)
      {
	     //get msg ID
         xx = levelData[next++];
         yy = levelData[next++];

         i = levelData[next++];
         bigNumber ="";
         mesId = (char) ((xx <<8) | yy);
         bigNumber = bigNumber + mesId;
		 mes = bigNumber;
         for (int j =0; j < i; j++)
         {
			//get text data from this msg
            xx = levelData[next++];
            yy = levelData[next++];
            int gg = (xx <<8) | yy;
            mes = mes + (char)(gg);
         }    
		 //we're at the end of a mesg
         char g1 = mes.charAt(mes.length()-1);
	     // A trailing non-digit is dropped so the number parses.
	     if (g1 >= '0' && g1 <= '9')
		   ;
		 else
		 {
		    int lastIndex = mes.length()-1;
            String trimmed = mes.substring(0,(lastIndex));
		    mes = trimmed;
		 }
		 // substring(1) skips the id char.
		 int n = Integer.parseInt(mes.substring(1));
		 String target = ("/" + "maptext" + ".txt");
		 String s = (GameEngine.loadLocalizedString(target,n));
		 mes = s;
		 target = null;
		 String collector = "";
		 target = collector;
		 // The stored entry is the id char followed by the localized text.
		 target = target.valueOf(mesId);
		 target = target+mes;
		 collector = null;
		 messages.addElement(target);
      }
      // Counted before the mode-4 loop lowers hostageCount, so the unlocked operative keeps its
      // sprite slot.
      GameEngine.spriteCount = 5 + hostageCount + guardCount;
      if (modes[1] == 6)
          GameEngine.objectiveDone[1] =true; //done at the start


      lockedIndex = -1;

      // In mode 4 each hostage flagged with 2 is opened as the operative: role 0, shifted 5 pixels;
      // lockedIndex keeps the last one.
      if (modes[0] == 4 || modes[1] == 4)
      {
          for (i = 5; i < GameEngine.spriteCount - guardCount; i++)
          {
              if ((GameEngine.sprites[i].value & 2) > 0)
              {
                  GameEngine.sprites[i].role=0;
                  GameEngine.sprites[i].posX += 5;
                  lockedIndex = i;
                  hostageCount--;
              }
          }
      }
      if (modes[1] == 5)
          GameEngine.objectiveDone[1] =true;

      // Only sprites with positive health are placed, 11 pixels apart; the rest get health -50.
      for (i =0; i < 5; i++)
      {
         if (GameEngine.sprites[i].health > 0)
         {
            if (i < 3) //sprites 0-2 at the start point, 3 and 4 at the alternate one
            {
               GameEngine.sprites[i].posX = startX + 11 * i;
               GameEngine.sprites[i].posY = startY-1;
            }
            else
            {
               GameEngine.sprites[i].posX = altX + 11 * (i-3);
               GameEngine.sprites[i].posY = altY-1;
            }
            GameEngine.sprites[i].facing = 3;
         }
         else
            GameEngine.sprites[i].health = -50;
      }

      GameEngine.moveSprite(GameEngine.sprites[0], 0,0, true);
      // buildWalls reads hidden, so it must run after the reveals.
      buildWalls();

      levelData = null;
      System.gc();
}

   /**
    * Codes: 2 for tiles 14-34, 1 for 35-64 or off-map when not treating hidden as walls, 0 for
    * even tiles 0-7, -2 for odd ones, -1 otherwise. Callers test parity, so 0, 2 and -2 count as
    * even.
    */
   static byte cellCode(int _x, int _y, boolean treatHiddenAsWalls)
   {
      if ( _x < 0 || _x >= 32 || _y < 0 || _y >= 32) 
         return (byte) ( (treatHiddenAsWalls==true) ? -1 : 1);
	  
	  //hidden cells count as walls when asked to
	  if (hidden[_x + _y*32] && treatHiddenAsWalls==true)
		 return -1;

      char t = cells[_x + _y *32];

      // The top two bits hold a direction and are masked off before the tile tests.
      int direction = (t & (char)(0xC000))>>14;

      t = (char) (t & 0x3FFF);


	  //out of range tile: cannot move
	  if (t >= 65)
	    return -1;

	  if (t >= 14 && t <= 34)
		 return 2;

	  if (t >= 35 && t != 16383)
		 return 1;

	  if (t <= 7)
	  {
	     if ((t % 2) ==0)
		    return 0;
		 else
		    return -2;
	  }

	  return -1; //walls
   }

  /**
   * Draws background textures in pass 0 and cells in pass 1; hidden cells and empty entries (-1
   * read as 65535) are skipped.
   */
  static void drawTiles(Graphics p)
  {
     if (GameEngine.screenState != 18 && GameEngine.screenState != 22)
	    return;

  	 if (tileInfo ==null)
	    return;

     // viewCol holds the first visible row, taken from cameraY, and viewRow the first column, from
     // cameraX.
     viewCol = GameCanvas.cameraY / 18;
     viewRow = GameCanvas.cameraX / 18;
	 if (viewCol < 0)
	    viewCol = 0;
	 if (viewRow < 0)
	    viewRow = 0;

	 int viewColEnd = viewCol+viewRows;
	 int viewRowEnd = viewRow+viewCols;

	 if (viewRowEnd > 32)
	    viewRowEnd = 32;
	 if (viewColEnd > 32)
	    viewColEnd = 32;

     int xw = 9, x, y, row, col, k;
	 int curTile, prevTile=65535,	sprX=0, sprY=0;
     prevTile = 65535;

	 int tile;
	 byte direction;
     //we're in some sort of gaming state, so lets display the tiles!

     //display texture AND CELLS
     for (int e  =0; e < 2; e++)
     {

      for (row = viewCol; row < viewColEnd; row++)
	  {
	     for (col = viewRow; col < viewRowEnd; col++)
		 {
			int index = col+row*32;
			if (hidden[index])
			   continue;
		    //only draw if the space is not occupied and do other tasks
		  if (e ==0)
		          curTile = (char) tileInfo[index];
			else
			   curTile = cells[index];		  
			x = col*18;
			y = row * 18;

   	        //use camera to position itself
            x = (x);
            x = x - GameCanvas.cameraX;
            y = (y);
            y = y - GameCanvas.cameraY;

			// The sheet has 8 tiles per row; tile 29 sits at column 5, row 3, an offset of (90,
			// 54).
			tile = curTile & 0x7;
			k = curTile >> 3;
			//index into image and grab that sub-image.
			int tileX = (tile * 18);
			int tileY = (k * 18);

			// Column bounds keep index-1 and index+1 inside the row.
			if (e ==0 && col > 0 && col < 31)
			if (curTile != 65535)
			{
               if (tileInfo[index-1] != curTile)
			   {
			   //left shadow
			   p.setClip(x-xw, y, xw, 18);
	           // A 9-pixel strip of this tile is drawn beside it wherever the neighbour's texture
	           // differs.
	           p.drawImage(GameEngine.tileSetImage, x-18-tileX, y-tileY , 20);
			   }
               if (tileInfo[index+1] != curTile)
			   {
			   //right shadow
               p.setClip( x +18  , y, xw, 18);
	           p.drawImage(GameEngine.tileSetImage, x+18-tileX, y-tileY , 20);
			   }

			}
            if (curTile != 65535)
			{
			curTile = curTile & 0x3FFF;

			if (e ==1) //if drawing cells
			if (curTile >= 35)
			{
			   direction = (byte) ((cells[index] & 0xC000) >> 14);

			   if (direction==1) //left
			   {
			      x = x - xw;
			   }
			   else if (direction==3) //right
			   {
			      x = x + xw;
			   }
			   else if (direction==2) //top
			   {
			      y = y - xw;
			   }
			}

			// Tiles 17-27 outside 22-25 draw as plain 14 when the cell below is hidden.
			if (curTile >= 17 && curTile < 28 && row < 31 && hidden[col+(row+1)*32] && (curTile < 22 || curTile >= 26))
			   curTile = 14;

			tile = curTile & 7;
			k = curTile >> 3;
			tileX = (tile * 18);
			tileY = (k * 18);

			//draw the tile
            p.setClip( x, y, 18, 18);
			// Anchor 20 is TOP|LEFT.
			p.drawImage(GameEngine.tileSetImage, x-tileX, y-tileY , 20);

			if ((modes[0] == 3 || modes[1] == 3) && col == goalX && row == goalY)
			{
			   p.setClip( goalX*18-GameCanvas.cameraX, goalY*18 - GameCanvas.cameraY + 8, 15, 8);
			   p.drawImage(GameEngine.specialImage, goalX*18-GameCanvas.cameraX, goalY*18 - GameCanvas.cameraY - 45, 20);
			   p.setClip(0, 0, ((Canvas)GameCanvas.instance).getWidth(), ((Canvas)GameCanvas.instance).getHeight());
			}



			}
         } //for col
      } //for row
      }//for e

    }

   /**
    * Turns wall cells into edge variants from their neighbours, then paints the 64x64 overview, 2
    * pixels per cell.
    */
   public static void buildWalls()
   {
	  int xIndx, yIndx;
	
	for (xIndx=0; xIndx < 1024; xIndx++)
	{
	 char t =cells[xIndx];
	
	  // All wall variants reset to 14 first, so reruns start from the same state.
	  if (t >= 14 && t <= 16 || t >= 28 && t <= 34)
	     cells[xIndx] = 14;
	}
	
	// Stops one row early because it reads the row below.
	for (yIndx=0; yIndx < 32-1; yIndx++)
    {
     for (xIndx=0; xIndx < 32; xIndx++)
     {
	    if (cells[xIndx+yIndx*32] == 14)
		{
		   // A wall above a floor (an empty entry, 65535) or another tile from 8 up stays 14; one
		   // above a visible wall or a visible tile 0-7 becomes 33.
		   if (cells[xIndx+(yIndx+1)*32] != 14 &&  cells[xIndx+(yIndx+1)*32] >= 8)
		      cells[xIndx+yIndx*32] = 14;
	 	   else if (!hidden[xIndx+(yIndx+1)*32])
	  		  cells[xIndx+yIndx*32] = 33;
		}
	}
	}

	for (yIndx=0; yIndx < 32; yIndx++)
    {
     for (xIndx=0; xIndx < 32; xIndx++)
     {
     int right = (xIndx < 31 ? 1 : 0);
	  int left = (xIndx > 0 ? 1 : 0);
	  int down = (yIndx < 31 ? 1 : 0);
	  int up   = (yIndx > 0  ? 1 : 0);

	   int block = xIndx+yIndx*32;
	   // The last cell is always 30, and the break ends the loop there.
	   if (block == 1023)
	   {
	       cells[block] = 30;
		   break;
	   }
	   if (cells[block] != 33 && cells[block] >= 8)
	   {
	     if (cells[block]==14)
	     {
	   	   if (cellCode(xIndx,yIndx-up,true) %2 ==0 && up !=0)
		   {
		      // && binds tighter than ||, so in column 0 this branch is taken whatever the
		      // neighbours.
		      if (cellCode(xIndx+right,yIndx,true) %2 ==0 && right !=0 && (cellCode(xIndx-left, yIndx,true)&1) >0 || left==0 )
			  {
                 if (cells[block-1] >= 8)
		            cells[block] = 29;
			  }
			  else if (cellCode(xIndx-left,yIndx,true) %2 ==0 && left !=0 && (cellCode(xIndx+right, yIndx,true)&1) >0 || right==0)
			  {
			  	//check against the right if it is a path or the end
				if (cells[block+1] >= 8)
		   	       cells[block] = 30;
			  }
			  else if (cellCode(xIndx+right,yIndx,true)==-1 && right !=0)
			  {
			     cells[block] = 15;
			     if (cellCode(xIndx-left,yIndx,true)==-1 && left !=0)
			        cells[block] = 34;
			  }

		   }
		   else if (cellCode(xIndx+right,yIndx,true)==-1 && right !=0)
		   {
			   if (cellCode(xIndx-left,yIndx,true)==-1 && left !=0)
			   {
				  cells[block] = 34;
			   }
			   else
		   	      cells[block] = 15;
		   }
		   else if (cellCode(xIndx-left,yIndx,true)==-1 && left !=0)
		   {
              cells[block] = 16;
		   }
	     }
	   }
		else
		{
           //check for southern tiles
		   if (cellCode(xIndx,yIndx+down,true) %2 ==0 && down !=0)
		   {

              if (cellCode(xIndx+right,yIndx,true) %2 ==0 && right !=0)
			  {
                 if (cellCode(xIndx-left,yIndx,true) %2 ==0 && left !=0)
	                 cells[block] = 28;
				 else
			         cells[block] = 31;
			  }
              else if (cellCode(xIndx-left,yIndx,true) %2 ==0 && left !=0)
            	  cells[block] = 32;
		   }
		   // Floor 0 or 4 directly under such a cell becomes 2 or 6 before that row is visited.
		   if ( (cells[xIndx+(yIndx+down)*32] == 0 || cells[xIndx+(yIndx+down)*32] == 4) && down !=0)
		      cells[xIndx+(yIndx+down)*32]+=2;
		}

     }
	}

    Graphics p1Canvas = tileSheet.getGraphics();
	int count=0;
	for (yIndx=0; yIndx < 32; yIndx++)
    {
     for (xIndx=0; xIndx < 32; xIndx++)
     {
	     int block = xIndx+yIndx*32;
		 if (hidden[block])
		    continue;
	     int t = cells[ xIndx+ yIndx*32];
		 int color = 0xFFFFFF;
		 if (tileInfo[block] != -1)
            color = tileColors[tileInfo[block]-8];
		 if (t >= 14 && t <= 34)
		    color = 0;
		 if (color != 0xFFFFFF)
		 {
		 p1Canvas.setColor(color);
         p1Canvas.fillRect(xIndx*2, yIndx*2, 2, 2);
		 }
		 p1Canvas.setColor(0xFFFFFF);
		 // White lines edge each revealed cell against the map border or hidden cells.
		 if (xIndx == 31 || hidden[block+1])
   	         p1Canvas.drawLine(xIndx*2+1, yIndx*2, xIndx*2+1, yIndx*2+1);
		 if (xIndx == 0 || hidden[block-1])
   	         p1Canvas.drawLine(xIndx*2, yIndx*2, xIndx*2, yIndx*2+1);
		 if (block < 32 || hidden[block-32])
   	         p1Canvas.drawLine(xIndx*2, yIndx*2, xIndx*2+1, yIndx*2);
		 if (block >= 1024-32 || hidden[block+32])
   	         p1Canvas.drawLine(xIndx*2, yIndx*2+1, xIndx*2+1, yIndx*2+1);
		 if (t < 8)
		 {
	        p1Canvas.setColor(0x00B000);
			p1Canvas.fillRect(xIndx*2, yIndx*2, 2, 2);
		 }
	  }
	}

    p1Canvas = null;
   }

   /**
    * Draws the overview at (32, 32+shakeY), then the status text; the translation is undone at the
    * end.
    */
   public static void drawHud(Graphics p)
   {
    if (tileSheet ==null)
        return;
    
    p.setClip(0, 0, ((Canvas)GameCanvas.instance).getWidth() << 1, (((Canvas)GameCanvas.instance).getHeight() << 3) );
	p.translate(32, 32+shakeY);

	p.setColor(0);
	p.fillRect(-32, -32, ((Canvas)GameCanvas.instance).getWidth(),  ((Canvas)GameCanvas.instance).getHeight());
	p.drawImage(tileSheet, 0, 0, 20 );

	int xIndx = 0;

	// The marker for the selected sprite blinks every 256 units of elapsedTime.
	if ( (GameEngine.elapsedTime>>8 & 1) == 0)
	{
		xIndx = GameEngine.sprites[GameEngine.selectedSprite].posX / 18;
		int yIndx = GameEngine.sprites[GameEngine.selectedSprite].posY / 18;
		p.setColor(0x00A0FF);
		p.fillRect(xIndx*2, yIndx*2, 4, 4);
	}

	// statusText must contain a newline, or substring gets -1 and throws.
	String bottom1 = statusText.substring(0, statusText.indexOf("\n"));
	String bottom2 = statusText.substring(statusText.indexOf("\n")+1, statusText.length());

	//put at bottom

	xIndx = ((Canvas)GameCanvas.instance).getWidth() >> 2;
	p.setColor(0xFFFFFF);
	p.drawString(bottom1, (((Canvas)GameCanvas.instance).getWidth()/2)- xIndx, ((Canvas)GameCanvas.instance).getHeight() - p.getFont().getHeight()*2 - 5 - xIndx, Graphics.TOP | Graphics.HCENTER);
	p.setColor(0xFED459);
	p.drawString(bottom2, (((Canvas)GameCanvas.instance).getWidth()/2)- xIndx, ((Canvas)GameCanvas.instance).getHeight() - p.getFont().getHeight() - 5 - xIndx, Graphics.TOP | Graphics.HCENTER);

    p.translate(-p.getTranslateX(), -p.getTranslateY());

   }

   /**
    * Flood reveal over all eight neighbours; it stops past cells coded 2 or 0, which are revealed
    * themselves. Recursion depth can reach the number of cells.
    */
   public static void revealFrom(int _x, int _y)
   {
      if (_x < 0 || _x >= 32 || _y < 0 || _y >= 32)
         return;

	  if (hidden[_x + _y*32] == false)
	     return;

	  hidden[_x + _y*32] = false;

      byte t = cellCode(_x, _y, false);

	  if (t == 2 || t == 0) //stop spreading here
	     return;

	  revealFrom(_x-1, _y);
	  revealFrom(_x+1, _y);
	  revealFrom(_x, _y-1);
	  revealFrom(_x, _y+1);

	  //diagonals
	  revealFrom(_x-1, _y-1);
	  revealFrom(_x-1, _y+1);
	  revealFrom(_x+1, _y+1);
	  revealFrom(_x+1, _y-1);
   }

   public static byte[]  readResource(String path)
   {
       byte[]      imgData = null;
       Thread t        = Thread.currentThread();
       Class  c        = t.getClass();
       InputStream  is         = c.getResourceAsStream(path);

       int ch;

       if (is != null)
       {
	        try
		{
	        	byte    buff[] = new byte[1024];
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        // read until the end of the stream
        		while((ch=is.read(buff))>0) bos.write(buff,0,ch);
        		imgData = bos.toByteArray();
        		bos.close();
        		is.close();
		}
		catch (IOException io)
		{
	        	io.printStackTrace();
		}

       }

      return imgData;
   }
   
}
