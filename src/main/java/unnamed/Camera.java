/*
 * Projects world points to screen coordinates relative to a movable camera, and tracks whether the
 * camera moved between frames. Callers set the position, call project per point and read the
 * shared three-element result. Calling saveState, then changing the position, then calling
 * checkChanged sets dirty when the position or rotation state differs from the saved one.
 */
package unnamed;

public final class Camera
{
	public int posX, posY, posZ;

	private int prevX, prevY, prevZ;

	private boolean prevRotated;

	public int scale;

	public boolean dirty;

	private static int[] outBuffer = new int[ 3 ];

	public Camera( int x, int y, int z )
	{
		posX = x;
		posY = y;
		posZ = z;

		outBuffer[ 0 ] = posX;
		outBuffer[ 1 ] = posY;
		outBuffer[ 2 ] = posZ;

		new Tween( 1, Tween.SMOOTH, 3, outBuffer, outBuffer );
	}
	
    	

	/**
	 * Returns the static outBuffer itself, so each call overwrites the previous result; callers
	 * must copy it before projecting the next point.
	 */
	public final int[] project( int x, int y, int z )
	{
		final int dz = z - posZ;
		
		final int projX = scaleByDistance( x - posX, dz );
		outBuffer[ 0 ] = 88 + projX;

		final int projY = scaleByDistance( y - posY, dz );		
		outBuffer[ 1 ] = 75 - projY - 22 ;

		int a;

		// Depth becomes an alpha byte in outBuffer[2]. dz 0 gives 273, clamped to 255. dz 1792
		// gives 57, and the linear branch continues at 56 for 1793. Points 480 or more behind the
		// camera get the farthest depth.
		if ( dz > 1792 )
			a = 1 + ((((( dz * -9 ) >> 5 ) + 2296 ) >> 5 ));
		else if ( dz > -480 )
			a = 131072 / ( dz + 480 );
		else
			a = -1;

		if ( a > 0xFF )
			outBuffer[ 2 ] = 0xFF000000;
		else if ( a < 0 )
			outBuffer[ 2 ] = 0x01000000;
		else
			outBuffer[ 2 ] = a << 24;
		
		return outBuffer;
	}

	/**
	 * Perspective divide: a point with dz 0 gets 8192 rather than dividing by zero.
	 */
	private final int scaleByDistance( int p, int c )
	{
		if ( c != 0 )
			return ( p * scale ) / c;

		return 8192;
	}

	public final void saveState()
	{
		prevX = posX;
		prevY = posY;
		prevZ = posZ;
		prevRotated = isRotated();
	}

	/**
	 * Compares against the values captured by the last saveState, so it must follow a saveState
	 * call to mean anything.
	 */
	public final void checkChanged()
	{
		dirty = prevX != posX || prevY != posY || prevZ != posZ || prevRotated != isRotated();
	}

	public final void setPosition( int x, int y, int z, int rx, int ry )
	{
		posX = x;
		posY = y;
		posZ = z;		
	}
	
	public final boolean isRotated()
	{
		return false;
	}
}
