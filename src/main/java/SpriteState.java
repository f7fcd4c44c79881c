/**
 * One soldier, hostage, guard or the thrown flashbang. role is 0 for a soldier or the operative,
 * 1 a hostage, 2 a guard, -1 the flashbang. Positions are in pixels. kind and value hold a guard's
 * patrol kind and strength, a hostage's flags, or the flashbang's remaining flight in value.
 */
public class SpriteState
{
   int state=0;

   int kind, value;

   int    role, health;
   int    ammo;

   int    equipmentCount=0;
   int    weapon=-1, equipment=-1;

   int    posX, posY;   //x,y
   int    facing = 3;
   boolean  fidgeting=false;

   int stunTimer = -1;

   int ticks=0;

   boolean visible;
}
