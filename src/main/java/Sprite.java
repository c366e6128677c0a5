import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	private static final int DEFAULT_SIZE = 20;
	
	/**
	 * Far off-screen until setPosition is called.
	 */
	protected int x = -99999;
	protected int y = -99999;
	
	protected int     boundsLeft = 0; //碰撞检测区左边
	protected int      boundsTop = 0; //碰撞检测区上边
	protected int    boundsWidth = 0; //碰撞检测区宽度
	protected int   boundsHeight = 0; //碰撞检测区高度
	
	protected int width = 0;
	protected int height = 0;
	protected int type;
	protected int frame;
	protected int phase;
	protected int count;
	protected int state;
	protected boolean flipped;
	protected int health = 2;
	private int flipCounter;

	
	public Sprite(int type, int width, int height) {
		this.type = type; 
		this.width = width;
		this.height = height;
		
		frame = 0;
		phase = 0;
		count = -1;
		state = 0;
		flipped = false;
		
		// Types not listed here keep the default health of 2.
		if (this.type == 10 || this.type == 13)
			health = 10;
		else if (type == 14)
			health = 60;
		else if (type == 15)
			health = 100;
		else if (type == 16)
			health = 140;
		else if (type == 17)
			health = 160;
		else if (type == 18)
			health = 200;
		
	}
	
	/**
	 * Painting also advances the animation (frame, y, flipped), so each call is one step, and
	 * calling it twice per tick doubles the speed. The clip is left set on g afterwards.
	 */
	protected final void paint(Graphics g, Image sprites, Image spritesBack)
	{
		// these types bob up and down by one pixel per frame
		if ((type >= 19 && type <= 21) || type == 25)
		{
			// flipCounter swings between 0 and 3, so y moves up for a few calls, then down for a
			// few, and repeats.
			if (flipped)
			{
				if (flipCounter == 3)
				{
					y += 1;
					flipped = false;
				}
				else
				{
					y += 1;
					flipCounter += 1;
				}
			}
			else
			{
				if (flipCounter == 0)
				{
					y -= 1;
					flipped = true;
				}
				else
				{
					y -= 1;
					flipCounter -= 1;
				}			
			}
		}
		
		// Types below 19 are drawn 8px left of x, so their 32x32 clip starts at x - 8 to match.
		if (type < 19)
			g.setClip(x - 8, y, 32, 32);
		else
			g.setClip(x, y, width, height);
		
		// frames are laid out horizontally in the strip; the image is shifted left to show one
		switch (type)
		{
		// phase picks one of three fixed frames. State 17 also draws a second piece from
		// spritesBack, each piece with its own clip.
		case 10:
			if (state == 3 || state == 17)
			{
				if (phase < 12) 
				{
					g.drawImage(sprites, x - 8 - 256, y,
							    Graphics.TOP | Graphics.LEFT);
				}
				else if (phase < 13)
				{
					g.drawImage(sprites, x - 8 - 224, y,
								Graphics.TOP | Graphics.LEFT);
				}
				else 
				{
					g.drawImage(sprites, x - 8 - 192, y,
								Graphics.TOP | Graphics.LEFT);
				}
				
				if (state == 17)
				{
					if (phase < 12)
					{
						g.setClip(x - 8 - 27, y - 1, 32, 32);
						g.drawImage(spritesBack,  x - 8 - 27 - 64, 
								    y - 1,
								    Graphics.TOP | Graphics.LEFT);
					}
					else if (phase < 13)
					{
						g.setClip(x - 8 - 8, y - 22, 32, 32);
						g.drawImage(spritesBack,  x - 8 - 8 - 32, 
								    y - 22,
								    Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.setClip(x - 8 + 17, y - 13, 32, 32);
						g.drawImage(spritesBack,  x - 8 + 17, 
								    y - 13,
								    Graphics.TOP | Graphics.LEFT);
					}
				}
				
				
			}
			else
			{
				// frame cycles 0, 1, 2. State 9 uses the frames starting 288px further along the
				// strip.
				if (frame == 2)
					frame = 0;
				else
					frame++;

				if (state == 9)
					g.drawImage(sprites, x - 8 - (frame * 32) - 288, y,
							    Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(sprites, x - 8 - (frame * 32), y,
							    Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 11:
			if (frame == 2)
				frame = 0;
			else
				frame++;

			if (state == 2)
				g.drawImage(sprites, x - 8 - (frame * 32) - 96, y,
							Graphics.TOP | Graphics.LEFT);
			else if (state == 9)
				g.drawImage(sprites, x - 8 - (frame * 32) - 288, y,
							Graphics.TOP | Graphics.LEFT);
			else 
				g.drawImage(sprites, x - 8 - (frame * 32), y,
							Graphics.TOP | Graphics.LEFT);

			break;

		// frame is not advanced here, so it changes only when set from outside.
		case 12:
			g.setClip(x, y, 32, 16);
			g.drawImage(sprites, x - (frame * 32), y,
					    Graphics.TOP | Graphics.LEFT);
			break;

		case 13:
			if (frame == 2)
				frame = 0;
			else
				frame++;

			g.drawImage(sprites, x - 8 - (frame * 32), y,
					    Graphics.TOP | Graphics.LEFT);

			break;
			
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			if (state == 2)
			{
				if (frame == 2)
					frame = 0;
				else
					frame++;
				
				g.drawImage(sprites, x - 8 - (frame * 32) - 96, y,
						    Graphics.TOP | Graphics.LEFT);
			}
			else if (state == 1 || (state == 9 && type != 18))
			{
				if (frame == 2)
					frame = 0;
				else
					frame++;
				
				g.drawImage(sprites, x - 8 - (frame * 32) - 288, y,
						    Graphics.TOP | Graphics.LEFT);
			}
			else if (state == 3 || state == 17)
			{
				// When flipped, the mirrored frames sit 192px further along the strip, for example
				// 448 instead of 256.
				if (!flipped)
				{
					if (phase < 12) 
					{
						g.drawImage(sprites, x - 8 - 256, y,
								    Graphics.TOP | Graphics.LEFT);
					}
					else if (phase < 13)
					{
						g.drawImage(sprites, x - 8 - 224, y,
									Graphics.TOP | Graphics.LEFT);
					}
					else 
					{
						g.drawImage(sprites, x - 8 - 192, y,
									Graphics.TOP | Graphics.LEFT);
					}
				}
				else
				{
					if (phase < 12) 
					{
						g.drawImage(sprites, x - 8 - 448, y,
								    Graphics.TOP | Graphics.LEFT);
					}
					else if (phase < 13)
					{
						g.drawImage(sprites, x - 8 - 416, y,
									Graphics.TOP | Graphics.LEFT);
					}
					else 
					{
						g.drawImage(sprites, x - 8 - 384, y,
									Graphics.TOP | Graphics.LEFT);
					}
				}
				
				if (state == 17)
				{
					if (!flipped)
					{
						if (phase < 12)
						{
							g.setClip(x - 8 - 23, y - 1, 32, 32);
							g.drawImage(spritesBack,  x - 8 - 23 - 64, 
									    y - 1,
									    Graphics.TOP | Graphics.LEFT);
						}
						else if (phase < 13)
						{
							g.setClip(x - 8 - 8, y - 21, 32, 32);
							g.drawImage(spritesBack,  x - 8 - 8 - 32, 
									    y - 21,
									    Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							g.setClip(x - 8 + 19, y - 12, 32, 32);
							g.drawImage(spritesBack,  x - 8 + 19, 
									    y - 12,
									    Graphics.TOP | Graphics.LEFT);
						}
					}
					else
					{
						if (phase < 12)
						{
							g.setClip(x - 8 + 23, y - 1, 32, 32);
							g.drawImage(spritesBack,  x - 8 + 23, 
									    y - 1,
									    Graphics.TOP | Graphics.LEFT);
						}
						else if (phase < 13)
						{
							g.setClip(x - 8 + 8, y - 22, 32, 32);
							g.drawImage(spritesBack,  x - 8 + 8 - 32, 
									    y - 22,
									    Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							g.setClip(x - 8 - 15, y - 13, 32, 32);
							g.drawImage(spritesBack,  x - 8 - 15 - 64, 
									    y - 13,
									    Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			else if (state == 19 || state == 20)
			{
				// Above phase 16 the frame no longer depends on flipped.
				if (phase < 13)
				{
					if (!flipped)
						g.drawImage(sprites, x - 8 - 256, y,
									Graphics.TOP | Graphics.LEFT);
					else
						g.drawImage(sprites, x - 8 - 448, y,
									Graphics.TOP | Graphics.LEFT);						
				}
				else if (phase < 16)	
				{
					if (!flipped)
						g.drawImage(sprites, x - 8 - 224, y,
									Graphics.TOP | Graphics.LEFT);
					else
						g.drawImage(sprites, x - 8 - 416, y,
										Graphics.TOP | Graphics.LEFT);						
				}
				else if (phase < 18)
				{
					g.drawImage(sprites, x - 8 - 544, y,
								Graphics.TOP | Graphics.LEFT);
				}
				else if (phase < 20)
				{
					g.drawImage(sprites, x - 8 - 512, y,
								Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(sprites, x - 8 - 480, y,
								Graphics.TOP | Graphics.LEFT);						
				}
				
			}
			else
			{
				if (frame == 2)
					frame = 0;
				else
					frame++;
				
				if (!flipped)
					g.drawImage(sprites, x - 8 - (frame * 32), y,
							    Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(sprites, x - 8 - (frame * 32) - 576, y,
							Graphics.TOP | Graphics.LEFT);
			}
			
			break;

		case 19:
			// frame toggles between 0 and 1, for example frame 1 shifts the image left by 16.
			frame ^= 1;
			g.drawImage(sprites, x - (frame * 16), y - 16, 
					    Graphics.TOP | Graphics.LEFT);
			break;
			
		case 20:
			frame ^= 1;
			g.drawImage(sprites, x - (frame * 16), y, 
					    Graphics.TOP | Graphics.LEFT);
			break;
			
		case 21:
			frame ^= 1;
			g.drawImage(sprites, x - 32 - (frame * 16), y, 
					    Graphics.TOP | Graphics.LEFT);
			break;
			
		case 22:
			g.setClip(x, y, 5, 16);
			g.drawImage(sprites, x - 57, y - 16, 
					    Graphics.TOP | Graphics.LEFT);
			break;
			
		case 23:
			g.setClip(x, y, 5, 16);
			g.drawImage(sprites, x - 52, y - 16,
							Graphics.TOP | Graphics.LEFT);
			break;
			
		case 24:
			g.setClip(x, y, 5, 16);
			g.drawImage(sprites, x - 32 - (frame * 5), y - 16, 
					    Graphics.TOP | Graphics.LEFT);
			break;
			
		case 25:
			frame ^= 1;
			g.setClip(x, y - 4, 16, 16);
			g.drawImage(sprites, x - (frame * 16), y - 88 - 4, 
					    Graphics.TOP | Graphics.LEFT);
			break;

		case 100:
		case 101:
		case 102:
			if (frame == 3)
				frame = 0;
			else
				frame++;
			
			g.drawImage(sprites, x - (frame * 16), y - 32,
					    Graphics.TOP | Graphics.LEFT);
			break;

		case 400:
			g.drawImage(sprites, x - 32, y - 32, 
					    Graphics.TOP | Graphics.LEFT);
			break;

		case 500:
		case 600:
			// count opens the image in 32px columns. Count 2 shows 64px from x, count 3 shows 64px
			// from x, and count 4 shows 32px from x + 32.
			if (count > 2)
				g.setClip(x + ((count - 3) * 32), y, (5 - count) * 32, height);
			else 
				g.setClip(x, y, count * 32, height);
			
			g.drawImage(sprites, x,
					    y - 48, 
					    Graphics.TOP | Graphics.LEFT);
			break;

		case 501:
		case 601:
			// This is the mirror image of 500. Count 1 shows 32px from x + 32, and count 4 shows
			// 32px from x.
			if (count > 2)
				g.setClip(x, y, (5 - count) * 32, height);
			else
				g.setClip(x + ((2 - count) * 32), y, count * 32, height);

			g.drawImage(sprites, x,
					    y - 68, 
					    Graphics.TOP | Graphics.LEFT);
			break;
			
		case 700:
			// grows by one 16px segment and extends the collision bounds to match
			if (count < 0 || flipped)
			{
				++frame;
				setBounds(0, 0, 32, frame * 16);
			}
			for (int i = 0; i < frame; i++)
			{
				g.setClip(x, y + i * 16, 32, height);
				
				g.drawImage(sprites, x - 32,
						    y - 88 + i * 16,
						    Graphics.TOP | Graphics.LEFT);
			}
			break;

		default:
			// Unknown types draw nothing but keep the clip just set.
			return;
		}
	}

	/**
	 * This is an axis-aligned box test on the bounds, offset from x and y. The comparisons are
	 * strict, so boxes whose edges just touch count as colliding.
	 */
	protected final boolean collidesWith(Sprite sprite) {
		
		if (sprite.y + sprite.boundsTop + sprite.boundsHeight < y + boundsTop) 
			return false;
		else if (sprite.y + sprite.boundsTop > y + boundsTop + boundsHeight) 
			return false;
		else if (sprite.x + sprite.boundsLeft + sprite.boundsWidth  < x + boundsLeft) 
			return false;
		else if (sprite.x + sprite.boundsLeft > x + boundsLeft + boundsWidth) 
			return false;
		
		return true;
	}
	
	/**
	 * right and bottom are stored as a width and a height, not as edge positions.
	 */
	protected final void setBounds(int left, int top, int right, int bottom) {
		boundsLeft   = left;
		boundsTop    = top;
		boundsWidth  = right;
		boundsHeight = bottom;
	}

	protected final void setPosition(int left, int top) {
		this.x = left;
		this.y = top;
	}

}
