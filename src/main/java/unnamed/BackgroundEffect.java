/*
 * Animates and paints a parallax backdrop in one of four modes, chosen at construction. Callers
 * hand over two Sprite drawers with setDrawers. They call init, which seeds 20 particles from the
 * mode's rows of the static tables. After that they call update on each tick and paint on each
 * frame. Particle state sits in parallel arrays indexed by particle number, and each particle's
 * speed doubles as its parallax divisor and its draw layer. In bmobooster mode no particles are
 * created or moved, and paint draws only a gradient with a scrolling checker grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BackgroundEffect
{
	/**
	 * These mode ids select rows in the tables below. SIZES and COLORS have rows for all four
	 * modes, while FRAMES, SPEED_RANGES, WEIGHTS and FRAME_TIMES have rows only for ids 0 to 2.
	 */
	public static final int crazy = 0, bathroom = 1, theater = 2, bmobooster = 3;
	
	/**
	 * SIZES[mode] and COLORS[mode] are passed together to Gfx.drawGradientSegments in
	 * paintBackdrop.
	 */
	public static final int SIZES[][] = 
	{
		{350,	200,	5000,	5000},			//crazy
		{20,	400,	5000,	5000},			//bathroom
		{30,	4,		125,	5000,	5000},	//theater
		{250,	375,	375,	375,	375,	375,	375,	375,	375,	375,	375,	375},	//bmobooster
	};
	
	public static final int COLORS[][] = 
	{
		{0x000000, 0x4878FF, 0x6FE0F4, 0xFFFFFF},			//crazy
		{0x52EA, 0x52EA, 0x6FE0F4, 0x8EEFEF, 0xFFFFFF},		//bathroom
		{0xFFDD8B, 0xFF8F54, 0x3C4D9C, 0x296BB5},			//theater
		{0x002000, 0x00FF00, 0x0000FF, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF0000, 0x00FF00, 0x0000FF},	//bmobooster
	};
	
	/**
	 * Each innermost array is the frame sequence that update cycles through. Entry 0 is the frame
	 * a particle starts with.
	 */
	public static final int FRAMES[][][] = 
	{
		{{0}, {1}, {2}, {3}, {4}},			//crazy
		{{0}, {1}, {2}, {3}, {5,6,7,8}, {10,11,12,13}, {4}, {9}, {14}},		//bathroom
		{{0}, {1}, {2}, {3,4,5}, {6,7,8}, {-1,-1,-1,  16,16,15,15,9,10,11,12,11,12,13,13,14,15,16,16,16,16,  -1,-1}, {17,18,19,20,21,22}},		//theater
	};
	
	/**
	 * Each pair gives the low and high bounds passed to Util.randomInt when a particle's speed is
	 * picked.
	 */
	public static final int SPEED_RANGES[][][] = 
	{
		{{7, 7}, {4, 6}, {10, 10}, {10, 10}, {4, 6}},		//crazy
		{{2, 10}, {2, 10}, {2, 10}, {2, 10}, {2, 4}, {2, 3}, {6, 7}, {6, 7}, {6, 7}},		//bathroom
		{{10, 10}, {8, 8}, {8, 8}, {2, 2}, {3, 3}, {9, 9}, {2, 2}},		//theater
	};
	
	/**
	 * Each entry's position in a row is the type index that the other per-mode tables use.
	 */
	public static final int WEIGHTS[][] = 
	{
		{5, 2, 5, 5, 2},				//crazy
		{20, 20, 20, 20, 6, 6, 8, 8, 8},		//bathroom
		{5, 8, 8, 2, 3, 6, 0},			//theater
	};
	
	/**
	 * Elapsed time is divided by this value to step through a frame sequence, so no entry may be
	 * 0.
	 */
	public static final int FRAME_TIMES[][] = 
	{
		{1, 1, 1, 1, 1},		//crazy
		{1, 1, 1, 1, 250, 150, 1, 1, 1},		//bathroom
		{1, 1, 1, 250, 150, 300, 100},		//theater
	};
	
	
	public static final int MBOOSTER_MAX_INSTANCES = 1;
	
	
	/**
	 * Each array holds 20 entries once init has run and is null before that. posX and posY hold
	 * fixed-point values.
	 */
	private int posX[], posY[], speed[], typeIndex[], frame[], transform[];
	private int width, height;
	/**
	 * time accumulates every deltaTime and selects animation frames.
	 */
	public int mode, time;
	
	private Sprite lineDrawer; 
	private Sprite spriteDrawer;
	


	public BackgroundEffect( int w, int h, int m )
	{
		width = w;
		height = h;
		mode = m;
	}
	
	public final void setDrawers( Sprite drawerLines, Sprite drawerSprites )
	{
		lineDrawer = drawerLines;
		spriteDrawer = drawerSprites;
	}
	
	/**
	 * The range is scaled by speed, so a later division by speed lands the particle within one
	 * span. For example, speed 4 with span 320 gives x in ±1280, which is ±320 after the division.
	 */
	private static int[] randomOffsets(int speedValue, int screenWidth, int screenHeight)
	{
		int xOffset = Util.randomInt(-screenWidth * speedValue, screenWidth * speedValue);

		int yOffset = Util.randomInt(-screenHeight * speedValue, screenHeight * speedValue);
		return new int[] { xOffset, yOffset };
	}

	private void initParticle(int index)
	{
		// The particle type is drawn using this mode's WEIGHTS row. WEIGHTS, FRAMES, SPEED_RANGES
		// and FRAME_TIMES must all have the same number of entries for each mode.
		int effectType = Util.pickWeighted(WEIGHTS[mode]);
		typeIndex[index] = effectType;
		frame[index] = FRAMES[mode][effectType][0];

		transform[index] = 0;
		// These are the same 4/3 spans that paintSprites and paintLayers wrap against. For
		// example, width 240 gives 320.
		int screenWidth = width * 4 / 3;
		int screenHeight = height * 4 / 3;
		// The speed is picked from the type's SPEED_RANGES pair. It also serves as the parallax
		// divisor and the draw layer, so it must stay between 1 and 10, or the particle is never
		// painted.
		speed[index] = Util.randomInt(SPEED_RANGES[mode][effectType][0], SPEED_RANGES[mode][effectType][1]);

		int[] randomPosition = randomOffsets(speed[index], screenWidth, screenHeight);
		posX[index] = randomPosition[0];
		posY[index] = randomPosition[1];
		
		// Theater particles get fixed rows in whole pixels. Types 1 and 2 are also spaced by
		// index: particle 3 at speed 8 gets x = 3 * 8 * 110 = 2640.
		switch (mode)
		{
			case theater:
				switch (effectType)
				{
				case 0:
					posY[index] = 20;
					break;
				case 1:
					posY[index] = 260;
					posX[index] = index * speed[index] * 110;
					break;
				case 2:
					posY[index] = 40;
					posX[index] = index * speed[index] * 110;
					break;
				case 3:
					posY[index] = 240;
					break;
				case 4:
					posY[index] = 280;
					break;
				case 5:
					posY[index] = 60;
					break;
				case 6:
					posY[index] = 160;
					break;
				}
				
				break;
		}
	}
	

	/**
	 * init must run before update or paint in the other modes, because those methods read the
	 * particle arrays.
	 */
	public final void init ()
	{
		if ( mode == bmobooster )
		{
		}
		else
		{
			posX = new int[ 20 ];
			posY = new int[ 20 ];
			speed = new int[ 20 ];
			typeIndex = new int[ 20 ];
			frame = new int[ 20 ];
			transform = new int[ 20 ];
			
			for ( int i = 0; i < 20; ++i )
			{
				initParticle( i );
			}
					
			// Positions are kept in fixed point with 12 fraction bits
			for ( int i = 0; i < 20; ++i )
			{
				// The shift comes after all initParticle calls, because initParticle writes
				// whole-pixel values.
				posX[i] = posX[i] << Gfx.FRACTION_BITS;
				posY[i] = posY[i] << Gfx.FRACTION_BITS;
			}
		}
	}

	public final void update(int deltaTime)
	{
		time += deltaTime;
		
		if ( mode == bmobooster )
		{
		}
		else
		{
            // bmobooster has no particles, so only time advances.
            for ( int i = 0; i < 20; ++i ) {
                int typeIndex = this.typeIndex[ i ];
                // The frame index advances once every FRAME_TIMES units of time. Adding i
                // puts neighbouring particles out of phase. For example, with divisor 250 and
                // time 1000, particle 2 uses frame index (4 + 2) % 4, which is 2.
                frame[ i ] = FRAMES[ mode ][ typeIndex ][ ( ( time / FRAME_TIMES[ mode ][ typeIndex ] ) + i ) % FRAMES[ mode ][ typeIndex ].length ];

                switch ( mode ) {
                    case crazy:

                        switch ( typeIndex ) {
                            case 1: {
                                // Particles whose index ends in 0 get speed 0 and stay put. For
                                // example, i = 3 with deltaTime 16 gives 2400, which moves the
                                // particle diagonally by 2400 / 4096 of a pixel. Even indices move
                                // the other way.
                                int speed = 50 * ( i % 10 ) * deltaTime;

                                if ( i % 2 == 0 ) {
                                    speed = -speed;
                                }

                                posX[ i ] -= speed;
                                posY[ i ] -= speed;
                                break;
                            }

                            case 4: {
                                int speed = 500 * deltaTime;

                                if ( i % 2 == 0 ) {
                                    speed = -speed;
                                }

                                posX[ i ] -= speed;
                                // The vertical drift comes from Gfx.wave with fixed arguments, not
                                // from deltaTime.
                                posY[ i ] += Gfx.wave( 0, 20480, 1 );
                                break;
                            }
                        }

                        break;

                    case bathroom:
                        switch ( typeIndex ) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                // Types 0 to 3 drift left at a constant fixed-point rate.
                                posX[ i ] -= 500 * deltaTime;
                                // Particles with an even index get transform 0 and the rest get
                                // transform 2. The transform value is passed to the sprite drawer.
                                transform[ i ] = 2;

                                if ( i % 2 == 0 ) {
                                    transform[ i ] = 0;
                                }

                                break;
                            }

                            case 4:
                            case 5: {
                                // One particle in three (index divisible by 3) moves right with
                                // transform 0, and the others move left with transform 2.
                                int speed = 625 * deltaTime;
                                transform[ i ] = 2;

                                if ( i % 3 == 0 ) {
                                    transform[ i ] = 0;
                                    speed = -speed;
                                }

                                posX[ i ] += speed;
                                break;
                            }

                            case 6:
                            case 7:
                            case 8:
                                // Types 6 to 8 rise at a constant rate.
                                posY[ i ] -= 125 * deltaTime;
                                break;
                        }

                        break;

                    case theater:
                        switch ( typeIndex ) {
                            case 3:
                            case 5:
                                // Only theater types 3 and 5 move, sliding left. The other theater
                                // types keep their seeded positions.
                                posX[ i ] -= 310 * deltaTime;
                                break;
                        }

                        break;
                }
            }
		}
	}

	public final void paint ( Graphics g, int x, int y )
	{
		if ( g == null )
			return;
		
		// Parallax offset
		int xScroll = ( x < 0 ? 0 : x );
		int yScroll = y;
		
		paintBackdrop( g, xScroll, yScroll );
		
		paintLayers( g, xScroll, yScroll );
		
		// Later calls paint over earlier ones, so each branch sets the stacking order for its
		// mode. In bmobooster only the backdrop is drawn.
		if ( mode == crazy )
 		{
			paintLines( g, xScroll, yScroll  );
			
			paintSprites( g, xScroll, yScroll );
		}
		else if ( mode == theater )
 		{
			paintSprites( g, xScroll, yScroll );
 			
			paintLines( g, xScroll, yScroll  );
 		}
 		else if ( mode == bathroom )
 		{
 			paintLines( g, xScroll, yScroll  );
 			
 			paintSprites( g, xScroll, yScroll );
 		}
	}
	
	private void paintSprites( Graphics g, int x, int y  )
	{
		if ( mode == bmobooster )
		{
		}
		else
		{
			if ( spriteDrawer == null || lineDrawer == null )
				return;

			final int screenWidth = width * 4 / 3;
			final int screenHeight = height * 4 / 3;

			// Theater particles ignore vertical scroll.
			if ( mode == theater )
				y = 0;
			
			// Larger speeds give smaller on-screen offsets, and they are drawn first. Particles
			// with speed 1 therefore end up on top.
			for ( int layer = 10; layer > 0; --layer )
			{
				for ( int i = 0; i < 20; ++i )
				{
					// A frame of -1 is an empty one in the theater sequences, so nothing is drawn
					// for it.
					if ( speed[ i ] == layer && frame[ i ] != -1 )
					{
						// For example, posX worth 640 px, scroll 160 and speed 4 give (640 - 160)
						// / 4 = 120.
						int targetX = ( ( ( posX[ i ] >> Gfx.FRACTION_BITS ) - x ) / speed[ i ] );
						int targetY = ( ( ( posY[ i ] >> Gfx.FRACTION_BITS ) - y ) / speed[ i ] );				
						
						int dx, dy;
						if ( mode != theater )
						{
							// wrap folds the offset into ±span, and adding half the view size
							// centers it. With span 320 and width 240, a target of 700 becomes
							// -260 + 120 = -140.
							dx = ( wrap( targetX, screenWidth ) + ( width >> 1 ) );
							dy = ( wrap( targetY, screenHeight ) + ( height >> 1 ) );
						}
						else
						{
							// Theater wraps horizontally over six spans and vertically into ±200,
							// then pushes everything 200 px lower.
							dx = ( wrap( targetX, screenWidth * 6 ) + ( width >> 1 ) );
							dy = ( wrap( targetY, 200 ) + ( height >> 1 ) ) + 200;
						}
						
						// In crazy mode, this pass draws only frames 1 and 4. paintLayers draws all
						// the other frames behind the lines.
						if ( mode == crazy )
						{
							if ( frame[ i ] == 1 || frame[ i ] == 4 )
								spriteDrawer.draw(g, dx, dy, frame[i], transform[i]);
						}
						else
						{
							spriteDrawer.draw(g, dx, dy, frame[i], transform[i]);
						}
					}
				}
			}
		}
	}
	
	private void paintLines( Graphics g, int x, int y  )
	{
		if ( mode == bmobooster )
		{
		}
		else
		{
			if ( spriteDrawer == null || lineDrawer == null )
				return;

			switch ( mode )
 			{
 				case crazy:
 				{
		    		int line1Y = ( height - 50 );
		    		line1Y = Math.max( line1Y, ( height - ( y / 6 ) + 10 ) );
		    		int line2Y = 50;
		    		line2Y = Math.max( line2Y, ( height - ( y / 5 ) + 50 ) );
		    		int line2X = -30;
		    		// line2X stays at -30 or more, so scrolling right pulls it left until it
		    		// reaches that bound.
		    		line2X = Math.max( line2X, ( -( x / 5 ) + 150 ) );
		    		
		    		lineDrawer.draw(g, 0, line1Y, 0);
					lineDrawer.draw(g, line2X, line2Y, 1);
 				}
	    		break;
				case bathroom:
		    		
		    		break;
 				case theater:
 					// The theater front line repeats every 120 px and scrolls at half the
 					// horizontal rate.
 					paintLine( g, 0, 120, -( x >> 1 ) - 120, Math.max( height - 25, height - ( y / 8 ) + 50 ) );
 					break;
 			}
		}
	}
	
	private void paintLayers( Graphics g, int x, int y )
	{
		if ( mode == bmobooster )
		{
		}
		else
		{
			if ( spriteDrawer == null || lineDrawer == null )
				return;

			switch ( mode )
 			{
 				case crazy:
 		    		final int screenWidth = width * 4 / 3;
 		    		final int screenHeight = height * 4 / 3;

 		    		for ( int layer = 10; layer > 0; --layer )
 		    		{
 		    			for ( int i = 0; i < 20; ++i )
 		    			{
 		    				if ( speed[ i ] == layer )
 		    				{
 		    					int targetX = ( ( ( posX[ i ] >> Gfx.FRACTION_BITS ) - x ) / speed[ i ] );
			    		    	int targetY = ( ( ( posY[ i ] >> Gfx.FRACTION_BITS ) - y ) / speed[ i ] );
			    		    	
			    		    	int dx = (wrap(targetX, screenWidth) + (width >> 1));
			    		    	int dy = (wrap(targetY, screenHeight) + (height >> 1));
			    		    	
                                if (frame[i] == 1 || frame[i] == 4) {
                                    continue;
                                }
			    		    	
			    		    	spriteDrawer.draw(g, dx, dy, frame[i], transform[i]);
 		    				}
 		    			}
 		    		}
 		    		break;
 				case bathroom:
 					
 					// Each line layer scrolls at its own parallax rate
 	 				int line1X = ( ( -( x >> 3 ) ) - 20 );
 	 				int line2X = ( -( x >> 2 ) );
 	 				int line3X = ( -( x >> 1 ) );

 	 				int line1Y = ( height - 37 );
 	 				// Each line stays at height - 37 or lower. Smaller divisors move the line
 	 				// faster as y grows.
 	 				line1Y = ( Math.max( line1Y, ( height - ( y / 5  ) ) ) );
 	 				int line2Y = ( height - 37 );
 	 				line2Y = ( Math.max( line2Y, ( height - ( y / 15 ) ) ) );
 	 		    	int line3Y  = ( height - 37 );
 	 		    	line3Y  = ( Math.max( line3Y, ( height - ( y / 20 ) ) ) );
 		    			
 					paintLine( g, 1, 151, line1X, line1Y );
 					paintLine( g, 0, 151, line2X, line2Y );
 					paintLine( g, 2, 151, line3X, line3Y );
 					
 					break;	
 				case theater:
 					paintLine( g, 1, 120, -( x >> 4 ) - 120, 40 );
 					paintLine( g, 2, 90, -( x >> 2 ) - 90, Math.max( height - 10, height - ( y / 20 ) + 25 ) );
 					break;
 			}
		}
	}
	
	/**
	 * Tiles start at lineStart and step by lineOffset. A tile is drawn only when its x is above
	 * -lineOffset, and the loop stops at 2 * lineOffset. For example, with offset 151 and start
	 * -200: -200 is skipped, -49 and 102 are drawn, and 253 ends the loop.
	 */
	private void paintLine( Graphics g, int type, int lineOffset , int lineStart, int yPosition )
	{
		int x = lineStart;
		
		while ( x < lineOffset + lineOffset )
		{
			if ( x > -lineOffset )
                lineDrawer.draw(g, x, yPosition, type);
			
			x += lineOffset;
		}
	}
	
	private void paintBackdrop( Graphics g, int x, int y )
	{
		if ( g == null )
			return;

        int yOffset = -y;
        
		if ( mode == bmobooster )
		{
			// The backdrop's vertical scroll rate depends on the mode: bmobooster moves four times
			// faster, crazy and theater stay fixed, and bathroom follows -y.
			yOffset *= 4;
		}
		else if ( mode == crazy || mode == theater )
		{
			yOffset = 0;
		}
		
		Gfx.drawGradientSegments( g, SIZES[ mode ], COLORS[ mode ], 12, 0, width, 0, height, yOffset );
		
		if ( mode == bmobooster )
		{
			// The grid scrolls at a quarter of the scroll rate, with 60 px cells.
			paintGrid( g, x >> 2, y >> 2, 60 );
		}
	}
	
	/**
	 * Cells in each row are 2 * cell apart, and odd rows shift by one cell to form a checkerboard.
	 * Java's % gives -1 for row -1, so that row shifts left. The scroll term (offset % cell) * 2
	 * stays below one 2 * cell period, so the pattern repeats without seams.
	 */
	private void paintGrid( Graphics g, int x, int y, int cell)
	{
		for ( int i = 0; i < ( width / cell ) + 2; ++i )
		{
			for ( int j = -1; j < ( height / cell ) + 2; ++j )
			{
				int drawX = ( i * cell * 2 ) + ( ( cell * ( j % 2 ) ) );
				int drawY = ( ( cell * j ) );
				g.fillRect( drawX - ( ( x % cell ) * 2 ), drawY - ( ( y % cell ) * 2 ), cell, cell );
			}
		}
	}

	/**
	 * Folds v into the range from -limit to limit. Java's % keeps the sign of v, so each sign
	 * needs its own correction. With limit 320: 700 gives 60 - 320 = -260, -700 gives -60 + 320 =
	 * 260, and 0 gives 320.
	 */
	private static int wrap(int v, int limit)
	{
		int result;
		if (v > 0)
		{
			result = (v % (limit * 2)) - limit;
		}
		else
		{
			result = (v % (limit * 2)) + limit;
		}
		return result;
	}
}
