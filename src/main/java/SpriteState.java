/**
 * LevelMap keeps pixel positions in speedX and speedY, and item kind and value in x and y.
 */
public class SpriteState
{
   int state=0;

   int x, y;

   int    width, height;
   int    frame;

   int    direction=0;
   int    targetX=-1, targetY=-1;

   int    speedX, speedY;   //x,y
   int    layer = 3;
   boolean  moving=false;

   int groupId = -1;

   int ticks=0;

   boolean solid;
}
